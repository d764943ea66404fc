/*
 * Starts the Spring context from spring_config.xml, then runs a new DownloadJoke4's storeJoke once
 * on the main thread.
 */
package net.sf.meltalor.service.read.download.joke;

import net.sf.meltalor.util.SpringInstance;

public final class IntegDownloadJoke4 {

    private IntegDownloadJoke4(){
    }

    public static void main (String[] args) throws InterruptedException {
    	SpringInstance.launch("spring_config.xml");
    	
    	DownloadJoke4 downloadJoke = new DownloadJoke4();
    	downloadJoke.storeJoke();
    }
}

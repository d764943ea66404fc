/*
 * Starts the Spring context from spring_config.xml, then runs a new DownloadJoke5's storeJoke once
 * on the main thread.
 */
package net.sf.meltalor.service.read.download.joke;

import net.sf.meltalor.util.SpringInstance;

public final class IntegDownloadJoke5 {

    private IntegDownloadJoke5(){
    }

    public static void main (String[] args) throws InterruptedException {
    	SpringInstance.launch("spring_config.xml");
    	
    	DownloadJoke5 downloadJoke = new DownloadJoke5();
    	downloadJoke.storeJoke();
    }
}

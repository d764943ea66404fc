/*
 * Starts the Spring context from spring_config.xml, then runs a new DownloadJoke8's storeJoke once
 * on the main thread.
 */
package net.sf.meltalor.service.read.download.joke;

import net.sf.meltalor.util.SpringInstance;

public final class IntegDownloadJoke8 {

    private IntegDownloadJoke8(){
    }

    public static void main (String[] args) throws InterruptedException {
    	SpringInstance.launch("spring_config.xml");
    	
    	DownloadJoke8 downloadJoke = new DownloadJoke8();
    	downloadJoke.storeJoke();
    }
}

/*
 * Starts the Spring context from spring_config.xml, then runs a new DownloadJoke6's storeJoke once
 * on the main thread.
 */
package net.sf.meltalor.service.read.download.joke;

import net.sf.meltalor.util.SpringInstance;

public final class IntegDownloadJoke6 {

    private IntegDownloadJoke6(){
    }

    public static void main (String[] args) throws InterruptedException {
    	SpringInstance.launch("spring_config.xml");
    	
    	DownloadJoke6 downloadJoke = new DownloadJoke6();
    	downloadJoke.storeJoke();
    }
}

/*
 * Starts the Spring context from spring_config.xml, then runs a new DownloadJoke7's storeJoke once
 * on the main thread.
 */
package net.sf.meltalor.service.read.download.joke;

import net.sf.meltalor.util.SpringInstance;

public final class IntegDownloadJoke7 {

    private IntegDownloadJoke7(){
    }

    public static void main (String[] args) throws InterruptedException {
    	SpringInstance.launch("spring_config.xml");
    	
    	DownloadJoke7 downloadJoke = new DownloadJoke7();
    	downloadJoke.storeJoke();
    }
}

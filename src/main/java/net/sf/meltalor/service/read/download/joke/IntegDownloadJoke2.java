/*
 * Starts the Spring context from spring_config.xml, then runs a new DownloadJoke2's storeJoke once
 * on the main thread.
 */
package net.sf.meltalor.service.read.download.joke;

import net.sf.meltalor.util.SpringInstance;

public final class IntegDownloadJoke2 {

    private IntegDownloadJoke2(){
    }

    public static void main (String[] args) {
    	SpringInstance.launch("spring_config.xml");
    	
    	DownloadJoke2 downloadJoke = new DownloadJoke2();
    	downloadJoke.storeJoke();
    }
}

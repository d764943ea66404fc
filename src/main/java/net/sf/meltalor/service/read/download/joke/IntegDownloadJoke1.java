/*
 * Starts the Spring context from spring_config.xml, then runs a new DownloadJoke1's storeJoke once
 * on the main thread.
 */
package net.sf.meltalor.service.read.download.joke;

import net.sf.meltalor.util.SpringInstance;

public final class IntegDownloadJoke1 {

    private IntegDownloadJoke1(){
    }

    public static void main (String[] args) {
    	SpringInstance.launch("spring_config.xml");
    	
    	DownloadJoke1 downloadJoke = new DownloadJoke1();
    	downloadJoke.storeJoke();
    }
}

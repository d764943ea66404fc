/*
 * Starts the Spring context first, which DownloadJoke9 needs when its static DAO field
 * initializes, then runs storeJoke once.
 */
package net.sf.meltalor.service.read.download.joke;

import net.sf.meltalor.util.SpringInstance;

public final class IntegDownloadJoke9 {

    private IntegDownloadJoke9(){
    }

    public static void main (String[] args) throws InterruptedException {
    	SpringInstance.launch("spring_config.xml");
    	
    	DownloadJoke9 downloadJoke = new DownloadJoke9();
    	downloadJoke.storeJoke();
    }
}

/*
 * Starts the Spring context from spring_config.xml, calls start on a new DownloadJoke3, then
 * sleeps 1,000,000 ms (about 16.7 minutes) before main returns.
 */
package net.sf.meltalor.service.read.download.joke;

import net.sf.meltalor.util.SpringInstance;

public final class IntegDownloadJoke3 {

    private IntegDownloadJoke3(){
    }

    public static void main (String[] args) throws InterruptedException {
    	SpringInstance.launch("spring_config.xml");
    	
    	DownloadJoke3 downloadJoke = new DownloadJoke3();
    	downloadJoke.start();
    	Thread.sleep(1000000);
    }
}

/*
 * Starts the Spring context, calls start on a new DownloadIq4, and then keeps the main thread
 * asleep for 1,000,000 ms (about 16.7 minutes) before returning.
 */
package net.sf.meltalor.service.read.download.iq;

import net.sf.meltalor.util.SpringInstance;

public final class IntegDownloadIq4
{
    
    private IntegDownloadIq4()
    {
        
    }
    
    public static void main(String[] args)
        throws InterruptedException
    {
        SpringInstance.launch("spring_config.xml");
        
        DownloadIq4 iq = new DownloadIq4();
        iq.start();
        Thread.sleep(1000000);
    }
    
}

/*
 * Command-line launcher that starts the Spring context from spring_config.xml, then calls
 * DownloadIq7.storeIq once and returns when it finishes.
 */
package net.sf.meltalor.service.read.download.iq;

import net.sf.meltalor.util.SpringInstance;

public final class IntegDownloadIq7
{
    
    private IntegDownloadIq7()
    {
        
    }
    
    public static void main(String[] args)
        throws InterruptedException
    {
        SpringInstance.launch("spring_config.xml");
        
        DownloadIq7 iq = new DownloadIq7();
        iq.storeIq();
    }
    
}

/*
 * Command-line launcher that starts the Spring context from spring_config.xml, then calls
 * DownloadIq6.storeIq once and returns when it finishes.
 */
package net.sf.meltalor.service.read.download.iq;

import net.sf.meltalor.util.SpringInstance;

public final class IntegDownloadIq6
{
    
    private IntegDownloadIq6()
    {
        
    }
    
    public static void main(String[] args)
        throws InterruptedException
    {
        SpringInstance.launch("spring_config.xml");
        
        DownloadIq6 iq = new DownloadIq6();
        iq.storeIq();
    }
    
}

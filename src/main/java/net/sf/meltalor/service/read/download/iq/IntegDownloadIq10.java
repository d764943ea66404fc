/*
 * Command-line launcher that starts the Spring context from spring_config.xml, then calls
 * DownloadIq10.storeIq once and returns when it finishes.
 */
package net.sf.meltalor.service.read.download.iq;

import net.sf.meltalor.util.SpringInstance;

public final class IntegDownloadIq10
{
    
    private IntegDownloadIq10()
    {
        
    }
    
    public static void main(String[] args)
        throws InterruptedException
    {
        SpringInstance.launch("spring_config.xml");
        
        DownloadIq10 iq = new DownloadIq10();
        iq.storeIq();
    }
    
}

/*
 * Command-line launcher that starts the Spring context from spring_config.xml, then calls
 * DownloadIq5.storeIq once and returns when it finishes.
 */
package net.sf.meltalor.service.read.download.iq;

import net.sf.meltalor.util.SpringInstance;

public final class IntegDownloadIq5
{
    
    private IntegDownloadIq5()
    {
        
    }
    
    public static void main(String[] args)
        throws InterruptedException
    {
        SpringInstance.launch("spring_config.xml");
        
        DownloadIq5 iq = new DownloadIq5();
        iq.storeIq();
    }
    
}

/*
 * Command-line launcher that starts the Spring context from spring_config.xml, then runs
 * DownloadIq2.storeIq once on the main thread.
 */
package net.sf.meltalor.service.read.download.iq;

import net.sf.meltalor.util.SpringInstance;

/**
 * 从智商子网站获取信
 */
public final class IntegDownloadIq2
{
    
    private IntegDownloadIq2()
    {
        
    }
    
    public static void main(String[] args)
    {
        SpringInstance.launch("spring_config.xml");
        
        DownloadIq2 iq = new DownloadIq2();
        iq.storeIq();
    }
    
}

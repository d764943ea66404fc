/*
 * Command-line launcher that starts the Spring context from spring_config.xml, then runs
 * DownloadIq3.storeIq once on the main thread.
 */
package net.sf.meltalor.service.read.download.iq;

import net.sf.meltalor.util.SpringInstance;

/**
 * 从智商子网站获取信
 */
public final class IntegDownloadIq3
{
    
    private IntegDownloadIq3()
    {
        
    }
    
    public static void main(String[] args)
    {
        SpringInstance.launch("spring_config.xml");
        
        DownloadIq3 iq = new DownloadIq3();
        iq.storeIq();
    }
    
}

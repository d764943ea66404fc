/*
 * Launches the Spring context first, because DownloadIq8 looks up its DAO from SpringInstance when
 * the class initializes, and then runs storeIq once.
 */
package net.sf.meltalor.service.read.download.iq;

import net.sf.meltalor.util.SpringInstance;

/**
 * 从智商子网站获取信
 */
public final class IntegDownloadIq8
{
    
    private IntegDownloadIq8()
    {
        
    }
    
    public static void main(String[] args)
        throws InterruptedException
    {
        SpringInstance.launch("spring_config.xml");
        
        DownloadIq8 iq = new DownloadIq8();
        iq.storeIq();
    }
    
}

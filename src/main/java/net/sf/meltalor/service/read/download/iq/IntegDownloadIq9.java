/*
 * Launches the Spring context first, because DownloadIq9 looks up its DAO from SpringInstance when
 * the class initializes, and then runs storeIq once.
 */
package net.sf.meltalor.service.read.download.iq;

import net.sf.meltalor.util.SpringInstance;

/**
 * 歇后语
 */
public final class IntegDownloadIq9
{
    
    private IntegDownloadIq9()
    {
        
    }
    
    public static void main(String[] args)
        throws InterruptedException
    {
        SpringInstance.launch("spring_config.xml");
        
        DownloadIq9 iq = new DownloadIq9();
        iq.storeIq();
    }
    
}

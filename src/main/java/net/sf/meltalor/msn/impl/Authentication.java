/*
 * The constructor reads a list of permitted MAC addresses from a stream, normalises each line,
 * closes the stream, and throws when the stream is null or unreadable. authenticateMac formats
 * each local interface's hardware address the same way and returns true on the first one found in
 * the list.
 */
package net.sf.meltalor.msn.impl;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 授权:授权文件每行一个允许运行机器人的网卡MAC地址(如00-1A-2B-3C-4D-5E),本机须有其中之一
 * 
 */
public class Authentication
{
    protected static Logger logger = Logger.getLogger(Authentication.class);
    
    private List<String> macs = new ArrayList<String>();
    
    /**
     * 读取授权文件
     * 
     * @param key 授权文件,没有时为null
     * @throws IOException 没有授权文件或无法读取
     */
    public Authentication(InputStream key) throws IOException
    {
        if (key == null)
        {
            logger.error("授权失败:找不到授权文件");
            throw new FileNotFoundException("key file");
        }
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(key, "UTF-8"));
            String line;
            while ((line = in.readLine()) != null)
            {
                // Every non-hex character is stripped and letters are upper-cased, so
                // "00-1a-2b-3c-4d-5e" and "001A2B3C4D5E" both become "001A2B3C4D5E". Lines left
                // empty are skipped.
                line = line.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
                if (line.length() > 0)
                {
                    macs.add(line);
                }
            }
        }
        catch (IOException ex)
        {
            logger.error("授权失败:无法读取授权文件", ex);
            throw ex;
        }
        finally
        {
            key.close();
        }
    }
    
    /**
     * 本机网卡的MAC地址是否在授权文件中
     * 
     * @return
     * @throws SocketException
     */
    public boolean authenticateMac() throws SocketException
    {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        // A null enumeration is treated like a machine with no interfaces, which leads to the
        // failure log and false.
        while (interfaces != null && interfaces.hasMoreElements())
        {
            byte[] mac = interfaces.nextElement().getHardwareAddress();
            // Interfaces with no hardware address are skipped rather than compared as an empty
            // string.
            if (mac == null || mac.length == 0)
            {
                continue;
            }
            StringBuffer hex = new StringBuffer();
            for (byte b : mac)
            {
                // %02X prints a negative byte as its unsigned value, so byte -1 becomes "FF",
                // matching the upper-case form stored from the file.
                hex.append(String.format("%02X", b));
            }
            if (macs.contains(hex.toString()))
            {
                return true;
            }
        }
        logger.error("授权失败:本机网卡的MAC地址不在授权文件中");
        return false;
    }
}

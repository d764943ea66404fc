/*
 * Holds an MSN username and password, set only in the constructor and read through two getters.
 */
package net.sf.meltalor.msn.api;

/**
 * MSN帐号
 * 
 */
public class Account
{
    private String username;
    
    private String password;
    
    public Account(String username, String password)
    {
        this.username = username;
        this.password = password;
    }
    
    public String getUsername()
    {
        return username;
    }
    
    public String getPassword()
    {
        return password;
    }
}

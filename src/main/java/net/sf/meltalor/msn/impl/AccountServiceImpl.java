/*
 * Builds the account list from two properties that hold parallel, delimited lists of user names
 * and passwords, pairing entries by position.
 */
package net.sf.meltalor.msn.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.sf.meltalor.msn.api.Account;
import net.sf.meltalor.msn.api.AccountService;

public class AccountServiceImpl implements AccountService
{
    
    private static final String ACCOUNTS = "accounts";
    
    private static final String PASSWORDS = "passwords";
    
    private Properties properties;
    
    public AccountServiceImpl(Properties properties)
    {
        this.properties = properties;
    }
    
    @Override
    public List<Account> getAccounts()
    {
        List<Account> list = new ArrayList<Account>();
        // Both lists split on a comma or a semicolon. For example, "a,b;c" and "x;y,z" give three
        // accounts. A missing property throws NullPointerException, fewer passwords than accounts
        // throws ArrayIndexOutOfBoundsException, and extra passwords are ignored.
        String[] accounts = properties.getProperty(ACCOUNTS).split(",|;");
        String[] passwords = properties.getProperty(PASSWORDS).split(",|;");
        for (int i = 0; i < accounts.length; i++)
        {
            list.add(new Account(accounts[i], passwords[i]));
        }
        return list;
    }
    
}

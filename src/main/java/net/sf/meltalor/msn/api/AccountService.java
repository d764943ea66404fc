/*
 * Supplies the list of accounts the robot logs in with.
 */
package net.sf.meltalor.msn.api;

import java.util.List;

/**
 * 帐号管理
 * 
 */
public interface AccountService
{

    List<Account> getAccounts();

}

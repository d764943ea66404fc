package net.sf.meltalor.msn.api;

import net.sf.meltalor.util.service.api.Startable;

/**
 * jml业务支持服务
 * 
 */
public interface MsnService extends Startable
{

    /**
     * 注入帐号管理服务
     * 
     * @param accountService
     */
    void setAccountService(AccountService accountService);

    /**
     * 注入消息服务
     * 
     * @param messageService
     */
    void setMessageService(MessageService messageService);

    /**
     * 用户登录
     * 
     * @param email
     * @param pwd
     */
    void login(String email, String pwd);

}

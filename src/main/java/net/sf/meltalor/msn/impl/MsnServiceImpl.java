/*
 * Runs a set of MSN robot accounts. On start it checks a key file and queues one messenger per
 * configured account. It then builds the message handle, starts the injected message service and
 * hands a login loop to the shared executor. Every 30 seconds the loop looks at the oldest queued
 * messenger, and once that one is three minutes old, replaces it with a freshly configured copy
 * that logs in on its own thread. The messenger listener removes a messenger from the queue when
 * its login completes and queues it again on logout. setAccountService and setMessageService must
 * be called before startImpl, which uses both.
 */
package net.sf.meltalor.msn.impl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executor;

import net.sf.jml.MsnMessenger;
import net.sf.jml.MsnObject;
import net.sf.jml.MsnProtocol;
import net.sf.jml.MsnUserStatus;
import net.sf.jml.event.MsnMessengerListener;
import net.sf.jml.impl.MsnMessengerFactory;
import net.sf.meltalor.msn.api.Account;
import net.sf.meltalor.msn.api.AccountService;
import net.sf.meltalor.msn.api.MessageHandle;
import net.sf.meltalor.msn.api.MessageService;
import net.sf.meltalor.msn.api.MsnService;
import net.sf.meltalor.msn.api.RobotMessageListener;
import net.sf.meltalor.msn.impl.msg.IncomingMsnMsgHandle;
import net.sf.meltalor.msn.impl.msg.MessageHandleImpl;
import net.sf.meltalor.util.message.RegisterMessage;
import net.sf.meltalor.util.service.impl.AbstractStartable;
import net.sf.meltalor.util.service.impl.Queue;

public class MsnServiceImpl extends AbstractStartable implements MsnService
{
    private AccountService accountService;
    
    private MessageService messageService;
    
    private MessageHandle messageHandle;
    
    /**
     * MSN 状态事件监听器
     */
    private RobotMessageListener robotMsgListener;
    
    private MsnMessengerListener messengerlistener;
    
    /**
     * Messengers waiting for a first or repeated login. Access is guarded by synchronizing on the
     * list itself, since login(), the listener callbacks and LoginRunnable may reach it from
     * different threads.
     */
    private List<MsnMessenger> loginQueue = new ArrayList<MsnMessenger>(20);
    
    private Executor executor;
    
    private Properties properties;
    
    public MsnServiceImpl(Executor executor, Properties properties)
    {
        super();
        this.executor = executor;
        this.properties = properties;
        
        // One listener instance is shared by every messenger that LoginRunnable configures.
        this.robotMsgListener = new IncomingMsnMsgHandle(this.properties);
        /**
         * 用户登录状态、logout监听器
         */
        this.messengerlistener = new MsnMessengerListenerImpl();
    }
    
    public RobotMessageListener getRobotMsgListener()
    {
        return robotMsgListener;
    }
    
    /**
     * 注入帐号管理服务
     */
    @Override
    public void setAccountService(AccountService accountService)
    {
        this.accountService = accountService;
    }
    
    /**
     * 注入消息服务
     */
    @Override
    public void setMessageService(MessageService messageService)
    {
        this.messageService = messageService;
    }
    
    /**
     * 授权
     * 
     * @return
     */
    private boolean authentication()
    {
        try
        {
            // The key resource name comes from the "key" property and defaults to key.dat; any
            // exception while reading or checking it counts as failure.
            String keyFileName = this.properties.getProperty("key", "key.dat");
            Authentication authentication = new Authentication(getClass().getClassLoader().getResourceAsStream(keyFileName));
            
            if (!authentication.authenticateMac())
            {
                return false;
            }
            return true;
            
        }
        catch (Exception ex)
        {
            return false;
        }
        
    }
    
    /**
     * 启动MSN
     */
    @Override
    protected void startImpl() throws Throwable
    {
        if (!authentication())
        {
            
            // A failed check ends the whole JVM with status 0 before any messenger is queued.
            System.exit(0);
            
        }
        
        /**
         * 创建Messenger，放入登录队列
         */
        createMsnMessenger(accountService);
        
        // 启动消息处理线程，处理所有消息
        this.messageHandle = new MessageHandleImpl(this, executor, properties);
        
        // The handle must be injected before start, since it is created here and the message
        // service has no other source for it.
        this.messageService.setMessageHandle(messageHandle);
        this.messageService.start();
        
        /**
         * 启动登录处理线程
         */
        executor.execute(new LoginRunnable());
    }
    
    @Override
    protected void stopImpl()
    {
        // Only the message service is stopped; queued messengers and the login loop already
        // submitted to the executor keep running.
        this.messageService.stop();
    }
    
    /**
     * 用户登录接口
     */
    @Override
    public void login(String email, String password)
    {
        // The messenger is queued bare, with no listeners or protocol set; LoginRunnable
        // configures a fresh copy with the same credentials before any login.
        MsnMessenger messenger = MsnMessengerFactory.createMsnMessenger(email, password);
        addLoginQueue(messenger);
    }
    
    /**
     * 创建messenger，加入队列
     * 
     * @param accountService
     */
    private void createMsnMessenger(final AccountService accountService)
    {
        List<Account> accounts = accountService.getAccounts();
        for (Account account : accounts)
        {
            MsnMessenger messenger = MsnMessengerFactory.createMsnMessenger(account.getUsername(), account.getPassword());
            addLoginQueue(messenger);
        }
    }
    
    /**
     * 用户登录、下线监听处理类
     * 
     */
    private class MsnMessengerListenerImpl implements MsnMessengerListener
    {
        public void exceptionCaught(MsnMessenger messenger, Throwable throwable)
        {
        }
        
        /**
         * On success the messenger leaves the login queue, is removed and then re-added to the
         * outgoing handler so it appears there once, and a RegisterMessage carrying its owner's
         * email is pushed. This relies on messageHandle having been set in startImpl.
         */
        public void loginCompleted(MsnMessenger messenger)
        {
            logger.warn(messenger + " login complete ");
            /** 删除登录队列 */
            delNeedLogin(messenger);
            /** 重置 */
            messageHandle.getOutcomingMsnMsgHandle().delMessager(messenger);
            /** 插入消息发送池 */
            messageHandle.getOutcomingMsnMsgHandle().addMessager(messenger);
            /** 注册通知 */
            Queue.pushRequest(new RegisterMessage(messenger.getOwner().getEmail().toString()));
        }
        
        public void logout(MsnMessenger messenger)
        {
            logger.warn(messenger + " logout");
            // After a logout the messenger is queued again, so it is retried once it reaches the
            // head and is three minutes old.
            messenger.logout();
            /** 加入重新登录队列 */
            addLoginQueue(messenger);
            
        }
    }
    
    /**
     * 增加进重新登录队列
     * 
     * @param messenger
     */
    private void addLoginQueue(MsnMessenger messenger)
    {
        synchronized (loginQueue)
        {
            // Duplicates are skipped using the messenger's equals.
            if (loginQueue.contains(messenger))
            {
                return;
            }
            loginQueue.add(messenger);
        }
    }
    
    private void delNeedLogin(MsnMessenger messenger)
    {
        synchronized (loginQueue)
        {
            // Removing a messenger that is not queued does nothing.
            if (!loginQueue.contains(messenger))
            {
                return;
            }
            loginQueue.remove(messenger);
        }
    }
    
    /**
     * 用户登录线程类
     * 
     */
    public class LoginThread extends Thread
    {
        MsnMessenger messenger;
        
        public LoginThread(MsnMessenger messenger)
        {
            this.messenger = messenger;
        }
        
        /**
         * Login runs on its own thread so the loop does not wait for it while holding the queue
         * lock.
         */
        @Override
        public void run()
        {
            logger.warn(messenger + " logging, wait....");
            messenger.login();
        }
    }
    
    /**
     * 注册机器人
     * 
     */
    public class LoginRunnable implements Runnable
    {
        @Override
        public void run()
        {
            // The outer loop restarts the inner one after any Throwable, so this task never
            // returns and keeps one executor thread busy.
            while (true)
            {
                try
                {
                    while (true)
                    {
                        synchronized (loginQueue)
                        {
                            if (loginQueue.size() > 0)
                            {
                                // The head is treated as the oldest entry. With a 180000 ms (3
                                // minute) limit, a head whose getLoginTime is 100000 ms ago is
                                // left alone, while one 200000 ms ago is replaced.
                                MsnMessenger messenger = loginQueue.get(0);
                                /** 如果最老的都没有超时，说明其他的都没有超时 */
                                if (new Date().getTime() - messenger.getLoginTime() < 3 * 60 * 1000) /** 3分钟 */
                                {
                                    // This break leaves only the inner loop; the outer loop enters
                                    // it again at once, so this path skips the 30-second sleep
                                    // below.
                                    break;
                                }
                                /** 最老的用户超时了，则准备重新登录 */
                                messenger.logout();
                                
                                // A new messenger is built from the old one's email and password
                                // rather than reusing it.
                                messenger = MsnMessengerFactory.createMsnMessenger(messenger.getOwner().getEmail().toString(), messenger.getOwner().getPassword());
                                
                                String protocol = properties.getProperty("protocol", "MSNP15");
                                // Any value other than MSNP15, compared case-insensitively,
                                // selects MSNP11.
                                if ("MSNP15".equalsIgnoreCase(protocol))
                                {
                                    messenger.setSupportedProtocol(new MsnProtocol[]
                                    {MsnProtocol.MSNP15});
                                }
                                else
                                {
                                    messenger.setSupportedProtocol(new MsnProtocol[]
                                    {MsnProtocol.MSNP11});
                                }
                                
                                messenger.getOwner().setInitStatus(MsnUserStatus.ONLINE);
                                messenger.setLogIncoming(false);
                                messenger.setLogOutgoing(false);
                                
                                /**
                                 * 初始化事件监听
                                 */
                                messenger.addMessengerListener(messengerlistener);
                                // The same object serves as contact-list, message and switchboard
                                // listener.
                                messenger.addContactListListener(robotMsgListener);
                                messenger.addMessageListener(robotMsgListener);
                                messenger.addSwitchboardListener(robotMsgListener);
                                
                                initMsnPicture(messenger);
                                
                                new LoginThread(messenger).start();
                                
                                // The stale head is swapped for its replacement at the tail. For
                                // example, [A, B] with A stale becomes [B, A'], and A' stays
                                // queued until loginCompleted removes it.
                                loginQueue.remove(0);
                                loginQueue.add(messenger);
                            }
                        }
                        // With an empty queue, or after a replacement, the loop waits 30 seconds
                        // before checking the head again.
                        Thread.sleep(30 * 1000);
                    }
                }
                catch (Throwable t)
                {
                    // Any failure, including one thrown while the lock is held, is logged and the
                    // outer loop starts over.
                    logger.error(t, t);
                }
            }
        }
        
        private void initMsnPicture(MsnMessenger messenger)
        {
            try
            {
                String picture = properties.getProperty("picture");
                // Without a "picture" property no display picture is set.
                if (picture == null)
                {
                    return;
                }
                // The image is read from the classpath one byte at a time into memory. A missing
                // resource gives a null stream; the resulting exception is logged and login
                // continues without a picture.
                InputStream is = getClass().getClassLoader().getResourceAsStream(picture);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int b;
                while ((b = is.read()) != -1)
                {
                    baos.write(b);
                }
                is.close();
                // The picture object is keyed by the owner's email address and carries the full
                // image bytes.
                MsnObject displayPicture = MsnObject.getInstance(messenger.getOwner().getEmail().getEmailAddress(), baos.toByteArray());
                messenger.getOwner().setInitDisplayPicture(displayPicture);
            }
            catch (Throwable t)
            {
                logger.error(t, t);
            }
        }
    }
}

package net.sf.meltalor.msn.api;

import net.sf.jml.event.MsnContactListListener;
import net.sf.jml.event.MsnMessageListener;
import net.sf.jml.event.MsnSwitchboardListener;

/**
 * 消息监听器
 * 
 */
public interface RobotMessageListener extends MsnContactListListener, MsnMessageListener, MsnSwitchboardListener
{

}

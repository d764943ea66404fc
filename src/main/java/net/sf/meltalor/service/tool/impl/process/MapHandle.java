/*
 * Answers a request with a link instead of text: every ACCOUNT in the map_link template from the
 * injected Properties is replaced by the message's contact, and that same message, retyped as an
 * activity, goes back through callback.success.
 */
package net.sf.meltalor.service.tool.impl.process;

import java.util.Properties;

import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;

import org.apache.log4j.Logger;

public class MapHandle implements RequestHandle{

	protected static Logger logger = Logger.getLogger(MapHandle.class);
	
	private Properties properties;
	
	public MapHandle(Properties properties){
		this.properties=properties;
	}
	
	/**
	 * Always reports success; calls on one instance run one at a time.
	 */
	public synchronized void handle(InstanceMessage msg,ResponseCallback callback){
		callback.success(map(msg));
	}
	
	private InstanceMessage map(InstanceMessage msg){
		String link = properties.getProperty("map_link");
		link = link.replace("ACCOUNT", msg.getContact());
		msg.setText(link);
		msg.setInnerType(InstanceMessage.INNERTYPE_ACTIVITY);
		return msg;
	}
	
}

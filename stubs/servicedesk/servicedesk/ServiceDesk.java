/*
 * Stand-in for the service desk where a person reads the questions that the unicom chat hands on (bizCode
 * manual_answer: ChatInChinese.askManual, then CommandHandle's callback 3), a program outside this code. A service
 * like the others: it connects to the dispatcher of servicedesk.properties, registers manual_answer, and prints each
 * question handed to it with the contact and the robot it came from. The person's answering is not rebuilt.
 */
package servicedesk;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.RequestHandleFactory;
import net.sf.meltalor.util.service.api.ResponseCallback;
import net.sf.meltalor.util.service.impl.RobotServiceImpl;

import org.apache.log4j.Logger;

public class ServiceDesk extends RobotServiceImpl implements RequestHandleFactory, RequestHandle {

	private static Logger log = Logger.getLogger(ServiceDesk.class);

	public ServiceDesk(Map<String, Object> configure) {
		super(configure);
	}

	@Override
	public RequestHandleFactory createHandleFactory() {
		return this;
	}

	public RequestHandle createRequestHandle(InstanceMessage msg) {
		return this;
	}

	public void setProperties(Properties properties) {
	}

	public void handle(InstanceMessage msg, ResponseCallback callback) {
		log.info("人工问题 联系人[" + msg.getContact() + "] 机器人[" + msg.getRobot() + "]: " + msg.getText());
	}

	public static void main(String[] args) throws Throwable {
		Map<String, Object> configure = new HashMap<String, Object>();
		configure.put(KEY_PROPERTIES_FILE, "servicedesk.properties");
		new ServiceDesk(configure).start();
	}
}

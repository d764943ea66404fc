/*
 * Validates a control command and sends back a clone marked INNERTYPE_MSNCONTROL whose text
 * carries the CONTROL prefix.
 */
package net.sf.meltalor.service.management.impl.process;

import net.sf.meltalor.service.management.impl.ConstantField;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;

/**
 * 控制命令:交给机器人执行(control login email 密码,control typing)
 *
 */
public class ControlHandle implements RequestHandle {
	private static final String TYPING = "typing";

	@Override
	public void handle(InstanceMessage msg, ResponseCallback callback) {
		String[] codes = msg.getText().split(" +");
		// Passes only when the text is the LOGIN constant plus exactly two more space-separated
		// words, or exactly "typing". For example, three words starting with LOGIN pass, while two
		// do not.
		if (!(ConstantField.LOGIN.equals(codes[0]) && codes.length == 3) && !TYPING.equals(msg.getText())) {
			throw new IllegalArgumentException();
		}
		InstanceMessage control = (InstanceMessage) msg.clone();
		control.setInnerType(InstanceMessage.INNERTYPE_MSNCONTROL);
		control.setText(ConstantField.CONTROL + " " + msg.getText());
		callback.success(control);
	}
}

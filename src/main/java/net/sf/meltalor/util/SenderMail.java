package net.sf.meltalor.util;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * 发送邮件,SMTP服务器取自系统参数SMTP_HOST/SMTP_PORT
 */
public class SenderMail {

	protected static Logger logger = Logger.getLogger(SenderMail.class);

	private String subject;
	private String from;
	private String content;
	private String[] to;

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setTo(String[] to) {
		this.to = to;
	}

	public void sendMail() {
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", DBPropertiesUtil.getProperty("SMTP_HOST", "127.0.0.1"));
		props.setProperty("mail.smtp.port", DBPropertiesUtil.getProperty("SMTP_PORT", "25"));
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(from));
			for (String address : to) {
				if (address.trim().length() > 0) {
					message.addRecipient(Message.RecipientType.TO, new InternetAddress(address.trim()));
				}
			}
			message.setSubject(subject, "UTF-8");
			message.setText(content, "UTF-8");
			Transport.send(message);
			logger.info("mail sent to " + message.getAllRecipients().length + ": " + subject);
		} catch (MessagingException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}

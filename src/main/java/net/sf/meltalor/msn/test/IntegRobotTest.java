/*
 * Starts the messaging robot for a manual integration run. main loads log4j settings from the
 * log4j_robot.properties resource, then startRobot gets account, message and robot services from
 * one MsnServiceFactory built with a null argument.
 */
package net.sf.meltalor.msn.test;

import java.net.URL;

import net.sf.meltalor.dispatch.test.IntegDispatch;
import net.sf.meltalor.msn.api.AccountService;
import net.sf.meltalor.msn.api.MessageService;
import net.sf.meltalor.msn.api.MsnService;
import net.sf.meltalor.msn.api.MsnServiceFactory;

import org.apache.log4j.PropertyConfigurator;

public class IntegRobotTest {

	public static void main(String[] args) throws Throwable {
		URL logURL = IntegDispatch.class.getClassLoader().getResource(
				"log4j_robot.properties");
		PropertyConfigurator.configure(logURL);
		new IntegRobotTest().startRobot();
	}

	public void startRobot() throws Throwable {
		MsnServiceFactory msnServiceFactory = MsnServiceFactory
				.createFactory(null);
		AccountService accountService = msnServiceFactory
				.createAccountService();
		MessageService messageService = msnServiceFactory
				.createMessageService();
		MsnService msnService = msnServiceFactory.createRobotService();

		// Both services are attached before start, so the robot has them in place when it begins
		// running.
		msnService.setAccountService(accountService);
		msnService.setMessageService(messageService);
		msnService.start();
	}
}

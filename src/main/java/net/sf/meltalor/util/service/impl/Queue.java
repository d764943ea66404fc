/*
 * Process-wide request and response buffers shared through static methods: RequestProcess takes
 * requests, and its callbacks add responses. Each queue holds at most 1000 messages.
 */
package net.sf.meltalor.util.service.impl;

import java.util.concurrent.ArrayBlockingQueue;

import net.sf.meltalor.util.message.RobotMessage;

/**
 * 消息队列.
 *
 */
public final class Queue {

	private static final int REQUEST_CAPACITY = 1000;

	private static final int RESPONSE_CAPACITY = 1000;

	private static ArrayBlockingQueue<RobotMessage> request = new ArrayBlockingQueue<RobotMessage>(REQUEST_CAPACITY);

	private static ArrayBlockingQueue<RobotMessage> response = new ArrayBlockingQueue<RobotMessage>(RESPONSE_CAPACITY);

	private Queue() { }

	/**
	 * offer never blocks: when the queue is full, the message is not added and false is returned.
	 */
	public static boolean pushRequest(RobotMessage msg) {
		return request.offer(msg);
	}

	/**
	 * Blocks until a request is available; throws InterruptedException if the waiting thread is
	 * interrupted.
	 */
	public static RobotMessage popRequest() throws InterruptedException {
		return request.take();
	}

	public static boolean pushResponse(RobotMessage msg) {
		return response.offer(msg);
	}

	public static RobotMessage popResponse() throws InterruptedException {
		return response.take();
	}

}

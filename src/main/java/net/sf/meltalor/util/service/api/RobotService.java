/*
 * A startable service that also supplies the factory that picks a handler for each request.
 */
package net.sf.meltalor.util.service.api;

public interface RobotService extends Startable{

	public RequestHandleFactory createHandleFactory();

}

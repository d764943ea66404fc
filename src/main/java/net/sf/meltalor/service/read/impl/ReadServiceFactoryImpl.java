/*
 * Supplies ReadServiceImpl as the robot service and hands each new instance the inherited
 * configure map.
 */
package net.sf.meltalor.service.read.impl;

import net.sf.meltalor.util.service.api.RobotService;
import net.sf.meltalor.util.service.api.RobotServiceFactory;

public class ReadServiceFactoryImpl extends RobotServiceFactory {
    @Override
    public RobotService createRobotService() {
        return new ReadServiceImpl(configure);
    }
}

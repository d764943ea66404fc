/*
 * Supplies the tool robot service, building a new ToolServiceImpl from the inherited configure map
 * on each call.
 */
package net.sf.meltalor.service.tool.impl;

import net.sf.meltalor.util.service.api.RobotService;
import net.sf.meltalor.util.service.api.RobotServiceFactory;

public class ToolServiceFactoryImpl extends RobotServiceFactory {

    @Override
    public RobotService createRobotService() {
        return new ToolServiceImpl(configure);
    }
}

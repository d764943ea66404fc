/*
 * Extends the robot service base, constructed from a configuration map, and returns a new
 * ToolReqHandleFactory from each createHandleFactory call as its handler factory.
 */
package net.sf.meltalor.service.tool.impl;

import java.util.Map;

import net.sf.meltalor.service.tool.api.SearchService;
import net.sf.meltalor.util.service.api.RequestHandleFactory;
import net.sf.meltalor.util.service.impl.RobotServiceImpl;

public class ToolServiceImpl extends RobotServiceImpl implements SearchService{

    public ToolServiceImpl(Map<String, Object> configure) {
        super(configure);
    }

    @Override
    public RequestHandleFactory createHandleFactory() {
        return new ToolReqHandleFactory();
    }

}

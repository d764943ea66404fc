/*
 * Connects the reader service to the robot service base by passing configuration to the base
 * constructor and supplying ReadReqHandleFactory as its handler factory.
 */
package net.sf.meltalor.service.read.impl;

import java.util.Map;

import net.sf.meltalor.service.read.api.ReaderService;
import net.sf.meltalor.util.service.api.RequestHandleFactory;
import net.sf.meltalor.util.service.impl.RobotServiceImpl;

public class ReadServiceImpl extends RobotServiceImpl implements ReaderService {
    public ReadServiceImpl(Map<String, Object> configure) {
        super(configure);
    }

    @Override
    public RequestHandleFactory createHandleFactory() {
        return new ReadReqHandleFactory();
    }
}

package net.sf.meltalor.service.read.api;

import net.sf.meltalor.util.service.api.RobotService;

/**
 * Interface Of Reader Service.
 */
public interface ReaderService extends RobotService {

}

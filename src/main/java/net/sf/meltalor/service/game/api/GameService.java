package net.sf.meltalor.service.game.api;

import net.sf.meltalor.util.service.api.RobotService;

/**
 * 游戏服务的公共接口定义。
 *
 */
public interface GameService extends RobotService {

}

package net.sf.meltalor.service.tool.impl;

import com.opensymphony.oscache.base.EntryRefreshPolicy;
import com.opensymphony.oscache.web.filter.ExpiresRefreshPolicy;

/**
 * 工具服务常用常量字段
 */
public class ConstantField {

	/**
	 * 1小时刷新一次
	 */
	public static final EntryRefreshPolicy REFRESH_HOUR = new ExpiresRefreshPolicy(3600);

	/**
	 * 1天一刷新
	 */
	public static final EntryRefreshPolicy REFRESH_DAY = new ExpiresRefreshPolicy(3600 * 24);
}

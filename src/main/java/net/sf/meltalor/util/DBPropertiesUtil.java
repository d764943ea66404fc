package net.sf.meltalor.util;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.meltalor.util.db.TiSqlDao;

/**
 * 数据库中的系统参数(T_PROPERTIES)
 *
 */
public final class DBPropertiesUtil {

	private DBPropertiesUtil() { }

	/**
	 * 取得所有系统参数
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Properties getProperties() {
		TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");
		List<Map> rows = sqlDao.qryBySQLName("QRY_PROPERTIES", null);
		Properties properties = new Properties();
		for (Map row : rows) {
			if (row.get("VAL") != null) {
				properties.setProperty((String) row.get("NAME"), row.get("VAL").toString());
			}
		}
		return properties;
	}

	public static String getProperty(String name, String defaultValue) {
		return getProperties().getProperty(name, defaultValue);
	}
}

package net.sf.meltalor.util.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import net.sf.meltalor.util.DBPropertiesUtil;
import net.sf.meltalor.util.SpringInstance;

import org.junit.jupiter.api.Test;

public class TiSqlDaoTest {

	private TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");

	@Test
	@SuppressWarnings("unchecked")
	public void queryByNameGivesBeansAndMaps() {
		sqlDao.updateBySQLText("MERGE INTO TI_SQL (SQLNAME, SQLTEXT) KEY (SQLNAME) VALUES (?, ?)",
				new Object[] {"TEST_QRY_SQL", "SELECT * FROM TI_SQL WHERE SQLNAME=?"});

		List<TiSql> beans = sqlDao.qryBySQLName("TEST_QRY_SQL", new Object[] {"QRY_PROPERTIES"}, TiSql.class);
		assertEquals(1, beans.size());
		assertEquals("QRY_PROPERTIES", beans.get(0).getSqlName());
		assertEquals("SELECT NAME, VAL FROM T_PROPERTIES", beans.get(0).getSqlText());

		List<Map> maps = sqlDao.qryBySQLName("TEST_QRY_SQL", new Object[] {"TEST_QRY_SQL"});
		assertEquals(1, maps.size());
		assertEquals("TEST_QRY_SQL", maps.get(0).get("sqlname"));
	}

	@Test
	public void settingsRowsOrDefault() {
		sqlDao.updateBySQLText("MERGE INTO T_PROPERTIES (NAME, VAL) KEY (NAME) VALUES ('TEST_SETTING', 'on')", null);
		assertEquals("on", DBPropertiesUtil.getProperty("TEST_SETTING", "off"));
		assertEquals("off", DBPropertiesUtil.getProperty("TEST_MISSING", "off"));
	}
}

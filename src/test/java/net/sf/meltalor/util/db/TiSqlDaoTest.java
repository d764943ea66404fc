/*
 * Checks TiSqlDao against the database in the Spring context. It covers named SQL stored in
 * TI_SQL, returned either as beans or as maps, and the hierarchy query built by filling a
 * template's placeholders. It also checks that a NULL column becomes a null field, and that
 * DBPropertiesUtil reads T_PROPERTIES and falls back to a default. Each test first MERGEs the rows
 * it needs, keyed on the name, so a rerun overwrites them rather than duplicating them.
 */
package net.sf.meltalor.util.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.meltalor.util.DBPropertiesUtil;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.service.impl.Command;

import org.junit.jupiter.api.Test;

public class TiSqlDaoTest {

	/**
	 * Fetched per test instance, so each test method gets the bean again from the same context.
	 */
	private TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");

	@Test
	@SuppressWarnings("unchecked")
	public void queryByNameGivesBeansAndMaps() {
		sqlDao.updateBySQLText("MERGE INTO TI_SQL (SQLNAME, SQLTEXT) KEY (SQLNAME) VALUES (?, ?)",
				new Object[] {"TEST_QRY_SQL", "SELECT * FROM TI_SQL WHERE SQLNAME=?"});

		// Passing TiSql.class maps each row onto a bean instead of a map.
		List<TiSql> beans = sqlDao.qryBySQLName("TEST_QRY_SQL", new Object[] {"QRY_PROPERTIES"}, TiSql.class);
		assertEquals(1, beans.size());
		assertEquals("QRY_PROPERTIES", beans.get(0).getSqlName());
		assertEquals("SELECT NAME, VAL FROM T_PROPERTIES", beans.get(0).getSqlText());

		List<Map> maps = sqlDao.qryBySQLName("TEST_QRY_SQL", new Object[] {"TEST_QRY_SQL"});
		assertEquals(1, maps.size());
		// In the map form the column key is lower case: sqlname, not SQLNAME.
		assertEquals("TEST_QRY_SQL", maps.get(0).get("sqlname"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void hierarchyConditionsAndNullIds() {
		// the Oracle template less its START WITH / CONNECT BY, which H2 has not
		sqlDao.updateBySQLText("MERGE INTO TI_SQL (SQLNAME, SQLTEXT) KEY (SQLNAME) VALUES ('SQL_QRY_HIBERARCHY', ?)",
				new Object[] {"SELECT _CHILD, _PARENT ,SYS_CONNECT_BY_PATH(_FULLNAME,'/') FULLNAME FROM _TABLE WHERE _CONDITION AND _EXCONDITION"});
		// TABLE, PARENT and CHILD fill the _TABLE, _PARENT and _CHILD placeholders; VALUE and
		// PARENTVALUE select command 10 under parent 0.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("TABLE", "T_COMMAND");
		map.put("PARENT", "PARENTID");
		map.put("CHILD", "COMMANDID");
		map.put("VALUE", 10);
		map.put("PARENTVALUE", 0);
		List<Map> rows = sqlDao.qryHiberarchy(map, true);
		assertEquals(1, rows.size());
		assertEquals(10, rows.get(0).get("COMMANDID"));

		// the root has no parent
		List<Command> root = sqlDao.qryBySQLText("SELECT COMMANDID, PARENTID FROM T_COMMAND WHERE COMMANDID=0", null, Command.class);
		assertEquals(0, root.get(0).getCommandId());
		// The root row's NULL PARENTID arrives as null, so the field must be a reference type.
		assertNull(root.get(0).getParentId());
	}

	@Test
	public void settingsRowsOrDefault() {
		sqlDao.updateBySQLText("MERGE INTO T_PROPERTIES (NAME, VAL) KEY (NAME) VALUES ('TEST_SETTING', 'on')", null);
		assertEquals("on", DBPropertiesUtil.getProperty("TEST_SETTING", "off"));
		// A missing name gives the supplied default.
		assertEquals("off", DBPropertiesUtil.getProperty("TEST_MISSING", "off"));
	}
}

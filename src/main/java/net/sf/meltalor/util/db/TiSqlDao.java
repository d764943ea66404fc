/*
 * Runs SQL through a Spring JdbcTemplate, given either as text or as the name of a row in the
 * TI_SQL table, and returns rows as column maps or as beans of a caller-chosen class. Named
 * lookups go through getSQLTextBySQLName and the injected Cache, so both setters must be called
 * before any query. The inner Orm handler maps rows to beans, and ArgBatchPreparedStatementSetter
 * binds batch rows. Other methods wrap stored or given text in new SQL: a hierarchy template
 * filled from a map, a COUNT(*) subquery and a ROWNUM page window.
 */
package net.sf.meltalor.util.db;

import java.beans.PropertyDescriptor;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sf.meltalor.util.Cache;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

public class TiSqlDao
{
  /**
   * Selects every column so Orm can fill all matching TiSql properties; the name is bound as the
   * only parameter.
   */
  private static final String QRY_SQL_BY_NAME = "select * from TI_SQL where sqlname=?";
  private static final Logger logger = Logger.getLogger(TiSqlDao.class);
  private JdbcTemplate jdbcTemplate;
  private Cache cache;
  
  public void setJdbcTemplate(JdbcTemplate jdbcTemplate)
  {
    this.jdbcTemplate = jdbcTemplate;
  }
  
  public void setCache(Cache cache)
  {
    this.cache = cache;
  }
  
  /**
   * Loads the stored statement with the given name; when several rows share the name the first one
   * returned is used, and null means there is none.
   */
  private TiSql getSQL(String sqlName)
  {
    Orm orm = new Orm(TiSql.class);
    this.jdbcTemplate.query(QRY_SQL_BY_NAME, new Object[] { sqlName }, orm);
    List<TiSql> sql = orm.getList();
    if (sql.isEmpty()) {
      return null;
    }
    return sql.get(0);
  }
  
  /**
   * Looks in the cache first; on a miss the text is read from TI_SQL and cached under the group
   * SQL. An unknown name returns null and is not cached, so every later call for it queries the
   * table again.
   */
  public String getSQLTextBySQLName(String sqlName)
  {
    String[] cacheGroup = { "SQL" };
    String sqlText = (String)this.cache.getFromCache(sqlName);
    if (sqlText != null) {
      return sqlText;
    }
    TiSql sql = getSQL(sqlName);
    if (sql == null) {
      return null;
    }
    sqlText = sql.getSqlText();
    this.cache.putInCache(sqlName, sqlText, cacheGroup);
    return sqlText;
  }
  
  public List qryBySQLName(String sqlName, Object[] args)
  {
    return qryBySQLName(sqlName, args, null);
  }
  
  public List qryBySQLName(String sqlName, Object[] args, Class className)
  {
    String sqlText = getSQLTextBySQLName(sqlName);
    if (className == null) {
      return qryBySQLText(sqlText, args);
    }
    return qryBySQLText(sqlText, args, className);
  }
  
  public List qryBySQLText(String sqlText, Object[] args)
  {
    return this.jdbcTemplate.queryForList(sqlText, args);
  }
  
  /**
   * Each row becomes a new instance of className filled by Orm, kept in result order.
   */
  public List qryBySQLText(String sqlText, Object[] args, Class className)
  {
    if (className == null) {
      return qryBySQLText(sqlText, args);
    }
    Orm orm = new Orm(className);
    this.jdbcTemplate.query(sqlText, args, orm);
    return orm.getList();
  }
  
  public int updateBySQLName(String sqlName, Object[] args)
  {
    String sqlText = getSQLTextBySQLName(sqlName);
    return updateBySQLText(sqlText, args);
  }
  
  public int updateBySQLName(String sqlName, Object[] args, int[] argTypes)
  {
    String sqlText = getSQLTextBySQLName(sqlName);
    return updateBySQLText(sqlText, args, argTypes);
  }
  
  public int updateBySQLText(String sqlText, Object[] args)
  {
    return this.jdbcTemplate.update(sqlText, args);
  }
  
  public int updateBySQLText(String sqlText, Object[] args, int[] argTypes)
  {
    return this.jdbcTemplate.update(sqlText, args, argTypes);
  }
  
  public List qryHiberarchy(Map map, boolean isChild)
  {
    return qryHiberarchy(map, isChild, null);
  }
  
  /**
   * TABLE, PARENT and CHILD are required names; NAME, VALUE, PARENTVALUE, ORDER and EX_CONDITION
   * are optional. Returns null when any required key is missing or empty.
   */
  public List qryHiberarchy(Map map, boolean isChild, Class className)
  {
    Object[] args = null;
    String tableName = (String)map.get("TABLE");
    String parentName = (String)map.get("PARENT");
    String childName = (String)map.get("CHILD");
    String name = (String)map.get("NAME");
    Object matchValue = map.get("VALUE");
    Object parentMatchValue = map.get("PARENTVALUE");
    String order = (String)map.get("ORDER");
    String exCondition = (String)map.get("EX_CONDITION");
    if ((tableName == null) || (parentName == null) || (childName == null)) {
      return null;
    }
    if ((tableName.equals("")) || (parentName.equals("")) || (childName.equals(""))) {
      return null;
    }
    // the stored template is filled in by replacing its _PLACEHOLDER tokens
    String sqlText = getSQLTextBySQLName("SQL_QRY_HIBERARCHY");
    
    sqlText = sqlText.replaceAll("_TABLE", tableName);
    // Without NAME, the full-path column fragment is cut from the template by an exact text match.
    if (name == null) {
      sqlText = sqlText.replace(",SYS_CONNECT_BY_PATH(_FULLNAME,'/') FULLNAME", "");
    } else {
      sqlText = sqlText.replaceAll("_FULLNAME", name);
    }
    // With isChild false the two column names trade places in the template; the condition built
    // below still uses them as given.
    if (isChild)
    {
      sqlText = sqlText.replaceAll("_PARENT", parentName);
      sqlText = sqlText.replaceAll("_CHILD", childName);
    }
    else
    {
      sqlText = sqlText.replaceAll("_PARENT", childName);
      sqlText = sqlText.replaceAll("_CHILD", parentName);
    }
    StringBuffer condition = new StringBuffer(30);
    condition.append("1=1");
    
    // With CHILD=ID and PARENT=PID: VALUE=5 and PARENTVALUE=2 give 1=1 AND ID=? AND PID=? with
    // args {5, 2}; PARENTVALUE=2 alone gives 1=1 AND PID=? with {2}; neither gives 1=1 AND PID IS
    // NULL and no args.
    if ((matchValue == null) && (parentMatchValue == null))
    {
      args = null;
      condition.append(" AND ".concat(parentName).concat(" IS NULL"));
    }
    if (matchValue != null)
    {
      args = new Object[1];
      args[0] = matchValue;
      condition.append(" AND ".concat(childName).concat("=?"));
    }
    if (parentMatchValue != null)
    {
      // Grows the array by one so the parent value is bound after any child value, in the same
      // order as the placeholders appended.
      args = (args == null) ? new Object[1] : new Object[] { args[0], null };
      args[(args.length - 1)] = parentMatchValue;
      condition.append(" AND ".concat(parentName).concat("=?"));
    }
    sqlText = sqlText.replaceAll("_CONDITION", condition.toString());
    // EX_CONDITION is inserted as raw SQL text, not bound; without it the slot becomes the
    // always-true 1=1.
    if (exCondition != null) {
      sqlText = sqlText.replaceAll("_EXCONDITION", exCondition);
    } else {
      sqlText = sqlText.replaceAll("_EXCONDITION", "1=1");
    }
    if (order != null) {
      sqlText = sqlText.concat(" ORDER SIBLINGS BY ").concat(order);
    }
    if (className == null) {
      return qryBySQLText(sqlText, args);
    }
    return qryBySQLText(sqlText, args, className);
  }
  
  public int[] batchUpdateBySQLName(String sqlName, Object[][] args)
  {
    String sqlText = getSQLTextBySQLName(sqlName);
    return batchUpdateBySQLText(sqlText, args);
  }
  
  /**
   * Runs the statement once per row of args and returns the update count of each.
   */
  public int[] batchUpdateBySQLText(String sqlText, Object[][] args)
  {
    return this.jdbcTemplate.batchUpdate(sqlText, new ArgBatchPreparedStatementSetter(args));
  }
  
  public long qryAllCountBySqlName(String sqlName, Object[] args)
  {
    return qryAllCountBySqlText(getSQLTextBySQLName(sqlName), args);
  }
  
  /**
   * Wraps the statement as a subquery and reads COUNTNUM from the single result row; the value
   * goes through its text form, so any numeric type the driver returns parses as a long.
   */
  public long qryAllCountBySqlText(String sqlText, Object[] args)
  {
    String sql = new StringBuilder().append("SELECT COUNT(*) COUNTNUM FROM (").append(sqlText).append(")").toString();
    List<Map> list = qryBySQLText(sql, args);
    return Long.parseLong(list.get(0).get("COUNTNUM").toString());
  }
  
  public List qryPageRecordsBySqlName(String sqlName, Object[] args, Class className)
  {
    return qryPageRecordsBySqlText(getSQLTextBySQLName(sqlName), args, className);
  }
  
  // args must end with the lower (inclusive) and upper (exclusive) row bounds
  public List qryPageRecordsBySqlText(String sqlText, Object[] args, Class className)
  {
    // ROWNUM is numbered in the inner query and filtered one level out. For example, for rows 11
    // to 20 the last two args are 11 and 21.
    String sql = new StringBuilder().append("SELECT * FROM (").append(new StringBuilder("SELECT ROWNUM ROW_NUM, TEMP.* FROM (").append(sqlText).append(") TEMP").toString()).append(") WHERE ROW_NUM>=? AND ROW_NUM<?").toString();
    return qryBySQLText(sql, args, className);
  }
  
  private class ArgBatchPreparedStatementSetter
    implements BatchPreparedStatementSetter
  {
    private final Object[][] args;
    
    public ArgBatchPreparedStatementSetter(Object[][] args)
    {
      this.args = args;
    }
    
    public int getBatchSize()
    {
      if (this.args == null) {
        return 0;
      }
      return this.args.length;
    }
    
    /**
     * Values are bound by position, element 0 to parameter 1; a null row binds nothing.
     */
    public void setValues(PreparedStatement ps, int index)
      throws SQLException
    {
      Object[] arg = this.args[index];
      if (arg != null) {
        for (int i = 0; i < arg.length; i++) {
          ps.setObject(i + 1, arg[i]);
        }
      }
    }
  }
  
  // Maps each row onto a new bean, matching columns to properties by name ignoring case
  class Orm
    implements RowCallbackHandler
  {
    private Class className;
    private final List list;
    
    public Orm(Class className)
    {
      this.list = new ArrayList();
      this.className = className;
    }
    
    public List getList()
    {
      return this.list;
    }
    
    public void processRow(ResultSet rs)
      throws SQLException
    {
      try
      {
        // Instantiates className through its no-argument constructor; if that or the metadata
        // access fails, the error is logged and the row is left out of the list.
        BeanWrapperImpl bw = new BeanWrapperImpl(this.className);
        String columnName = "";
        String propertyName = "";
        Class[] parameterType = new Class[1];
        ResultSetMetaData md = rs.getMetaData();
        
        PropertyDescriptor[] properties = bw.getPropertyDescriptors();
        for (int i = 1; i <= md.getColumnCount(); i++)
        {
          columnName = md.getColumnName(i);
          
          for (int j = 0; j < properties.length; j++)
          {
            try
            {
              parameterType[0] = properties[j].getPropertyType();
              propertyName = properties[j].getName();
              if ((!propertyName.equalsIgnoreCase(columnName)) || (!bw.isWritableProperty(propertyName))) {
                continue;
              }
              // Type checks compare the end of the Class's toString, such as "class
              // java.lang.Integer"; a primitive int reads "int" and so falls to the generic branch
              // at the end.
              if (parameterType[0].toString().endsWith("Integer"))
              {
                if (rs.getObject(i) == null)
                {
                  bw.setPropertyValue(propertyName, null);
                  break;
                }
                BeanUtils.setProperty(bw.getWrappedInstance(), propertyName, new Integer(rs.getInt(i)));
                break;
              }
              if (parameterType[0].toString().endsWith("String"))
              {
                if (rs.getObject(i) == null)
                {
                  BeanUtils.setProperty(bw.getWrappedInstance(), propertyName, null);
                  break;
                }
                BeanUtils.setProperty(bw.getWrappedInstance(), propertyName, rs.getObject(i).toString());
                break;
              }
              if (parameterType[0].toString().endsWith("Float"))
              {
                BeanUtils.setProperty(bw.getWrappedInstance(), propertyName, new Float(rs.getObject(i).toString()));
                break;
              }
              if (parameterType[0].toString().endsWith("Double"))
              {
                BeanUtils.setProperty(bw.getWrappedInstance(), propertyName, new Double(rs.getObject(i).toString()));
                break;
              }
              // Any type whose name ends in Date receives a java.util.Date built from the column's
              // date value.
              if (parameterType[0].toString().endsWith("Date"))
              {
                BeanUtils.setProperty(bw.getWrappedInstance(), propertyName, new Date(rs.getDate(i).getTime()));
                break;
              }
              if (parameterType[0].toString().endsWith("Timestamp"))
              {
                BeanUtils.setProperty(bw.getWrappedInstance(), propertyName, rs.getTimestamp(i));
                break;
              }
              BeanUtils.setProperty(bw.getWrappedInstance(), propertyName, rs.getObject(i));
              break;
            }
            catch (Exception ex)
            {
              // A failed conversion is logged, and the search goes on with the remaining
              // properties rather than stopping.
              TiSqlDao.logger.error("", ex);
            }
          }
        }
        this.list.add(bw.getWrappedInstance());
      }
      catch (Exception e)
      {
        TiSqlDao.logger.error("", e);
      }
    }
  }
}

/*
 * Holds one stored SQL statement: an id, the name it is looked up by, its text and a memo.
 * TiSqlDao fills instances from TI_SQL rows, matching column names to these properties ignoring
 * case.
 */
package net.sf.meltalor.util.db;

public class TiSql
{
  private Integer sqlId;
  private String sqlName;
  private String sqlText;
  private String sqlMemo;
  
  public TiSql() {}
  
  /**
   * Leaves the memo null.
   */
  public TiSql(Integer sqlId, String sqlName, String sqlText)
  {
    this.sqlId = sqlId;
    this.sqlName = sqlName;
    this.sqlText = sqlText;
  }
  
  public Integer getSqlId()
  {
    return this.sqlId;
  }
  
  public void setSqlId(Integer sqlId)
  {
    this.sqlId = sqlId;
  }
  
  public String getSqlName()
  {
    return this.sqlName;
  }
  
  public void setSqlName(String sqlName)
  {
    this.sqlName = sqlName;
  }
  
  public String getSqlText()
  {
    return this.sqlText;
  }
  
  public void setSqlText(String sqlText)
  {
    this.sqlText = sqlText;
  }
  
  public String getSqlMemo()
  {
    return this.sqlMemo;
  }
  
  public void setSqlMemo(String sqlMemo)
  {
    this.sqlMemo = sqlMemo;
  }
}

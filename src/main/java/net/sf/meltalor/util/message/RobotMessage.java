/*
 * Base for messages exchanged as text. Each message becomes a block of KEY=value lines ending in
 * CRLF, and toSendString frames it with a start line and a LENGTH line giving the body size in
 * bytes. parseMessage works the other way on a receive buffer: it takes one complete framed
 * message off the front and hands the body to the parse method of the subclass its TYPE selects.
 * The field helpers find a key's first occurrence and read up to the line end.
 */
package net.sf.meltalor.util.message;

import java.io.Serializable;

import org.apache.log4j.Logger;

public abstract class RobotMessage
  implements Serializable, Cloneable
{
  public static final String LINE_END = "\r\n";
  protected static final long serialVersionUID = -3014112899223924794L;
  protected static Logger logger = Logger.getLogger(RobotMessage.class);
  protected static final String START_LINE = "ROBOT_MESSAGE V1.0";
  protected static final String FIELD_LENGTH = "LENGTH=";
  protected static final String FIELD_TYPE = "TYPE=";
  protected static final String FIELD_SEQUENCE = "SEQUENCE=";
  protected long sequence;
  /**
   * Shared counter behind getSeq; synchronized access hands out 1, 2, 3 and so on across all
   * instances.
   */
  protected static long seq = 1L;
  protected int type = 0;
  
  protected static synchronized long getSeq()
  {
    return seq++;
  }
  
  public void setSequence(long sequence)
  {
    this.sequence = sequence;
  }
  
  public long getSequence()
  {
    return this.sequence;
  }
  
  /**
   * Shallow copy: the clone shares the content buffer with the original.
   */
  public RobotMessage clone()
  {
    try
    {
      return (RobotMessage)super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      logger.error(e.getMessage(), e);
    }
    return null;
  }
  
  /**
   * Reused by every toString call on this instance; subclasses call super.toString first so it is
   * cleared before they append.
   */
  protected StringBuffer content = new StringBuffer();
  
  public String toString()
  {
    content.delete(0, content.length());
    content.append(FIELD_TYPE);
    content.append(type);
    content.append(LINE_END);
    content.append(FIELD_SEQUENCE);
    content.append(sequence);
    content.append(LINE_END);
    return content.toString();
  }
  
  public String toSendString()
  {
    String temp = toString();
    StringBuffer sb = new StringBuffer(START_LINE);
    sb.append(LINE_END);
    sb.append(FIELD_LENGTH);
    // The length counts bytes of the body in the platform default charset, not characters.
    sb.append(temp.getBytes().length);
    sb.append(LINE_END);
    sb.append(temp);
    return sb.toString();
  }
  
  // Returns null until the buffer holds a complete message; a parsed message is cut from the buffer, what follows stays
  public static RobotMessage parseMessage(StringBuffer content)
  {
    int index1;
    if ((index1 = content.indexOf(START_LINE)) == -1) {
      return null;
    }
    if ((index1 = content.indexOf(FIELD_LENGTH, index1)) == -1) {
      return null;
    }
    int index2;
    if ((index2 = content.indexOf(LINE_END, index1)) == -1)
    {
      return null;
    }
    // A non-numeric length throws NumberFormatException to the caller.
    int length = Integer.parseInt(content.substring(index1 + 
      FIELD_LENGTH.length(), index2));
    index2 += LINE_END.length();
    if (content.substring(index2).getBytes().length < length) {
      return null;
    }
    String message = new String(content.substring(index2).getBytes(), 0, length);
    // Removes the buffer from its start up to the end of the parsed body, including anything
    // before the start line.
    content = content.delete(0, index2 + message.length());
    
    // Example: TYPE=1 and SEQUENCE=7 lines, 20 bytes with their CRLFs and LENGTH=20, yield a
    // RegisterMessage with sequence 7. A missing TYPE reads as 0 and yields an InstanceMessage. An
    // unknown type returns null after the message is already removed.
    int type = getFieldValueInt(message, FIELD_TYPE);
    if (type == 0) {
      return InstanceMessage.parse(message);
    }
    if (type == 1) {
      return RegisterMessage.parse(message);
    }
    if (type == 2) {
      return RobotDisplayMessage.parse(message);
    }
    return null;
  }
  
  protected static String getFieldValueString(String content, String fieldName)
  {
    return getFieldValueString(content, fieldName, false);
  }
  
  protected static String getFieldValueString(String content, String fieldName, boolean isAllRemains)
  {
    int index1 = content.indexOf(fieldName);
    if (index1 == -1) {
      return null;
    }
    index1 += fieldName.length();
    
    int index2 = -1;
    if (!isAllRemains) {
      index2 = content.indexOf(LINE_END, index1);
    }
    String ret = null;
    if (index2 == -1) {
      ret = content.substring(index1);
    } else {
      ret = content.substring(index1, index2);
    }
    return ret.trim();
  }
  
  protected static int getFieldValueInt(String content, String fieldName)
  {
    try
    {
      return Integer.parseInt(getFieldValueString(content, fieldName));
    }
    catch (Exception ex)
    {
      logger.error(ex, ex);
    }
    return 0;
  }
  
  protected static boolean getFieldValueBool(String content, String fieldName)
  {
    try
    {
      return Boolean.parseBoolean(getFieldValueString(content, fieldName));
    }
    catch (Exception ex)
    {
      logger.error(ex, ex);
    }
    return false;
  }
}

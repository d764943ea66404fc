/*
 * Carries a text message between a robot and a contact, together with command, business code,
 * display and callback settings, and converts it to and from the line-based KEY=value form defined
 * in RobotMessage. toString appends its fields after the base TYPE and SEQUENCE lines, with TEXT
 * last; parse reads the same keys back, so a key added to one must be added to the other. Parsing
 * finds each key at its first occurrence, and all key lines come before the text.
 */
package net.sf.meltalor.util.message;

public class InstanceMessage
  extends RobotMessage
{
  /**
   * Codes written to and read from the INNERTYPE line as plain integers.
   */
  public static final int INNERTYPE_IM = 0;
  public static final int INNERTYPE_ACTIVITY = 1;
  public static final int INNERTYPE_MSNCONTROL = 2;
  /**
   * Codes for the CALLBACK line; a new message starts with CALLBACK_TYPE_NONE.
   */
  public static final int CALLBACK_TYPE_NONE = 0;
  public static final int CALLBACK_TYPE_QUITMENU = 1;
  public static final int CALLBACK_TYPE_QUITCHAT = 2;
  public static final int CALLBACK_TYPE_RESEND = 3;
  public static final int CALLBACK_TYPE_REHANDLE = 4;
  /**
   * Codes for the CHARSET line; a new message starts with CHARSET_GB.
   */
  public static final int CHARSET_GB = 0;
  public static final int CHARSET_BIG5 = 1;
  private static final long serialVersionUID = 1L;
  private static final String FIELD_ROBOT = "ROBOT=";
  private static final String FIELD_CONTACT = "CONTACT=";
  private static final String FIELD_COMMANDID = "COMMANDID=";
  private static final String FIELD_BIZCODE = "BIZCODE=";
  private static final String FIELD_COLOR = "COLOR=";
  private static final String FIELD_SINGLE = "SINGLE=";
  private static final String FIELD_ISREQUEST = "ISREQUEST=";
  private static final String FIELD_INNERTYPE = "INNERTYPE=";
  private static final String FIELD_TEXT = "TEXT=";
  private static final String FIELD_NAME = "NAME=";
  private static final String FIELD_CALLBACK = "CALLBACK=";
  private static final String FIELD_CHARSET = "CHARSET=";
  /**
   * Only the name maps this text back to null on parse; the other string fields keep it as the
   * text "null".
   */
  private static final String NULL = "null";
  /**
   * Type code 0, which RobotMessage.parseMessage sends to parse here; a message lacking a readable
   * TYPE line also lands here, since that reads as 0.
   */
  private static final int TYPE = 0;
  private int commandId;
  private String bizCode;
  private String robot;
  private String text;
  private String contact;
  private String name;
  private int callback = CALLBACK_TYPE_NONE;
  private int charset = CHARSET_GB;
  private int color = 0;
  private boolean single = false;
  private boolean isRequest = true;
  private int innerType = INNERTYPE_IM;
  
  public InstanceMessage()
  {
    this.type = TYPE;
  }
  
  /**
   * All three arguments must be non-null because they are trimmed. Each message built this way
   * takes the next value of the shared sequence counter, while the no-argument constructor leaves
   * the sequence at 0.
   */
  public InstanceMessage(String robot, String contact, String text)
  {
    this();
    this.robot = robot.trim();
    this.contact = contact.trim();
    this.text = text.trim();
    this.sequence = getSeq();
  }
  
  public int getCommandId()
  {
    return this.commandId;
  }
  
  public void setCommandId(int commandId)
  {
    this.commandId = commandId;
  }
  
  public String getBizCode()
  {
    return this.bizCode;
  }
  
  public void setBizCode(String bizCode)
  {
    this.bizCode = bizCode;
  }
  
  public void setContact(String contact)
  {
    this.contact = contact;
  }
  
  public void setRobot(String robot)
  {
    this.robot = robot;
  }
  
  public String getContact()
  {
    return this.contact;
  }
  
  public String getRobot()
  {
    return this.robot;
  }
  
  public String getText()
  {
    return this.text;
  }
  
  public void setText(String text)
  {
    this.text = text;
  }
  
  public int getCallback()
  {
    return this.callback;
  }
  
  public void setCallback(int callback)
  {
    this.callback = callback;
  }
  
  public int getCharset()
  {
    return this.charset;
  }
  
  public void setCharset(int charset)
  {
    this.charset = charset;
  }
  
  public int getColor()
  {
    return this.color;
  }
  
  public void setColor(int color)
  {
    this.color = color;
  }
  
  public boolean isSingle()
  {
    return this.single;
  }
  
  public void setSingle(boolean single)
  {
    this.single = single;
  }
  
  public boolean isRequest()
  {
    return this.isRequest;
  }
  
  public void setRequest(boolean isRequest)
  {
    this.isRequest = isRequest;
  }
  
  public int getInnerType()
  {
    return this.innerType;
  }
  
  public void setInnerType(int innerType)
  {
    this.innerType = innerType;
  }
  
  public String getName()
  {
    return this.name;
  }
  
  public void setName(String name)
  {
    // a serialized null name arrives as the text "null"
    if (NULL.equals(name)) {
      this.name = null;
    } else {
      this.name = name;
    }
  }
  
  @Override
  public String toString()
  {
    // Clears the shared buffer and writes the TYPE and SEQUENCE lines, so every field below
    // follows them.
    super.toString();
    content.append(FIELD_ROBOT);
    content.append(this.robot);
    content.append(LINE_END);
    content.append(FIELD_CONTACT);
    content.append(this.contact);
    content.append(LINE_END);
    content.append(FIELD_COMMANDID);
    content.append(this.commandId);
    content.append(LINE_END);
    content.append(FIELD_BIZCODE);
    content.append(this.bizCode);
    content.append(LINE_END);
    content.append(FIELD_COLOR);
    content.append(this.color);
    content.append(LINE_END);
    content.append(FIELD_SINGLE);
    content.append(this.single);
    content.append(LINE_END);
    content.append(FIELD_ISREQUEST);
    content.append(this.isRequest);
    content.append(LINE_END);
    content.append(FIELD_INNERTYPE);
    content.append(this.innerType);
    content.append(LINE_END);
    content.append(FIELD_NAME);
    content.append(this.name);
    content.append(LINE_END);
    content.append(FIELD_CALLBACK);
    content.append(this.callback);
    content.append(LINE_END);
    content.append(FIELD_CHARSET);
    content.append(this.charset);
    content.append(LINE_END);
    // the text field goes last since parsing takes everything after it
    content.append(FIELD_TEXT);
    // A null text is written as an empty value, so it parses back as an empty string rather than
    // null.
    content.append(this.text == null ? "" : this.text.trim());
    content.append(LINE_END);
    return this.content.toString();
  }
  
  /**
   * Missing or unparsable int fields become 0 and are logged; booleans become false unless the
   * value is true ignoring case; missing strings become null.
   */
  public static RobotMessage parse(String message)
  {
    InstanceMessage msg = new InstanceMessage();
    msg.setSequence(getFieldValueInt(message, FIELD_SEQUENCE));
    msg.setRobot(getFieldValueString(message, FIELD_ROBOT));
    msg.setContact(getFieldValueString(message, FIELD_CONTACT));
    msg.setCommandId(getFieldValueInt(message, FIELD_COMMANDID));
    msg.setBizCode(getFieldValueString(message, FIELD_BIZCODE));
    msg.setColor(getFieldValueInt(message, FIELD_COLOR));
    msg.setSingle(getFieldValueBool(message, FIELD_SINGLE));
    msg.setRequest(getFieldValueBool(message, FIELD_ISREQUEST));
    msg.setInnerType(getFieldValueInt(message, FIELD_INNERTYPE));
    msg.setName(getFieldValueString(message, FIELD_NAME));
    msg.setCallback(getFieldValueInt(message, FIELD_CALLBACK));
    msg.setCharset(getFieldValueInt(message, FIELD_CHARSET));
    // The text is read to the end of the message, so it may itself contain line breaks;
    // surrounding whitespace is trimmed.
    msg.setText(getFieldValueString(message, FIELD_TEXT, true));
    return msg;
  }
}

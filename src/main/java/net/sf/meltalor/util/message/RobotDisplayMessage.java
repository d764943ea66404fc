/*
 * Message of type 2 that carries a robot's email, display name and personal message, written after
 * the base TYPE and SEQUENCE lines and read back by parse.
 */
package net.sf.meltalor.util.message;

public class RobotDisplayMessage
  extends RobotMessage
{
  private static final long serialVersionUID = 1L;
  private static final String FIELD_ROBOT_EMAIL = "ROBOT_EMAIL=";
  private static final String FIELD_DISPLAY_NAME = "DISPLAY_NAME=";
  private static final String FIELD_PERSONAL_MESSAGE = "PERSONAL_MESSAGE=";
  private static final int TYPE = 2;
  private String robotEmail;
  private String displayName;
  private String personalMessage;
  
  public RobotDisplayMessage()
  {
    this.type = TYPE;
  }
  
  public String getDisplayName()
  {
    return this.displayName;
  }
  
  public void setDisplayName(String displayName)
  {
    this.displayName = displayName;
  }
  
  public String getPersonalMessage()
  {
    return this.personalMessage;
  }
  
  public void setPersonalMessage(String personalMessage)
  {
    this.personalMessage = personalMessage;
  }
  
  public String getRobotEmail()
  {
    return this.robotEmail;
  }
  
  public void setRobotEmail(String robot)
  {
    this.robotEmail = robot;
  }
  
  public String toString()
  {
    super.toString();
    this.content.append(FIELD_ROBOT_EMAIL);
    // Null values are written as the text null and parse back as that text, not as null.
    this.content.append(this.robotEmail);
    this.content.append(LINE_END);
    this.content.append(FIELD_DISPLAY_NAME);
    this.content.append(this.displayName);
    this.content.append(LINE_END);
    // The personal message goes last because parse reads it to the end of the message, so it may
    // span several lines.
    this.content.append(FIELD_PERSONAL_MESSAGE);
    this.content.append(this.personalMessage);
    this.content.append(LINE_END);
    return this.content.toString();
  }
  
  public static RobotMessage parse(String message)
  {
    RobotDisplayMessage msg = new RobotDisplayMessage();
    // Each key is found at its first occurrence, and every key line precedes the personal message,
    // so its contents cannot shadow a key.
    msg.setSequence(getFieldValueInt(message, FIELD_SEQUENCE));
    msg.setRobotEmail(getFieldValueString(message, FIELD_ROBOT_EMAIL));
    msg.setDisplayName(getFieldValueString(message, FIELD_DISPLAY_NAME));
    msg.setPersonalMessage(getFieldValueString(message, FIELD_PERSONAL_MESSAGE, true));
    return msg;
  }
}

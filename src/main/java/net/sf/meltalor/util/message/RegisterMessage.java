/*
 * Message of type 1 that carries one register key line after the base TYPE and SEQUENCE lines;
 * parse reads the sequence and key back, and a missing key line gives a null key.
 */
package net.sf.meltalor.util.message;

public class RegisterMessage
  extends RobotMessage
{
  private static final long serialVersionUID = 1L;
  private static final String FIELD_REGISTER_KEY = "REGISTER_KEY=";
  private static final int TYPE = 1;
  private String registerKey;
  
  public RegisterMessage()
  {
    this.type = TYPE;
  }
  
  public RegisterMessage(String registerKey)
  {
    this();
    this.registerKey = registerKey;
  }
  
  public String getRegisterKey()
  {
    return this.registerKey;
  }
  
  public void setRegisterKey(String registerKey)
  {
    this.registerKey = registerKey;
  }
  
  public String toString()
  {
    super.toString();
    this.content.append(FIELD_REGISTER_KEY);
    // A null key is written as the text null and comes back as that text.
    this.content.append(this.registerKey);
    this.content.append(LINE_END);
    return this.content.toString();
  }
  
  public static RobotMessage parse(String message)
  {
    RegisterMessage msg = new RegisterMessage();
    msg.setSequence(getFieldValueInt(message, FIELD_SEQUENCE));
    msg.setRegisterKey(getFieldValueString(message, FIELD_REGISTER_KEY));
    return msg;
  }
}

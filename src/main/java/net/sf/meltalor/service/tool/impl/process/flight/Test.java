/*
 * Prints two dates parsed by a shared static yyyyMMdd SimpleDateFormat, one from a twelve-digit
 * string and one from an eight-digit string.
 */
package net.sf.meltalor.service.tool.impl.process.flight;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class Test {

  
  private static SimpleDateFormat formatD1 = new SimpleDateFormat("yyyy-MM-dd");
  private static SimpleDateFormat formatD2 = new SimpleDateFormat("yyyyMMdd");

  public static void main(String[] args) throws ParseException {
    String aa = "200909251200";
    // DateFormat.parse(String) need not consume the whole text, so the four digits after the day
    // field are left unread.
    System.out.println(formatD2.parse(aa));
    System.out.println(formatD2.parse("20090925"));
  }

}

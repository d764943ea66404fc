/*
 * Bean with a type and content; toString puts the bracketed type on one line and the content on
 * the next, joined by CRLF.
 */
package net.sf.meltalor.service.read.impl.process;

public class English{
    
    private String type;
    
    private String content;
    
    public String getType(){
        return type;
    }

    public void setType(String type){
        this.type = type;
    }

    public String getContent(){
        return content;
    }

    public void setContent(String content){
        this.content = content;
    }
    
    public String toString(){
        return "[" + type + "]\r\n" + content;
    }
}

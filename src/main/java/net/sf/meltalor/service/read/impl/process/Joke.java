/*
 * Joke bean with title, type and content, filled through setters.
 */
package net.sf.meltalor.service.read.impl.process;

public class Joke{
    
    private String title;
    
    private String type;
    
    private String content;
    
    public String getTitle(){
        return title;
    }

    public void setTitle(String title){
        this.title = title;
    }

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
        // Without a title the content is returned as is, null included; otherwise the bracketed
        // title, CRLF, then the content.
        if(title == null || title.length() == 0){
            return content;
        }
        return "[" + title + "]\r\n" + content;
    }
}

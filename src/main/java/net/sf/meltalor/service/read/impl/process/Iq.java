/*
 * Quiz bean with title, type, question and answer fields, filled through setters.
 */
package net.sf.meltalor.service.read.impl.process;

public class Iq{
    
    private String title;
    
    private String type;
    
    private String question;
    
    private String answer;
    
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

    public String getQuestion(){
        return question;
    }

    public void setQuestion(String question){
        this.question = question;
    }

    public String getAnswer(){
        return answer;
    }

    public void setAnswer(String answer){
        this.answer = answer;
    }
    
    /**
     * Only a fixed heading and the question appear, so a quiz can be shown without revealing its
     * answer or title.
     */
    public String toString(){
        return "[题目]:\r\n" + question;
    }
}

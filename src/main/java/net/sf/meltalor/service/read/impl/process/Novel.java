/*
 * Novel bean with id, title, author, introduction, type and a chapter list. setChapters stores the
 * list reference it is given, and getChapters returns that same reference.
 */
package net.sf.meltalor.service.read.impl.process;

import java.util.List;

public class Novel{
    
    private int novelId;
    
    private String title;
    
    private String author;
    
    private String introduction;
    
    private String type;
    
    private List<NovelChapter> chapters;
    
    public int getNovelId(){
        return novelId;
    }

    public void setNovelId(int novelId){
        this.novelId = novelId;
    }

    public String getTitle(){
        return title;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public String getAuthor(){
        return author;
    }

    public void setAuthor(String author){
        this.author = author;
    }

    public String getIntroduction(){
        return introduction;
    }

    public void setIntroduction(String introduction){
        this.introduction = introduction;
    }

    public String getType(){
        return type;
    }

    public void setType(String type){
        this.type = type;
    }

    public List<NovelChapter> getChapters(){
        return chapters;
    }

    public void setChapters(List<NovelChapter> chapters){
        this.chapters = chapters;
    }
    
    public String toString(){
        // Id 7, title T, author A and type X print as "《T》 A [X]  novel list n7"; the introduction
        // and chapters are left out.
        return "《" + title + "》 " + author + " [" + type + "]  novel list n" + novelId;
    }
}

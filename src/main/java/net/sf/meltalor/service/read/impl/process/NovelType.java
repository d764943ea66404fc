/*
 * Bean for a novel category whose toString returns its name, null while unset.
 */
package net.sf.meltalor.service.read.impl.process;

public class NovelType{
    
    private String name;
    
    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }
    
    public String toString(){
        return name;
    }
}

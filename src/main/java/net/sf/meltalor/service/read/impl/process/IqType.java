/*
 * Pairs a quiz type name with its symbol; name N and symbol s print as "N  iq type s".
 */
package net.sf.meltalor.service.read.impl.process;

public class IqType{
    
    private String symbol;
    
    private String name;
    
    public String getSymbol(){
        return symbol;
    }

    public void setSymbol(String symbol){
        this.symbol = symbol;
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }
    
    public String toString(){
        return name + "  iq type " + symbol;
    }
}

/*
 * Holds one page of a novel as filled in by the DAO queries, and toString gives the text shown to
 * the user.
 */
package net.sf.meltalor.service.read.impl.process;

public class NovelPage{
    
    private int novelId;
    
    private int novelPageId;
    
    private String content;
    
    /**
     * The page position inside its novel; the handler adds to it and subtracts from it to go to
     * the next or previous page.
     */
    private int rank;
    
    public int getNovelId(){
        return novelId;
    }

    public void setNovelId(int novelid){
        this.novelId = novelid;
    }

    public int getNovelPageId(){
        return novelPageId;
    }

    public void setNovelPageId(int novelPageId){
        this.novelPageId = novelPageId;
    }

    public String getContent(){
        return content;
    }

    public void setContent(String content){
        this.content = content;
    }

    public int getRank(){
        return rank;
    }

    public void setRank(int page){
        this.rank = page;
    }
    
    /**
     * Puts the content between two "page [rank]" markers, one above and one below, so the reader
     * sees the page number at both ends.
     */
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("第[" + rank + "]页\r\n");
        sb.append(content);
        sb.append("\r\n第[" + rank + "]页");
        return sb.toString();
    }
}

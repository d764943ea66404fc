/*
 * Answers text commands that begin "novel top", "novel list", "novel search", "novel next" or
 * "novel pre": it lists popular novels, opens a novel at a page, runs paged searches and moves
 * between pages. Every reply is written back into the incoming message, and the message is handed
 * to the callback as a single-element list. Per-contact state lives in the shared cache under
 * "page_" plus the contact, which holds the page last shown, and "search_" plus the contact, which
 * holds the last search. Because of this, next, pre and search paging only work after a read or a
 * search has stored that state.
 */
package net.sf.meltalor.service.read.impl.process;

import java.util.ArrayList;
import java.util.List;

import net.sf.meltalor.service.read.impl.ConstantField;
import net.sf.meltalor.util.Cache;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;
import net.sf.meltalor.util.service.api.RequestHandle;
import net.sf.meltalor.util.service.api.ResponseCallback;

import org.apache.log4j.Logger;

public class NovelHandle implements RequestHandle{
    
    protected final static Logger logger = Logger.getLogger(NovelHandle.class);
    
    /**
     * Resolved once from the Spring context when the class loads, then shared by every instance
     * and every contact.
     */
    private static TiSqlDao sqlDao = (TiSqlDao)SpringInstance.getBean("sqlDao");
    
    /**
     * Holds each contact's current page and last search between separate requests.
     */
    private static Cache cache = (Cache)SpringInstance.getBean("cache");

    /**
     * @see net.sf.meltalor.util.service.api.RequestHandle#handle(InstanceMessage, ResponseCallback)
     */
    public void handle(InstanceMessage msg, ResponseCallback callback){
        List<InstanceMessage> messages = null;
        String text = msg.getText();
        // The first prefix that matches wins, so any text starting with "novel pre" (for example
        // "novel previous") goes to previous().
        if(text.startsWith("novel top")){
            messages = this.listPopular(msg);
        }
        else if(text.startsWith("novel list")){
            messages = this.read(msg);
        }
        else if(text.startsWith("novel search")){
            messages = this.search(msg);
        }
        else if(text.startsWith("novel next")){
            messages = this.next(msg);
        }
        else if(text.startsWith("novel pre")){
            messages = this.previous(msg);
        }
        else{
            // An unknown subcommand never reaches the callback; the exception propagates to the
            // caller instead.
            throw new IllegalArgumentException("您输入的参数不正确,请参考help novel");
        }
        callback.success(messages);
    }
    
    /**
     * Puts one novel per line, separated by CRLF; an empty query result gives the fixed "no
     * recommendation" text instead.
     */
    private List<InstanceMessage> listPopular(InstanceMessage msg){
        List<InstanceMessage> messages = new ArrayList<InstanceMessage>();
        List<Novel> novels = sqlDao.qryBySQLName("QRY_POPULARNOVEL", null, Novel.class);
        StringBuffer text = new StringBuffer();
        for(Novel novel : novels){
            text.append(novel + "\r\n");
        }
        if(text.length() == 0){
            msg.setText("没有推荐小说");
        }
        else{
            msg.setText(text.toString());
        }
        messages.add(msg);
        return messages;
    }
    
    private List<InstanceMessage> read(InstanceMessage msg){
        List<InstanceMessage> messages = null;
        // Splits on single spaces or commas, so "novel list n12" and "novel,list,n12" both give
        // ["novel","list","n12"].
        String[] codes = msg.getText().split(" |,");
        if(codes.length < 3){
            throw new IllegalArgumentException();
        }
        // A leading 'n' or 'b' followed by digits forces the meaning, so "n12" is novel 12 and
        // "b3" is bookmark 3, whatever the size of the number.
        char type = codes[2].charAt(0);
        if(type == 'n' && codes[2].substring(1).matches("\\d+")){//编号
            messages = this.readFromNovelId(msg, Integer.parseInt(codes[2].substring(1)));
        }
        else if(type == 'b' && codes[2].substring(1).matches("\\d+")){//书签
            messages = this.readFromBookMark(msg, Integer.parseInt(codes[2].substring(1)));
        }
        else{
            // A bare number is read as a bookmark when it is at most MAX_BOOKMARK and as a novel
            // id when it is larger; so "3" reads bookmark 3 if MAX_BOOKMARK is 3 or more.
            try{//小说编号
                int number = Integer.parseInt(codes[2]);
                if(number <= ConstantField.MAX_BOOKMARK){//书签
                    messages = this.readFromBookMark(msg, number);
                }
                else{//小说编号
                    messages = this.readFromNovelId(msg, number);
                }
            }
            catch(Exception ex){//根据小说标题读取
                // Any text that is not a number, and also any Exception thrown while reading by
                // number, falls back to an exact title lookup with the same token.
                messages = this.readFromNovelTitle(msg, codes[2]);
            }
        }
        return messages;
    }
    
    /**
     * 获取小说的第一页
     * @param novelid
     * @return
     */
    private List<InstanceMessage> readFromNovelId(InstanceMessage msg, int novelid){
        // More than one returned row is treated as bad input and throws; zero rows gives the "id
        // does not exist" reply.
        List<NovelPage> pages = sqlDao.qryBySQLName("QRY_PAGE_BY_NOVELID", new Object[]{novelid}, NovelPage.class);
        if(pages.size() > 1){
            throw new IllegalArgumentException();
        }
        List<InstanceMessage> messages = new ArrayList<InstanceMessage>();
        StringBuffer text = new StringBuffer();
        for(NovelPage page : pages){
            text.append(page.toString());
            // Saving the shown page as the contact's current page is what lets "novel next" and
            // "novel pre" continue from here.
            cache.putInCache("page_" + msg.getContact(), page);
        }
        if(text.length() == 0){
            msg.setText("您输入的小说编号不存在");
        }
        else{
            msg.setText(text.toString());
        }
        messages.add(msg); 
        return messages;
    }
    
    /**
     * 根据小说标题做精确查询
     * @param msg
     * @param title
     * @return
     */
    private List<InstanceMessage> readFromNovelTitle(InstanceMessage msg, String title){
        List<NovelPage> pages = sqlDao.qryBySQLName("QRY_PAGE_BY_TITLE", new Object[]{title}, NovelPage.class);
        List<InstanceMessage> messages = new ArrayList<InstanceMessage>();
        // A title must match exactly one row; zero and several rows each get their own reply, and
        // only a unique match updates the current page.
        if(pages.size() == 0){
            msg.setText("您输入的小说名称不存在");
        }
        else if(pages.size() > 1){
            msg.setText("您输入的小说名称不只一本,请使用编号阅读小说");
        }
        else{
            NovelPage page = pages.get(0);
            msg.setText(page.toString());
            cache.putInCache("page_" + msg.getContact(), page);
        }
        messages.add(msg);
        return messages;
    }
    
    private List<InstanceMessage> readFromBookMark(InstanceMessage msg, int bookmark){
        List<InstanceMessage> messages = new ArrayList<InstanceMessage>();
        // Rejects out-of-range bookmarks before querying, and this includes 0 and negative
        // numbers.
        if(bookmark <=0 || bookmark > ConstantField.MAX_BOOKMARK){
            msg.setText("您指定的书鉴超出了最大值");
            messages.add(msg);
        }
        else{
            // Looks up the bookmark by contact and bookmark number, so bookmarks belong to the
            // contact that sent the message; only the first returned row is used.
            List<NovelPage> pages = sqlDao.qryBySQLName("QRY_PAGE_BY_BOOKMARK", new Object[]{msg.getContact(),bookmark}, NovelPage.class);
            if(pages.size() == 0){
                msg.setText("请确认您设置了正确的书签");
                messages.add(msg);
            }
            else{
                NovelPage page = pages.get(0);
                msg.setText(page.toString());
                cache.putInCache("page_" + msg.getContact(), page);
                messages.add(msg);
            }
        }
        return messages;
    }
    
    /**
     * 根据条件做综合查询
     * @param msg
     * @return
     */
    private List<InstanceMessage> search(InstanceMessage msg){
        // Forms are "novel search <text>", "novel search author|title|type <value>" and "novel
        // search n|p"; any other third token is searched as free text on page 1 with no type.
        String[] codes = msg.getText().split(" |,");
        if(codes.length < 3){
            throw new IllegalArgumentException();
        }
        String cond = codes[2];
        int page = 1;
        SearchCondition search = new SearchCondition(cond, page);
        // "n" and "p" reuse the cached SearchCondition, keeping its type and condition, and only
        // shift its page by one.
        if("n".equals(codes[2]) || "p".equals(codes[2])){
            search = (SearchCondition)cache.getFromCache("search_" + msg.getContact());
            if(search == null){
                List<InstanceMessage> messages = new ArrayList<InstanceMessage>();
                msg.setText("您并没有执行过查询");
                messages.add(msg);
                return messages;
            }
            else{
                cond = search.getCond();
                if("n".equals(codes[2])){
                    page = search.getPage() + 1;
                }
                else{
                    page = search.getPage() - 1;
                }
                // Changes the cached object in place; after a successful query it is put back into
                // the cache.
                search.setPage(page);
            }
        }
        else if("author".equalsIgnoreCase(codes[2]) ||
                    "title".equalsIgnoreCase(codes[2]) ||
                        "type".equalsIgnoreCase(codes[2])){
            // A typed search needs a value token, so "novel search author" alone throws.
            if(codes.length < 4){
                throw new IllegalArgumentException();
            }
            // The type is lowercased so that the equals checks in search(msg, search) match
            // "AUTHOR" as well as "author".
            search.setType(codes[2].toLowerCase());
            search.setCond(codes[3]);
        }
        return search(msg, search);
    }
    
    
    
    /**
     * Picks one of four named queries by the condition's type, passing the condition and then the
     * page number twice; a null or unknown type uses the general query, which gets the condition
     * three times.
     */
    private List<InstanceMessage> search(InstanceMessage msg, SearchCondition search){
        List<InstanceMessage> messages = new ArrayList<InstanceMessage>();
        
        String cond = search.getCond();
        String type = search.getType();
        int page = search.getPage();
        
        List<Novel> novels;
        
        if("title".equals(type)){
            novels = sqlDao.qryBySQLName("QRY_NOVEL_SEARCH_TITLE", new Object[]{cond, page, page}, Novel.class);
        }
        else if("author".equals(type)){
            novels = sqlDao.qryBySQLName("QRY_NOVEL_SEARCH_AUTHOR", new Object[]{cond, page, page}, Novel.class);
        }
        else if("type".equals(type)){
            novels = sqlDao.qryBySQLName("QRY_NOVEL_SEARCH_TYPE", new Object[]{cond, page, page}, Novel.class);
        }
        else{
            novels = sqlDao.qryBySQLName("QRY_NOVEL_SEARCH", new Object[]{cond, cond, cond, page, page}, Novel.class);
        }
        
        // An empty result throws rather than replying, and the condition is then not cached, so an
        // empty "n" page leaves the stored page as it was.
        if(novels.size() == 0){
            throw new IllegalArgumentException("未找到你需要的小说");//没有取到结果也是异常
        }
        StringBuffer text = new StringBuffer();
        for(Novel novel : novels){
            text.append(novel.toString() + "\r\n");
        }
        // Exactly 10 rows is taken to mean more results may follow, so a hint for the next page is
        // appended.
        if(novels.size() == 10){
            text.append("\r\n\r\n输入search n查看下一页的结果");
        }
        msg.setText(text.toString());
        cache.putInCache("search_" + msg.getContact(), search);
        messages.add(msg);
        return messages;
    }
    
    private List<InstanceMessage> next(InstanceMessage msg){
        List<InstanceMessage> messages = null;
        NovelPage novelPage = (NovelPage)cache.getFromCache("page_" + msg.getContact());
        if(novelPage == null){
            msg.setText("您现在并没有看小说");
            messages = new ArrayList<InstanceMessage>();
            messages.add(msg);
        }
        else{
            String[] codes = msg.getText().split(" |,");
            // The step defaults to 1; a third token that is not an integer is ignored. With rank
            // 4, "novel next 3" asks for page 7 and "novel next x" asks for page 5.
            int skip = 1;
            if(codes.length > 2){
                try{
                    skip = Integer.parseInt(codes[2]);
                }
                catch(Exception ex){}
            }
            messages = page(msg, novelPage.getNovelId(), novelPage.getRank() + skip);
        }
        return messages;
    }
    
    private List<InstanceMessage> previous(InstanceMessage msg){
        List<InstanceMessage> messages = null;
        NovelPage novelPage = (NovelPage)cache.getFromCache("page_" + msg.getContact());
        // Rank 0 is treated like having no current page, so "pre" cannot go back from rank 0.
        if(novelPage == null || novelPage.getRank() == 0){
            msg.setText("您现在并没有看小说");
            messages = new ArrayList<InstanceMessage>();
            messages.add(msg);
        }
        else{
            String[] codes = msg.getText().split(" |,");
            int skip = 1;
            if(codes.length > 2){
                try{
                    skip = Integer.parseInt(codes[2]);
                }
                catch(Exception ex){}
            }
            // With rank 4, "novel pre 6" gives -2, and page() rejects that by throwing.
            messages = page(msg, novelPage.getNovelId(), novelPage.getRank() - skip);
        }
        return messages;
    }
    
    /**
     * The page number is matched against the novel's page rank. A page that does not exist replies
     * "out of range" and keeps the current page unchanged; a page that is found becomes the new
     * current page.
     */
    private List<InstanceMessage> page(InstanceMessage msg, int novelId, int page){
        if(page < 0){
            throw new IllegalArgumentException();
        }
        List<InstanceMessage> messages = new ArrayList<InstanceMessage>();
        List<NovelPage> novelPages = sqlDao.qryBySQLName("QRY_PAGE_BY_PAGE", new Object[]{novelId, page}, NovelPage.class);
        if(novelPages.size() == 0){
            msg.setText("页码超出范围");
        }
        else{
            NovelPage novelPage = novelPages.get(0);
            msg.setText(novelPage.toString());
            cache.putInCache("page_" + msg.getContact(), novelPage);
        }
        messages.add(msg);
        return messages;
    }
    
    /**
     * Holds one contact's search between requests: the free text or value, the page number
     * starting at 1, and the type, which stays null for free-text searches.
     */
    private class SearchCondition{
        private String cond;
        private int page;
        private String type;
        public SearchCondition(){}
        public SearchCondition(String cond, int page){
            this.cond = cond;
            this.page = page;
        }
        public String getCond(){
            return cond;
        }
        public void setCond(String cond){
            this.cond = cond;
        }
        public int getPage(){
            return page;
        }
        public void setPage(int page){
            this.page = page;
        }
        public String getType(){
            return type;
        }
        public void setType(String type){
            this.type = type;
        }
    }
}

/*
 * Builds novel records from a fixed table of book keys and writes them into the novel, chapter and
 * page tables. storeNovels walks the keys, and getPages returns each key's title, author and
 * introduction followed by chapter page URLs. Each URL is fetched and turned into one chapter by
 * parseNovelPage, and saveNovel then inserts the novel, its chapters and fixed-size pages. Row ids
 * come from static counters that are seeded from the tables' current maximum ids when the class
 * loads and advanced in memory after each insert, so all instances share them.
 */
package net.sf.meltalor.service.read.download.novel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.meltalor.service.read.impl.process.Novel;
import net.sf.meltalor.service.read.impl.process.NovelChapter;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;

import org.apache.log4j.Logger;

/**
 * <p>Description: 下载小说3</p>
 */
public class XXXDownloadNovel3 {
    protected static Logger logger = Logger.getLogger(XXXDownloadNovel3.class);

    /**
     * Each of these three queries yields the next free id: the highest existing id plus one, or 1
     * for an empty table, since NVL turns the null MAX into 0.
     */
    private static final String QRY_NOVEL_COUNT = "SELECT NVL(MAX(NOVELID),0)+1 COUNTNUM FROM T_NOVEL";
    private static final String QRY_NOVELCHAPTER_COUNT = "SELECT NVL(MAX(NOVELCHAPTERID),0)+1 COUNTNUM FROM T_NOVELCHAPTER";
    private static final String QRY_NOVELPAGE_COUNT = "SELECT NVL(MAX(NOVELPAGEID),0)+1 COUNTNUM FROM T_NOVELPAGE";
    private static final String QRY_NOVEL = "SELECT * FROM T_NOVEL WHERE TITLE=? AND AUTHOR=?";
    private static final String ADD_NOVEL = "INSERT INTO T_NOVEL(NOVELID,TITLE,AUTHOR,INTRODUCTION,NOVELTYPE)VALUES(?,?,?,?,?)";
    private static final String ADD_NOVELCHAPTER = "INSERT INTO T_NOVELCHAPTER(NOVELCHAPTERID,NOVELID,NAME,RANK)VALUES(?,?,?,?)";
    private static final String ADD_NOVELPAGE = "INSERT INTO T_NOVELPAGE(NOVELPAGEID,NOVELID,NOVELCHAPTERID,CONTENT,RANK)VALUES(?,?,?,?,?)";
    private static final String PREFIXURL = "http://www.popbook.com/mz/";
    private static final String[] BOOKS = new String[]{"red", "sanguo", "sfz", "xyj"
            , "yijing", "sunzi", "guigu", "xiao"
            , "shu", "pzxyl", "tian", "hmlt"
            , "antusheng", "1001", "jfsj", "cheese"};


    /**
     * This is fetched from Spring when the class loads. It must stay above the static block below,
     * because static initializers run in textual order and the block already uses it.
     */
    private static TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");
    private static final int COUNT = 386;
    private static final int PAGE_SIZE = 400;
    /**
     * These three start values are replaced by the static block. From then on saveNovel advances
     * novelid once per novel, novelchapterid once per chapter and novelpageid once per page.
     */
    private static int novelid = 12416;
    private static int novelchapterid = 473173;
    private static int novelpageid = 4463481;

    // Next ids continue after the highest id of each table
    static {
        // Each id is read from COUNTNUM in the first result row through toString, so every one of
        // these queries must return a row or class loading fails.
        List<Map> list = sqlDao.qryBySQLText(QRY_NOVEL_COUNT, null);
        novelid = Integer.parseInt(list.get(0).get("COUNTNUM").toString());
        list = sqlDao.qryBySQLText(QRY_NOVELCHAPTER_COUNT, null);
        novelchapterid = Integer.parseInt(list.get(0).get("COUNTNUM").toString());
        list = sqlDao.qryBySQLText(QRY_NOVELPAGE_COUNT, null);
        novelpageid = Integer.parseInt(list.get(0).get("COUNTNUM").toString());
    }

    public void storeNovels() {
        for (int i = 0; i < BOOKS.length; i++) {
            List<String> pages = getPages(BOOKS[i]);
            // Entries 0 to 2 are title, author and introduction, so a list of exactly three
            // entries saves a novel with no chapters. Shorter lists are skipped, such as the
            // single entry added for "red" or the empty list from a branch that adds nothing.
            if (pages.size() < 3) {
                continue;
            }
            Novel novel = new Novel();
            novel.setTitle(pages.get(0));
            novel.setAuthor(pages.get(1));
            novel.setIntroduction(pages.get(2));
            novel.setType("其它");
            novel.setChapters(new ArrayList<NovelChapter>());
            for (int j = 3; j < pages.size(); j++) {
                String page = pages.get(j);
                try {
                    URL url = new URL(page);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Pages are decoded as GBK and their lines are joined without separators, so
                    // only tags such as </p> or <br/> can produce line breaks in the parsed text.
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "GBK"));
                    StringBuffer html = new StringBuffer("");
                    String line = null;
                    try {
                        while ((line = in.readLine()) != null) {
                            html.append(line);
                        }
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                    in.close();
                    logger.info(page);
                    parseNovelPage(novel, html.toString());
                } catch (Exception ex) {
                    logger.info(page);
                    logger.error(ex.getMessage(), ex);
                    // Any failure while opening or parsing a page stops this book's chapter loop.
                    // saveNovel below still stores the chapters gathered before the failure.
                    break;
                }
            }
            saveNovel(novel);
        }
    }

    private void parseNovelPage(Novel novel, String html) {
        NovelChapter chapter = new NovelChapter();
        int index1 = html.indexOf("<div align=\"center\">");
        int index2 = html.indexOf("</div>", index1);
        // 20 is the length of the opening div tag, so the name starts right after it. Inner tags
        // are then removed and the result is trimmed.
        chapter.setName(html.substring(index1 + 20, index2).replaceAll("<.*?>", "").trim());
        index1 = html.indexOf("<span class=td_m>");
        index2 = html.indexOf("</span>", index1);
        // The span's own opening tag is included here and removed later by the tag-stripping step.
        String introduction = html.substring(index1, index2);
        // Closing paragraphs, table rows and br tags become line breaks before the general tag
        // strip runs. Swapping the order would lose those breaks.
        introduction = introduction.replaceAll("</p>", "\r\n");
        introduction = introduction.replaceAll("</ *tr>", "\r\n");
        introduction = introduction.replaceAll("<br */>", "\r\n");
        // Removes numeric character references that have exactly four digits.
        introduction = introduction.replaceAll("&#[0-9]{4}?;", "");
        introduction = introduction.replaceAll("<.*?>", "");
        introduction = introduction.replaceAll(" {2,}", " ");
        introduction = introduction.replaceAll("　", "");
        // This is a single pass over non-overlapping matches, so three consecutive breaks become
        // two, not one.
        introduction = introduction.replaceAll("\r\n\r\n", "\r\n");
        introduction = introduction.replaceAll("&nbsp;", "");
        introduction = introduction.replaceAll("&quot;", "\"");
        introduction = introduction.replaceAll("&gt;", ".");
        chapter.setContent(introduction);
        novel.getChapters().add(chapter);
        novel.setType("其它");
    }

    private void saveNovel(Novel novel) {
        System.out.println("-----------------------------");
        System.out.println(novel);
        System.out.println("-----------------------------");
        sqlDao.updateBySQLText(ADD_NOVEL, new Object[]{novelid, novel.getTitle()
                , novel.getAuthor(), novel.getIntroduction(), novel.getType()});
        // The page rank is not reset for each chapter, so a novel's pages are numbered from 1
        // upward across all of its chapters.
        int rank = 1;
        for (int i = 0; i < novel.getChapters().size(); i++) {
            NovelChapter chapter = novel.getChapters().get(i);
            sqlDao.updateBySQLText(ADD_NOVELCHAPTER, new Object[]{novelchapterid, novelid, chapter.getName(), (i + 1)});
            // Each chapter's text starts with its name and a line break, so it is never empty and
            // always yields at least one page.
            String content = chapter.getName() + "\r\n" + chapter.getContent();
            String page = null;
            // The text is split into PAGE_SIZE-character pages: 950 characters give pages of 400,
            // 400 and 150 characters.
            while (content.length() > 0) {
                if (content.length() >= PAGE_SIZE) {
                    page = content.substring(0, PAGE_SIZE);
                    content = content.substring(PAGE_SIZE);
                } else {
                    page = content;
                    content = "";
                }
                sqlDao.updateBySQLText(ADD_NOVELPAGE,
                        new Object[]{(novelpageid++), novelid, novelchapterid, page, (rank++)});
            }
            novelchapterid++;
        }
        novelid++;
    }

    private List<String> getPages(String name) {
        List<String> pages = new ArrayList<String>();
        if (name.equals("red")) {
            pages.add("");
        } else if (name.equals("sanguo")) {
            pages.add("三国演义");
            pages.add("罗贯中");
            pages.add("《三国演义》描写了从东汉灵帝中平元年(公元184)黄巾起义开始，直至晋武帝太康元年(公元280)吴亡、西晋统一为止，其间近百年的历史故事。它展现了东汉末年黄巾起义的发生发展与被镇压的过程，集中地描绘了魏、蜀、吴三国的历史，但在作品的整个形象体系中，刘备和曹操，包括他们所代表的集团，明显占有中心的地位。二者的矛盾、对立和冲突，组成了全书结构的主线，相比之下，孙吴方面则处于陪衬的地位。而在，刘蜀与曹魏两大封建集团的斗争中，全书表现出作者明显的“拥刘反曹”的思想倾向。");
            // Builds 119 paths for i from 1 to 119. Values 1 to 3 use "i.htm" and 4 and 5 use
            // "00i.htm". From 6 on, the number is padded to three digits after "sg", so 6 gives
            // "sg006.htm" and 119 gives "sg119.htm".
            for (int i = 1; i < 120; i++) {
                if (i <= 3) {
                    pages.add(PREFIXURL + name + "/" + i + ".htm");
                } else if (i <= 5) {
                    pages.add(PREFIXURL + name + "/00" + i + ".htm");
                } else {
                    String temp = "000" + String.valueOf(i);
                    temp = temp.substring(temp.length() - 3);
                    pages.add(PREFIXURL + name + "/sg" + temp + ".htm");
                }
            }
        } else if (name.equals("sfz")) {

        } else if (name.equals("xyj")) {

        } else if (name.equals("yijing")) {

        } else if (name.equals("sunzi")) {

        } else if (name.equals("guigu")) {

        } else if (name.equals("xiao")) {

        } else if (name.equals("shu")) {

        } else if (name.equals("pzxyl")) {

        } else if (name.equals("tian")) {

        } else if (name.equals("hmlt")) {

        } else if (name.equals("antusheng")) {

        } else if (name.equals("1001")) {

        } else if (name.equals("jfsj")) {

        } else if (name.equals("cheese")) {

        }
        return pages;
    }
}

/*
 * Downloads four classical novels chapter by chapter over HTTP and writes them into the T_NOVEL,
 * T_NOVELCHAPTER and T_NOVELPAGE tables. storeNovels takes each code in BOOKS and gets its title,
 * author, introduction and chapter URLs from getPages. It fetches each URL as GBK text and hands
 * the HTML to parseNovelPage, which appends one chapter to the novel. saveNovel then inserts the
 * novel, its chapters and their text split into fixed-size pages. Row ids come from three static
 * counters that are seeded from the tables' current maximums when the class loads and are advanced
 * in memory afterwards.
 */
package net.sf.meltalor.service.read.download.novel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.meltalor.service.read.impl.process.Novel;
import net.sf.meltalor.service.read.impl.process.NovelChapter;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.StringHtml;
import net.sf.meltalor.util.db.TiSqlDao;

import org.apache.log4j.Logger;

/**
 * 古典名著
 */
public class DownloadNovel4 {
    protected static Logger logger = Logger.getLogger(DownloadNovel4.class);
    /**
     * Each count query returns the table's largest id plus one, or 1 for an empty table, in column
     * COUNTNUM; the static initializer seeds the id counters from them.
     */
    private static final String QRY_NOVEL_COUNT = "SELECT NVL(MAX(NOVELID),0)+1 COUNTNUM FROM T_NOVEL";
    private static final String QRY_NOVELCHAPTER_COUNT = "SELECT NVL(MAX(NOVELCHAPTERID),0)+1 COUNTNUM FROM T_NOVELCHAPTER";
    private static final String QRY_NOVELPAGE_COUNT = "SELECT NVL(MAX(NOVELPAGEID),0)+1 COUNTNUM FROM T_NOVELPAGE";
    private static final String QRY_NOVEL = "SELECT * FROM T_NOVEL WHERE TITLE=? AND AUTHOR=?";
    private static final String ADD_NOVEL = "INSERT INTO T_NOVEL(NOVELID,TITLE,AUTHOR,INTRODUCTION,NOVELTYPE)VALUES(?,?,?,?,?)";
    private static final String ADD_NOVELCHAPTER = "INSERT INTO T_NOVELCHAPTER(NOVELCHAPTERID,NOVELID,NAME,RANK)VALUES(?,?,?,?)";
    private static final String ADD_NOVELPAGE = "INSERT INTO T_NOVELPAGE(NOVELPAGEID,NOVELID,NOVELCHAPTERID,CONTENT,RANK)VALUES(?,?,?,?,?)";

    private static final String PREFIXURL = "http://www.artsdome.com/";
    private static final String[] BOOKS= {"hlm","sgyy","xyj","shz"};

    /**
     * Looked up when the class loads, so SpringInstance must be launched first; the Integ entry
     * points call launch before constructing this class.
     */
    private static TiSqlDao sqlDao = (TiSqlDao)SpringInstance.getBean("sqlDao");

    /**
     * Number of characters stored in each T_NOVELPAGE row; the last page of a chapter may be
     * shorter.
     */
    private static final int PAGE_SIZE = 400;                      //每页的字符数
    /**
     * Next ids to insert; the static initializer overwrites these starting values, and saveNovel
     * increments them as rows are written.
     */
    private static int novelid = 12416;
    private static int novelchapterid = 473173;
    private static int novelpageid = 4463481;
    static {
        // Each count query yields one row, so get(0) holds the seed id; this runs once per class
        // load.
        List<Map> list=sqlDao.qryBySQLText(QRY_NOVEL_COUNT, null);
        novelid = Integer.parseInt(list.get(0).get("COUNTNUM").toString());
        list=sqlDao.qryBySQLText(QRY_NOVELCHAPTER_COUNT, null);
        novelchapterid = Integer.parseInt(list.get(0).get("COUNTNUM").toString());
        list=sqlDao.qryBySQLText(QRY_NOVELPAGE_COUNT, null);
        novelpageid = Integer.parseInt(list.get(0).get("COUNTNUM").toString());
    }

    /**
     * 获取小说的内容
     */
    public void storeNovels() {
        List<String> pages = null;
        for (int i = 0; i < BOOKS.length; i++) {
            // Indexes 0, 1 and 2 hold title, author and introduction; every later entry is a
            // chapter URL.
            pages = this.getPages(BOOKS[i]);
            Novel novel = new Novel();
            novel.setTitle(pages.get(0));
            novel.setAuthor(pages.get(1));
            novel.setIntroduction(pages.get(2));
            novel.setType("其它");
            List<NovelChapter> chapters = new ArrayList<NovelChapter>();
            novel.setChapters(chapters);
            InputStream is = null;
            HttpURLConnection connection = null;
            // Chapters are appended in URL order, which saveNovel later uses as the chapter rank.
            for (int j = 3; j < pages.size(); j++) {
                String page = pages.get(j);
                try {
                    URL myURL = new URL(page);
                    connection = (HttpURLConnection)myURL.openConnection();
                    is = connection.getInputStream();
                    // readLine drops line breaks, so the whole page is joined into one line before
                    // parsing.
                    BufferedReader in = new BufferedReader(new InputStreamReader(is, "GBK"));
                    StringBuffer html = new StringBuffer("");
                    String temp = null;
                    try {
                        while((temp = in.readLine()) != null) {
                            html.append(temp);
                        }
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                    in.close();
                    logger.info(page);
                    this.parseNovelPage(novel, html.toString());
                } catch (Exception ex) {
                    logger.info(page);
                    logger.error(ex.getMessage(), ex);
                    // A failed fetch or parse ends this book's loop; the chapters already
                    // collected are still saved below.
                    break;
                }
            }

            //将获得的小说章节集合保存数据库
            this.saveNovel(novel);
        }
    }

    private void parseNovelPage(Novel novel, String html) {
        NovelChapter chapter = new NovelChapter();
        // Lowercasing makes the attribute searches case-insensitive, and also lowercases any Latin
        // letters in the stored title and text.
        html = html.toLowerCase();
        int index1 = html.indexOf("color=\"#006699\"");
        // The title is the text between the '>' that closes the first font tag coloured #006699
        // and the next closing font tag.
        index1 = html.indexOf(">",index1);
        int index2 = html.indexOf("</font",index1);
        String title = html.substring(index1+1, index2);
        title = StringHtml.parseHtmlForFy(title);
        chapter.setName(title);
        // The body search starts at the end of the title, so the #000000 font tag must come after
        // it.
        index1 = html.indexOf("color=\"#000000\"",index2);
        index1 = html.indexOf(">",index1);
        index2 = html.indexOf("</font",index1);
        String source = html.substring(index1+1, index2);
        source = StringHtml.parseHtmlForFy(source);
        chapter.setContent(source);
        novel.getChapters().add(chapter);
    }

    /**
     * Inserts one novel row, one chapter row per chapter with rank i+1, and that chapter's name
     * plus text as page rows, using and advancing the static counters.
     */
    private void saveNovel(Novel novel) {
        System.out.println("-----------------------------");
        System.out.println(novel);
        System.out.println("-----------------------------");
        sqlDao.updateBySQLText(ADD_NOVEL, new Object[] {novelid, novel.getTitle(), novel.getAuthor(),
                novel.getIntroduction(), novel.getType() });
        // Page rank runs across the whole novel rather than restarting per chapter: if chapter 1's
        // name, line break and text total 950 characters, it fills ranks 1 to 3 (400, 400 and 150
        // characters) and chapter 2 starts at 4.
        int rank = 1;
        for (int i = 0; i < novel.getChapters().size(); i++) {
            NovelChapter ch = novel.getChapters().get(i);
            sqlDao.updateBySQLText(ADD_NOVELCHAPTER, new Object[]{novelchapterid, novelid, ch.getName(),
                    i+1});
            String page = null;
            // The chapter name is put at the top of its first page, so it is part of the stored
            // page text.
            String buf = ch.getName()+"\r\n"+ch.getContent();
            while (buf.length() > 0) {
                if (buf.length() >= PAGE_SIZE) {
                    page = buf.substring(0, PAGE_SIZE);
                    buf = buf.substring(PAGE_SIZE);
                } else {
                    page = buf;
                    buf = "";
                }
                sqlDao.updateBySQLText(ADD_NOVELPAGE, new Object[] {novelpageid++, novelid, novelchapterid,
                        page, rank++});
            }
            // Advanced only after all its pages are written, since each page row refers to the
            // current chapter id.
            novelchapterid++;
        }
        novelid++;
    }

    /**
     * Returns title, author and introduction followed by one URL per chapter; a name without a
     * branch yields an empty list, but storeNovels only passes BOOKS entries, each of which has a
     * branch.
     */
    private List<String> getPages(String name) {
        List<String> pages = new ArrayList<String>();
        String temp = null;
        if (name.equals("hlm")) {
            pages.add("红楼梦");
            pages.add("曹雪芹  高鹗");
            pages.add("《红楼梦》又名：《石头记》, 长篇小说。一百二十回。前八十回为清曹雪芹作，后四十回多人为由高鹗续成。说中以贾、史、王、薛四大家族为背景，以贾宝玉、林黛玉爱情悲剧为主要线索，着重描写贾家荣、宁二府由盛到衰的过程。全面地描写封建社会末世的人性世态，种种不调和的矛盾...");
            for (int i = 1; i <= 120; i++) {
                // Zero-pads the chapter number to three digits: 7 gives "0007" then "007", and 120
                // gives "000120" then "120".
                temp = "000"+String.valueOf(i);
                temp = temp.substring(temp.length()-3);
                pages.add(PREFIXURL+name+"/"+temp+".htm");
            }
            return pages;
        }
        if (name.equals("sgyy")) {
            pages.add("三国演义");
            pages.add("罗贯中");
            pages.add("《三国演义》描写了从东汉灵帝中平元年(公元184)黄巾起义开始，直至晋武帝太康元年(公元280)吴亡、西晋统一为止，其间近百年的历史故事。它展现了东汉末年黄巾起义的发生发展与被镇压的过程，集中地描绘了魏、蜀、吴三国的历史，但在作品的整个形象体系中，刘备和曹操，包括他们所代表的集团，明显占有中心的地位。二者的矛盾、对立和冲突，组成了全书结构的主线，相比之下，孙吴方面则处于陪衬的地位。而在，刘蜀与曹魏两大封建集团的斗争中，全书表现出作者明显的“拥刘反曹”的思想倾向。");
            for (int i = 1; i <= 120; i++) {
                temp = "000"+String.valueOf(i);
                temp = temp.substring(temp.length()-3);
                pages.add(PREFIXURL+name+"/"+temp+".htm");
            }
            return pages;
        }
        if (name.equals("xyj")) {
            pages.add("西游记");
            pages.add("吴承恩");
            pages.add("《西游记》主要描写的是孙悟空保唐僧西天取经，历经九九八十一难的故事。唐僧取经是历史上一件真实的事。大约距今一千三百多年前，即唐太宗贞观元年（627），年仅25岁的青年和尚玄奘离开京城长安，只身到天竺（印度）游学。他从长安出发后，途经中亚、阿富汗、巴基斯坦，历尽艰难险阻，最后到达了印度。他在那里学习了两年多，并在一次大型佛教经学辩论会任主讲，受到了赞誉。贞观十九年（645）玄奘回到了长安，带回佛经657部。他这次西天取经，前后十九年，行程几万里，是一次传奇式的万里长征，轰动一时。");
            for (int i = 1; i <= 100; i++) {
                temp = "000"+String.valueOf(i);
                temp = temp.substring(temp.length()-3);
                pages.add(PREFIXURL+name+"/"+temp+".htm");
            }
            return pages;
        }
        if (name.equals("shz")) {
            pages.add("水浒传");
            pages.add("施耐庵");
            pages.add("《水浒传》在艺术上取得了杰出的成就。人物形象的塑造能写出复杂的性格内容，人物性格的形成有环境的依据，同时随生活环境的变化而发展。人物形象带有理想色彩，同时又深深地扎根于生活的土壤之中。《水浒传》不单以情节的生动紧张取胜，还有较丰富真实的细节描写。小说在民间口语的基础上创造出一种通俗、简练、生动、富于表现力的文学语言。与内容相适应，前70回连环套式的艺术结构也独具特色。");
            for (int i = 1; i <= 120; i++) {
                temp = "000"+String.valueOf(i);
                temp = temp.substring(temp.length()-3);
                pages.add(PREFIXURL+name+"/"+temp+".htm");
            }
            return pages;
        }
        return pages;
    }
}

/*
 * Crawls two listing series of a joke site and inserts each joke into the database. qryJokePage
 * builds a fixed list of listing URLs, and qryJokeLink downloads each listing and turns its
 * popjoke script calls into joke-page URLs. storeJoke then downloads and parses each joke page and
 * stores the ones that pass the content check. Pages are read as GBK text and fields are cut out
 * with indexOf and substring on fixed HTML markers; an exception on one page is logged and that
 * page is skipped.
 */
package net.sf.meltalor.service.read.download.joke;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import net.sf.meltalor.service.read.impl.process.Joke;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;

import org.apache.log4j.Logger;

public class DownloadJoke2 {
    protected static Logger logger = org.apache.log4j.Logger
            .getLogger(DownloadJoke2.class);

    /**
     * Listing URLs end with the page number; qryJokePage appends the numbers from 1 up to the
     * matching count.
     */
    private static final String PREFIXURL1 = "http://kuzhan.net/joke/jokes.asp?typeid=0&page=";

    private static final String PREFIXURL2 = "http://kuzhan.net/joke/wyjokes.asp?typeid=0&page=";

    /**
     * Joke-page URLs take their id from a popjoke call; parseJokeLink picks which of the two
     * prefixes to use.
     */
    private static final String JOKEURL1 = "http://kuzhan.net/joke/gojokes.asp?id=";

    private static final String JOKEURL2 = "http://kuzhan.net/joke/gowyjokes.asp?id=";

    /**
     * Number of listing pages fetched for each series: 43 plus 51 gives 94 listing URLs.
     */
    private static final int URL1COUNT = 43;

    private static final int URL2COUNT = 51;

    private static TiSqlDao sqlDao = (TiSqlDao) SpringInstance
            .getBean("sqlDao");

    /**
     * 结果保存到数据库
     */
    public void storeJoke() {
        // 1.获取到所有的笑话的分页页面
        List<String> pages = this.qryJokePage();
        // 2.获取到每个笑话的链接
        List<String> jokeLinks = this.qryJokeLink(pages);
        // 3.获取到每个笑话的信息
        this.storeJoke(jokeLinks);
    }

    /**
     * Downloads and parses each joke page and inserts it at once with ADD_JOKE (title, type,
     * content) when the content is non-empty and at most 1500 characters. A failing page is logged
     * and skipped.
     */
    private void storeJoke(List<String> jokeLinks) {
        for (String page : jokeLinks) {
            try {
                URL url = new URL(page);
                URLConnection connection = url.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), "GBK"));
                StringBuffer html = new StringBuffer("");
                try {
                    String line = "";
                    while ((line = in.readLine()) != null) {
                        html.append(line);
                    }
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
                in.close();
                Joke joke = this.parseJoke(html.toString());
                if (joke.getContent() != null && !"".equals(joke.getContent())
                        && joke.getContent().length() <= 1500) {
                    sqlDao.updateBySQLName("ADD_JOKE", new Object[] {
                            joke.getTitle(), joke.getType(),
                            joke.getContent() });
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Cuts out the category, title and content in turn. After each field the html is shortened
     * past it, so later searches only see what follows.
     */
    private Joke parseJoke(String html) {
        // 标记开始
        String mark = "<img border=\"0\" src=\"images/nav.gif\">";
        Joke joke = new Joke();
        // 标记开始---获取到类别
        int index1 = html.indexOf(mark);
        // The category follows the second navigation image; its text runs from that tag's closing
        // bracket to the next tag.
        index1 = html.indexOf(mark, index1 + 1);
        index1 = html.indexOf(">", index1 + 1);
        int index2 = html.indexOf("<", index1 + 1);
        joke.setType(html.substring(index1 + 1, index2).trim());
        html = html.substring(index2 + 1);
        // 获取到标题
        index1 = html.indexOf("<font color=\"#000066\">");
        // The title is the text of the first dark-blue font tag after the category.
        index1 = html.indexOf(">", index1 + 1);
        index2 = html.indexOf("<", index1 + 1);
        String title = html.substring(index1 + 1, index2).trim();
        title = title.replaceAll("&nbsp;", "");
        joke.setTitle(title);

        // 获取到笑话内容
        html = html.substring(index2 + 1);
        // Content is the body of the first paragraph whose style starts with line-height. br tags
        // then become CRLF, doubled CRLFs collapse once per pass, and the space and quote entities
        // are replaced.
        index1 = html.indexOf("<p style=\"line-height:");
        index1 = html.indexOf(">", index1 + 1);
        index2 = html.indexOf("</p>", index1 + 1);
        String content = html.substring(index1 + 1, index2).trim();

        // 格式优化
        content = content.replaceAll("<br>", "\r\n");
        content = content.replaceAll("\r\n\r\n", "\r\n");
        content = content.replaceAll("&nbsp;", "");
        content = content.replaceAll("&quot;", "\"");
        joke.setContent(content.trim());
        return joke;
    }

    /**
     * 首页分类信息 http://kuzhan.net/joke/jokes.asp?typeid=0&page=1
     * http://kuzhan.net/joke/wyjokes.asp?typeid=0&page=1
     *
     * @return
     */
    private List<String> qryJokePage() {
        // Builds the listing URLs without any network access: all pages of the first series, then
        // all pages of the second.
        List<String> jokePages = new ArrayList<String>();
        for (int i = 1; i <= URL1COUNT; i++) {
            jokePages.add(PREFIXURL1 + i);
        }
        for (int i = 1; i <= URL2COUNT; i++) {
            jokePages.add(PREFIXURL2 + i);
        }
        return jokePages;
    }

    /**
     * 解析每个笑话的链接
     *
     * @param pages
     * @return
     */
    private List<String> qryJokeLink(List<String> pages) {
        List<String> jokeLinks = new ArrayList<String>();
        for (String page : pages) {
            try {
                URL url = new URL(page);
                URLConnection connection = url.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), "GBK"));
                StringBuffer html = new StringBuffer("");
                try {
                    String line = "";
                    while ((line = in.readLine()) != null) {
                        html.append(line);
                    }
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
                in.close();
                jokeLinks.addAll(this.parseJokeLink(html.toString()));
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }

        return jokeLinks;

    }

    private List<String> parseJokeLink(String html) {
        List<String> jokeLinks = new ArrayList<String>();
        // 定位搜索开始的位置 function popjoke
        int index1;
        int index2;
        index1 = html.indexOf("function popjoke");
        index1 = html.indexOf("\"", index1 + 1);
        index2 = html.indexOf("\"", index1 + 1);
        String url1 = JOKEURL1;
        // The popjoke function holds a quoted string; if it contains wy, the links use JOKEURL2,
        // otherwise JOKEURL1. The substring includes the opening quote, which does not affect the
        // check.
        String url2 = html.substring(index1, index2);
        if (url2.indexOf("wy") != -1) {
            url1 = JOKEURL2;
        }
        html = html.substring(index2 + 1);
        // Each javascript:popjoke(...) call contributes its argument as the id; for example,
        // popjoke(123) becomes JOKEURL1 plus 123.
        while ((index1 = html.indexOf("javascript:popjoke")) != -1) {
            index1 = html.indexOf("(", index1);
            // 定位 ")" 标签
            index2 = html.indexOf(")", index1 + 1);
            jokeLinks.add(url1
                    + html.substring(index1 + 1, index2));
            // Keeps the text from the closing bracket onward so the next pass finds the following
            // call.
            html = html.substring(index2);
        }
        return jokeLinks;
    }
}

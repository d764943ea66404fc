/*
 * Crawls a joke site's paged listing and returns or stores the jokes. qryJokePage builds fifty
 * listing URLs, and qryJokeLink downloads each one and collects the links in its list block.
 * qryJoke or storeJoke then downloads each joke page, where parseJoke cuts out the title and
 * strips the HTML from the content. Pages are read as GBK text with lines joined without
 * separators, and a failing page is logged and skipped.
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

public class DownloadJoke4 {
    protected static Logger logger = org.apache.log4j.Logger
            .getLogger(DownloadJoke4.class);

    private static final String PREFIXURL = "http://happy.tom.com";

    /**
     * Looked up from Spring when the class is initialized, so the context must exist by then.
     */
    private static TiSqlDao sqlDao = (TiSqlDao) SpringInstance
            .getBean("sqlDao");

    /**
     * Runs the three stages and returns the parsed jokes, without the content check that storeJoke
     * applies.
     */
    public List<Joke> qryJoke() {
        // 1.获取到所有的笑话的分页页面
        List<String> pages = this.qryJokePage();
        // 2.获取到每个笑话的链接
        List<String> jokeLinks = this.qryJokeLink(pages);
        // 3.获取到每个笑话的信息
        List<Joke> jokes = this.qryJoke(jokeLinks);
        return jokes;
    }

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
     * 获取到每个笑话的内容
     *
     * @param jokeLinks
     * @return
     */
    private List<Joke> qryJoke(List<String> jokeLinks) {
        // Holds one Joke for each joke page that downloaded and parsed, in link order; failures
        // are logged and omitted.
        List<Joke> jokes = new ArrayList<Joke>();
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
                jokes.add(joke);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
        return jokes;
    }

    /**
     * 获取到每个笑话的内容并保存到数据库
     *
     * @param jokeLinks
     */
    private void storeJoke(List<String> jokeLinks) {
        // Inserts each joke as soon as it is parsed, if its content is non-empty and at most 1500
        // characters. On failure the page URL is logged before the error so the failing page can
        // be found.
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
                logger.info(page);
                logger.error(ex.getMessage(), ex);
            }
        }
    }

    private Joke parseJoke(String html) {
        Joke joke = new Joke();

        // 获取到标题
        int index1 = html.indexOf("<!---文章标题 b--->");
        int index2;
        // Handles two title layouts: a marked block whose h2 holds the title, or a title comment
        // whose text runs from the next closing bracket to the next comment start.
        if (index1 != -1) {
            index1 = html.indexOf("<h2>", index1 + 1);
            index2 = html.indexOf("</h2>", index1);
            joke.setTitle(html.substring(index1 + 4, index2).trim());
        } else {
            index1 = html.indexOf("<!---title--->");
            index1 = html.indexOf(">", index1);
            index2 = html.indexOf("<!", index1);
            joke.setTitle(html.substring(index1 + 1, index2).trim());
        }

        // 获取到笑话内容
        index1 = html.indexOf("<P style=\"TEXT-INDENT: 2em\">", index1);
        index2 = html.indexOf("<TABLE", index1 + 1);
        String content = html.substring(index1, index2);

        // 格式优化
        content = content.replaceAll("<br>", "\r\n");
        content = content.replaceAll("</P>", "\r\n");
        content = content.replaceAll("</ *tr>", "\r\n");
        content = content.replaceAll("<br */>", "\r\n");
        // The non-greedy match deletes each tag separately; a greedy pattern would delete
        // everything from the first tag to the last.
        content = content.replaceAll("<.*?>", "");
        // Runs of two or more spaces then shrink to one; for example, 'a    b' becomes 'a b'.
        content = content.replaceAll(" {2,}", " ");
        content = content.replaceAll("\r\n\r\n", "\r\n");
        content = content.replaceAll("&nbsp;", "");
        content = content.replaceAll("&quot;", "\"");
        joke.setContent(content.trim());
        return joke;
    }

    /**
     * http://happy.tom.com/book/index.html
     * http://happy.tom.com/book/index_02.html
     *
     * @return
     */
    private List<String> qryJokePage() {
        // The first page is index.html. Pages 2 to 50 replace index with index_ and a two-digit
        // number, so 5 gives index_05.html and 12 gives index_12.html, fifty URLs in total.
        List<String> jokePages = new ArrayList<String>();
        String url = "http://happy.tom.com/book/index.html";
        jokePages.add(url);
        for (int i = 2; i <= 50; i++) {
            if (i < 10) {
                jokePages.add(url.replaceAll("index", "index_0" + i));
            } else {
                jokePages.add(url.replaceAll("index", "index_" + i));
            }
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
        // Collects joke links from all listing pages into one list, logging each page URL as it is
        // processed.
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
                logger.info(page);
                jokeLinks.addAll(this.parseJokeLink(html.toString()));
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }

        return jokeLinks;

    }

    private List<String> parseJokeLink(String html) {
        List<String> jokeLinks = new ArrayList<String>();
        // 定位搜索开始的位置 <div class="const">
        int index1;
        int index2;
        // Restricts parsing to the const div up to its first closing div, so links outside it are
        // ignored.
        index1 = html.indexOf("<div class=\"const\">");
        index2 = html.indexOf("</div>", index1);
        html = html.substring(index1, index2);
        // Each li item contributes the first href after it, prefixed with the site root; searching
        // from index1 + 7 skips past the opening quote.
        while ((index1 = html.indexOf("<li>")) != -1) {
            index1 = html.indexOf("href=\"", index1);
            // 定位链接结束的引号
            index2 = html.indexOf("\"", index1 + 7);
            jokeLinks.add(PREFIXURL
                    + html.substring(index1 + 6, index2));
            // Keeps the text from the closing quote onward so the next pass finds the following
            // item.
            html = html.substring(index2);
        }
        return jokeLinks;
    }
}

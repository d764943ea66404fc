/*
 * Crawls a joke site in four stages and either returns the jokes or inserts them into the
 * database. The home page yields category URLs. Each category page yields its numbered listing
 * pages, each listing page yields joke-page URLs, and each joke page is parsed into a Joke with
 * type, title and content. Every stage downloads pages as GBK text and cuts fields out with
 * indexOf and substring on fixed HTML markers. A page whose download fails is logged and skipped,
 * so each stage passes on whatever the other pages produced. The two public methods differ only in
 * the last stage.
 */
package net.sf.meltalor.service.read.download.joke;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import net.sf.meltalor.service.read.impl.process.Joke;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;

import org.apache.log4j.Logger;

public class DownloadJoke1 {

    protected static Logger logger = org.apache.log4j.Logger
            .getLogger(DownloadJoke1.class);

    private static final String PREFIXURL = "http://xiaohua.zol.com.cn";

    /**
     * Looked up from the Spring context once, when the class is initialized, so the context must
     * be ready before this class is first used; every instance shares it.
     */
    private static TiSqlDao sqlDao = (TiSqlDao) SpringInstance
            .getBean("sqlDao");

    /**
     * Runs the four stages in order, each consuming the previous list. Nothing is stored, and
     * jokes are returned without the emptiness or length check that storeJoke applies.
     */
    public List<Joke> qryJoke() {
        // 1.获取到所有的笑话类型
        List<String> base = this.qryJokeType();
        // 2.获取到所有的笑话的分页页面
        List<String> pages = this.qryJokePage(base);
        // 3.获取到每个笑话的链接
        List<String> jokeLinks = this.qryJokeLink(pages);
        // 4.获取到每个笑话的信息
        List<Joke> jokes = this.qryJoke(jokeLinks);
        return jokes;
    }

    /**
     * 结果保存到数据库
     */
    public void storeJoke() {
        // 1.获取到所有的笑话类型
        List<String> base = this.qryJokeType();
        // 2.获取到所有的笑话的分页页面
        List<String> pages = this.qryJokePage(base);
        // 3.获取到每个笑话的链接
        List<String> jokeLinks = this.qryJokeLink(pages);
        // 4.获取到每个笑话的信息
        this.storeJoke(jokeLinks);
    }

    /**
     * 获取到每个笑话的内容
     *
     * @param jokeLinks
     * @return
     */
    private List<Joke> qryJoke(List<String> jokeLinks) {
        // Downloads and parses each joke page. The result holds one Joke for each page that
        // parsed, in link order, so it can be shorter than jokeLinks.
        List<Joke> jokes = new ArrayList<Joke>();
        for (String page : jokeLinks) {
            try {
                URL url = new URL(page);
                URLConnection connection = url.openConnection();
                // Pages are decoded as GBK; a different encoding would garble the Chinese markers
                // and make the indexOf searches fail.
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), "GBK"));
                StringBuffer html = new StringBuffer("");
                try {
                    String line = "";
                    // readLine drops line terminators, so the whole page becomes one line. Markers
                    // split across source lines still match, and the parsers never see the
                    // source's newlines.
                    while ((line = in.readLine()) != null) {
                        html.append(line);
                    }
                } catch (Exception ex) {
                    // A failure mid-read is only logged; parsing still runs on the partial text
                    // read so far.
                    logger.error(ex.getMessage(), ex);
                }
                in.close();
                // If a marker is missing, indexOf returns -1 and substring throws. The outer catch
                // logs it and the page is dropped.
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
        // Uses the same download and parse as qryJoke, but inserts each accepted joke immediately,
        // so a failure later in the list leaves earlier rows in place.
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
                // Only non-empty content of at most 1500 characters is stored; longer or empty
                // jokes are dropped without a log entry.
                if (joke.getContent() != null && !"".equals(joke.getContent())
                        && joke.getContent().length() <= 1500) {
                    // The named statement ADD_JOKE takes its arguments in the order title, type,
                    // content.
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
     * Extracts type, title and content in page order. Each search starts just after the previous
     * field's end index, so the fields must appear in that order in the page.
     */
    private Joke parseJoke(String html) {
        // 标记内容开始
        String mark = "<div class=\"lastC\" style=\"word-wrap:break-word;word-break:break-all\">";
        String href = "<a href=";
        Joke joke = new Joke();
        // 标记开始
        int index1 = html.indexOf("<div class=\"location\">");
        // 获取到类别
        index1 = html.indexOf(href, index1 + 1);
        // The category name is the text of the second link after the location div: skip two anchor
        // starts, then that tag's closing bracket.
        index1 = html.indexOf(href, index1 + 1);
        index1 = html.indexOf(">", index1 + 1);
        int index2 = html.indexOf("</a", index1 + 1);
        joke.setType(html.substring(index1 + 1, index2));

        // 获取到标题
        index1 = html.indexOf("<h1>", index2 + 1);
        index2 = html.indexOf("</h1>", index1 + 1);
        // Skips the four characters of the opening h1 tag; non-breaking-space entities are then
        // removed from the title.
        String title = html.substring(index1 + 4, index2);
        title = title.replaceAll("&nbsp;", "");
        joke.setTitle(title);

        // 获取到笑话内容
        index1 = html.indexOf(mark, index2 + 1);
        index2 = html.indexOf("</div>", index1 + 1);
        // Content runs from just after the content div marker to the next closing div tag,
        // trimmed.
        String content = html.substring(index1 + mark.length(), index2).trim();
        // 格式优化
        content = content.replaceAll("<br>", "\r\n");
        // Collapses paired line breaks once per pass. For example, a<br><br>b becomes a CRLF CRLF
        // b and then a CRLF b, but three breaks in a row still leave two.
        content = content.replaceAll("\r\n\r\n", "\r\n");
        content = content.replaceAll("&nbsp;", "");
        content = content.replaceAll("&quot;", "\"");
        joke.setContent(content.trim());
        return joke;
    }

    /**
     * 首页分类信息 http://xiaohua.zol.com.cn/
     */
    private List<String> qryJokeType() {
        // Fetches the home page and returns its category URLs. If the download or parse fails, the
        // empty list is returned and every later stage has nothing to do.
        List<String> jokeTypes = new ArrayList<String>();
        String queryUrl = PREFIXURL;
        try {
            URL url = new URL(queryUrl);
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
            jokeTypes = parseJokeTypes(html.toString());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return jokeTypes;
    }

    /**
     * 解析分类url
     *
     * @param html
     * @return
     */
    private List<String> parseJokeTypes(String html) {
        List<String> jokeTypes = new ArrayList<String>();
        // 定位搜索开始的位置 <div class="hrList">
        int index1 = html.indexOf("<div class=\"hrList\">");
        // Limits the search to the text from the category list div to the next section-header div,
        // so links elsewhere on the home page are ignored.
        int index2 = html.indexOf("<div class=\"hrT1 lan14b mt6\">", index1 + 1);
        // 对 html 进行缩小范围
        html = html.substring(index1, index2);
        // Each pass takes the text between href=" (six characters) and the next quote-and-bracket
        // as a site-relative path and prefixes the site root; for example, a path /abc/ yields
        // PREFIXURL plus /abc/.
        while ((index1 = html.indexOf("href=\"")) != -1) {
            index2 = html.indexOf("\">", index1);
            jokeTypes.add(PREFIXURL
                    + html.substring(index1 + 6, index2));
            // Drops the consumed text plus the quote, the bracket and one more character, so the
            // next indexOf finds the following link.
            html = html.substring(index2 + 3);
        }
        return jokeTypes;
    }

    /**
     * 获取到一个笑话的分页信息
     *
     * @param types
     * @return
     */
    private List<String> qryJokePage(List<String> types) {
        // Expands each category URL into its listing-page URLs; the results for all categories are
        // concatenated in input order.
        List<String> jokePages = new ArrayList<String>();

        for (String type : types) {
            try {
                URL url = new URL(type);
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
                jokePages.addAll(this.parseJokePage(html.toString(), type));
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
        return jokePages;
    }

    /**
     * 解析页面中共有多少页
     *
     * @param html
     * @return
     */
    private List<String> parseJokePage(String html, String base) {
        // The pager text starts with this div; the page total is the number between the div's end
        // and the following 页 character.
        String div = "<div style=\"padding-left:10px;float:left\">共";
        List<String> pages = new ArrayList<String>();
        int index1 = html.indexOf(div);
        // A category without the pager has a single page, the category URL itself.
        if (index1 == -1) {
            pages.add(base);
            return pages;
        }
        int index2 = html.indexOf("页", index1);
        int p = Integer.parseInt(html.substring(index1 + div.length(), index2));
        for (int i = 1; i <= p; i++) {
            // Page URLs are made by replacing 1.html in the category URL. With p = 3, a URL ending
            // in 1.html gives URLs ending 1.html, 2.html and 3.html.
            pages.add(base.replaceAll("1.html", i + ".html"));
        }
        return pages;
    }

    /**
     * 解析每个笑话的链接
     *
     * @param pages
     * @return
     */
    private List<String> qryJokeLink(List<String> pages) {
        // Collects the joke-page links from every listing page into one flat list, in page order.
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
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }

        return jokeLinks;

    }

    /**
     * 解析每个笑话的链接
     *
     * @param html
     * @return
     */
    private List<String> parseJokeLink(String html) {
        List<String> jokeLinks = new ArrayList<String>();
        // 定位搜索开始的位置 <div class="left_font">
        int index1;
        int index2;
        // Each left_font div introduces one joke, and the first href after it is that joke's link.
        while ((index1 = html.indexOf("<div class=\"left_font\">")) != -1) {
            index1 = html.indexOf("href=\"", index1);
            // 定位链接结束的引号
            index2 = html.indexOf("\"", index1 + 7);
            jokeLinks.add(PREFIXURL
                    + html.substring(index1 + 6, index2));
            // Cuts the text at the closing quote so the next pass finds the following left_font
            // div instead of the same one.
            html = html.substring(index2);
        }
        return jokeLinks;
    }
}

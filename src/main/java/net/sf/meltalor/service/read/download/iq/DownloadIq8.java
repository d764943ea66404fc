/*
 * Scrapes quiz pages from one fixed site and stores each parsed question and answer set through
 * the shared sql DAO. The public storeIq runs three steps in order. First, qryIqPage builds the
 * listing-page URLs from TYPES and COUNTS. Next, qryIqLink downloads each listing and pulls detail
 * links out of it with parseIqLink. Last, the private storeIq downloads each detail page, parses
 * it with parseIq and inserts a row under the named statement ADD_XINLI. All pages are read as
 * GBK, and a failure on one page is logged without stopping the rest.
 */
package net.sf.meltalor.service.read.download.iq;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.sf.meltalor.service.read.impl.process.Iq;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;

import org.apache.log4j.Logger;

public class DownloadIq8
{
    protected static Logger logger = Logger.getLogger(DownloadIq8.class);
    
    private static final String PREFIXURL = "http://hb.goodmood.com.cn";
    
    /**
     * Resolved from the Spring context once, when the class is initialized, and shared by every
     * instance.
     */
    private static TiSqlDao sqlDao = (TiSqlDao)SpringInstance.getBean("sqlDao");
    
    /**
     * Category path segments. TYPES[i] pairs with COUNTS[i], so both arrays must keep the same
     * length and order.
     */
    private static final String[] TYPES = new String[]{"gx", "love", "cy", "sj"};
    
    /**
     * Listing pages per category: 2 means index.htm plus index-2.htm. The four counts give 8
     * listing pages in all.
     */
    private static final int[] COUNTS = new int[]{2, 3, 2, 1};
    
    /**
     * Detail links that storeIq skips. They are matched by exact string equality against the links
     * read from listings, so a link spelled any other way is still fetched.
     */
    private static List<String> excludes = new ArrayList<String>();
    
    static
    {
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/7-4/21286.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/4-2/94431.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/4-2/9442.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/4-2/94332.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/4-2/94245.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/4-2/94217.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/4-2/94145.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/4-2/94115.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/4-2/93816.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/4-2/93645.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/4-2/93313.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/4-13/124920.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/4-5/212738.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/3-29/19580.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/3-29/195553.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/3-29/194724.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/3-29/194135.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/3-29/194030.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/3-29/19390.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/3-29/17858.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/3-29/17650.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/3-29/17330.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/3-29/1504.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/4-7/212314.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/4-7/212530.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/4-7/212129.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/3-31/234921.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/3-31/234746.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/3-31/234651.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/3-31/234456.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/3-31/234345.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/3-31/234257.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/3-31/234149.html");
        excludes.add("http://hb.goodmood.com.cn/ceshi/2004/3-31/234054.html");
    }
    
    /**
     * Every listing page is fetched and every link collected before any detail page is opened. An
     * empty link list simply stores nothing.
     */
    public void storeIq()
    {
        List<String> pages = this.qryIqPage();
        List<String> iqLinks = this.qryIqLink(pages);
        this.storeIq(iqLinks);
    }
    
    /**
     * Downloads and parses each detail page, and inserts one row for each page whose question and
     * answer are both non-empty. Each page has its own try block, so a network, parse or database
     * error is logged together with the link, and the loop moves on.
     */
    private void storeIq(List<String> iqLinks)
    {
        for (String page : iqLinks)
        {
            try
            {
                // Excluded links are skipped before any network request is made.
                if (excludes.contains(page))
                {
                    continue;
                }
                if (page.equals("http://hb.goodmood.com.cn/ceshi/2004/7-4/212310.html"))
                {
                    System.out.println();
                }
                URL url = new URL(page);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                
                // 接收流
                BufferedReader in = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), "GBK"));
                // 大容量的缓冲
                StringBuffer html = new StringBuffer("");
                String line;
                // A read error partway through is logged, not rethrown, so the text read up to
                // that point is still parsed.
                try
                {
                    // readLine strips line terminators and the lines are joined with nothing
                    // between them, so the parser sees the page as a single line.
                    while ((line = in.readLine()) != null)
                    {
                        html.append(line);
                    }
                }
                catch (Exception ex)
                {
                    logger.error(ex.getMessage(), ex);
                }
                in.close();
                
                // A page with none of the three form markers makes parseIq throw, and the outer
                // catch logs it.
                Iq iq = this.parseIq(html.toString());
                // Pages where no answer assignment or no question text was found are skipped
                // without any log entry.
                if (iq.getAnswer() == null || "".equals(iq.getAnswer())
                    || iq.getQuestion() == null || "".equals(iq.getQuestion()))
                {
                    continue;
                }
                logger.info(page);
                logger.info("[" + iq.getType() + "][" + iq.getTitle() + "]" + "\r\n"
                    + iq.getQuestion() + "\r\n[答案]:" + "\r\n" + iq.getAnswer());
                // Arguments are passed as question, answer, type, which is the order the named
                // statement must expect.
                sqlDao.updateBySQLName("ADD_XINLI", new Object[]{iq.getQuestion(),
                    iq.getAnswer(), iq.getType()});
            }
            catch (Exception ex)
            {
                logger.info(page);
                logger.error(ex.getMessage(), ex);
            }
        }
        
    }
    
    /**
     * Lower-cases the whole page first, so every marker below is matched in lower case and the
     * stored title, question and answers are lower-cased too. The title comes from the first h1.
     * The question comes from the first matching form block, cut down to text. The answer is built
     * from each form.answer.value assignment after the title.
     */
    private Iq parseIq(String html)
    {
        Iq iq = new Iq();
        iq.setType("心理测试");
        html = html.toLowerCase();
        
        // 题目名称
        int index1 = html.indexOf("<h1>");
        int index2 = html.indexOf("</h1>", index1);
        // index1 + 4 skips the four characters of <h1>.
        String title = html.substring(index1 + 4, index2).trim();
        iq.setTitle(title);
        // Later searches start at the closing h1 tag, so a form or answer placed before the title
        // is ignored.
        html = html.substring(index2);
        
        // 问题
        index1 = html.indexOf("<form name=see>");
        // Three form openings are tried in this order, and the first one found wins. If none is
        // found, index1 stays -1 and the substring below throws.
        if (index1 == -1)
        {
            index1 = html.indexOf("<form method=post>");
        }
        if (index1 == -1)
        {
            index1 = html.indexOf("<form name=sinoi");
        }
        index2 = html.indexOf("</form>", index1);
        String content = html.substring(index1, index2);
        // The first 25 type=radio attributes are replaced in turn: the first with >A.<, the second
        // with >B.<, and so on up to Y, because the loop stops before Z. The added brackets turn
        // each input tag into two tags that the later stripping removes, leaving only the letter
        // label.
        for (char count = 'A'; count < 'Z'; count++)
        {
            content = content.replaceFirst("type=radio", ">" + String.valueOf(count) + ".<");
        }
        // Removes every lowercase letter from a to y that is followed by a dot, wherever it
        // occurs. This drops the page's own lowercase option labels, while the uppercase labels
        // inserted above remain.
        for (char count = 'a'; count < 'z'; count++)
        {
            content = content.replaceAll(String.valueOf(count) + "\\.", "");
        }
        // Scripts are removed before generic tag stripping so their code does not survive as text.
        // The non-greedy match works across the whole page because it holds no newlines.
        content = content.replaceAll("<script language=javascript>.*?</script>", "");
        // Tags that end a line (this div, br, closing p and closing tr) become CRLF before all
        // remaining tags are stripped.
        content = content.replaceAll("<div id=testv1>", "\r\n");
        content = content.replaceAll("<[bB][rR]>", "\r\n");
        content = content.replaceAll("</[pP]>", "\r\n");
        content = content.replaceAll("</ *[tT][rR]>", "\r\n");
        content = content.replaceAll("<[bB][rR] */>", "\r\n");
        // Removes numeric entities of exactly four digits. The ? only makes {4} reluctant, so
        // entities with other digit counts stay.
        content = content.replaceAll("&#[0-9]{4}?;", "");
        // Strips every remaining tag, including the fragments left around the inserted letter
        // labels.
        content = content.replaceAll("<.*?>", "");
        content = content.replaceAll(" {2,}", " ");
        content = content.replaceAll("　", "");
        // Collapses runs of line breaks into a single CRLF.
        content = content.replaceAll("[\\r\\n]{2,}", "\r\n");
        content = content.replaceAll("&nbsp;", "");
        content = content.replaceAll("&quot;", "\"");
        content = content.replaceAll("&gt;", ".");
        iq.setQuestion(content.trim());
        
        // One line per assignment, labelled from A upward: values x and y give "A:x\r\nB:y\r\n".
        // The answer stays empty when no assignment exists, which makes storeIq skip the page.
        String answer = "";
        char count = 'A';
        while ((index1 = html.indexOf("form.answer.value")) != -1)
        {
            // Whichever quote comes first after the marker is taken as the delimiter, so both
            // single-quoted and double-quoted values are read.
            int quote = html.indexOf("'", index1 + 1);
            int doubleQuote = html.indexOf("\"", index1 + 1);
            if (quote != -1 && (doubleQuote == -1 || quote < doubleQuote))
            {
                index1 = html.indexOf("'", index1 + 1);
                index2 = html.indexOf("'", index1 + 1);
            }
            else
            {
                index1 = html.indexOf("\"", index1 + 1);
                index2 = html.indexOf("\"", index1 + 1);
            }
            String temp = html.substring(index1 + 1, index2).trim();
            answer += (count++) + ":" + temp + "\r\n";
            // Cutting at the closing quote moves past this assignment, so the next search finds
            // the following one and the loop ends.
            html = html.substring(index2);
        }
        
        iq.setAnswer(answer);
        return iq;
    }
    
    /**
     * Builds listing URLs without any network access. Page 1 of a category is index.htm, and page
     * n > 1 is index-n.htm. For love, with a count of 3, this gives index.htm, index-2.htm and
     * index-3.htm.
     */
    private List<String> qryIqPage()
    {
        List<String> iqPages = new ArrayList<String>();
        for (int i = 0; i < TYPES.length; i++)
        {
            for (int j = 0; j < COUNTS[i]; j++)
            {
                if (j == 0)
                {
                    iqPages.add(PREFIXURL + "/ceshi/Class/" + TYPES[i] + "/" + "index.htm");
                }
                else
                {
                    iqPages.add(PREFIXURL + "/ceshi/Class/" + TYPES[i] + "/" + "index-"
                        + (j + 1) + ".htm");
                }
            }
        }
        return iqPages;
    }
    
    /**
     * Concatenates the links parseIqLink finds, in listing order; duplicates across pages are
     * kept. A listing that fails with an IOException is logged and contributes no links.
     */
    private List<String> qryIqLink(List<String> pages)
    {
        List<String> iqLinks = new ArrayList<String>();
        
        for (String page : pages)
        {
            try
            {
                URL url = new URL(page);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                
                // 接收流
                BufferedReader in = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), "GBK"));
                
                // 大容量的缓冲
                StringBuffer html = new StringBuffer("");
                String line;
                try
                {
                    while ((line = in.readLine()) != null)
                    {
                        html.append(line);
                    }
                }
                catch (Exception ex)
                {
                    logger.error(ex.getMessage(), ex);
                }
                in.close();
                logger.info(page);
                // 从列表页中提取测试链接
                iqLinks.addAll(parseIqLink(html.toString()));
            }
            catch (IOException ex)
            {
                logger.error(ex.getMessage(), ex);
            }
        }
        
        return iqLinks;
    }
    
    /**
     * Each middle dot (U+00B7) marks one entry. The first <a href= after it supplies a link that
     * ends at the next space, so ·<a href=x.html target=_blank> yields x.html. The link is taken
     * exactly as written, so it must be unquoted and absolute for storeIq to open it.
     */
    private List<String> parseIqLink(String html)
    {
        List<String> iqLinks = new ArrayList<String>();
        
        // 特征字符串
        String sequence = "\u00b7";
        
        int index1, index2;
        while ((index1 = html.indexOf(sequence)) != -1)
        {
            index1 = html.indexOf("<a href=", index1);
            // + 8 skips the eight characters of <a href=.
            index2 = html.indexOf(" ", index1 + 8);
            if (index1 == -1 || index2 == -1)
            {
                break;
            }
            iqLinks.add(html.substring(index1 + 8, index2));
            // Continuing after the link drops the marker just used, so each marker is consumed
            // once. The loop stops when no marker or no further link remains.
            html = html.substring(index2);
        }
        return iqLinks;
    }
}

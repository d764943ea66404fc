/*
 * Answers a question by scraping two web pages. First it fetches a search-results page for the
 * question. Then it picks the first link to a question page or encyclopedia page and fetches that
 * page. From that page it extracts answer text by trying three markup patterns in turn. The answer
 * is prefixed with the tip and a CRLF and capped at 500 characters. An exception anywhere gives
 * null, but an exception while reading lines is only logged, and the partly read HTML is still
 * parsed.
 */
package net.sf.meltalor.service.tool.impl.process.chat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import net.sf.meltalor.util.StringHtml;

import org.apache.log4j.Logger;

public class AskBaidu
{
    protected static Logger      logger        = Logger.getLogger(AskBaidu.class);

    private static final String  PREFIXURL1    = "http://zhidao.baidu.com/q?ct=17&pn=0&tn=ikaslist&rn=10&word=";
    private static final String  PREFIXURL2    = "http://zhidao.baidu.com";
    private static final int     MAX_LENGTH    = 500;

    public static String ask(String question)
    {
        return ask(question, "");
    }

    public static String ask(String question, String tip)
    {
        try
        {
            logger.info("ASK BAIDU:" + question);
            // The question is URL-encoded as GBK bytes, while the response is decoded with the
            // platform default charset because no charset is given to InputStreamReader.
            URL url = new URL(PREFIXURL1 + URLEncoder.encode(question, "GBK"));
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuffer html = new StringBuffer("");

            try
            {
                String inputLine;
                while ((inputLine = in.readLine()) != null)
                {
                    html.append(inputLine);
                }

            }
            catch (Exception e)
            {
                logger.error(e.getMessage(), e);
            }

            in.close();
            String questionLink = getQuestionLink(html.toString());
            if (questionLink == null)
            {
                return null;
            }
            // A relative link such as "/question/…" gets the host prefix, while an absolute
            // encyclopedia link is used as is.
            if (questionLink.startsWith("http://"))
            {
                url = new URL(questionLink);
            }
            else
            {
                url = new URL(PREFIXURL2 + questionLink);
            }
            connection = (HttpURLConnection)url.openConnection();
            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // The buffer is emptied and reused for the answer page, so the search-page HTML is no
            // longer available.
            html.delete(0, html.length());
            try
            {
                String inputLine;
                while ((inputLine = in.readLine()) != null)
                {
                    html.append(inputLine);
                }

            }
            catch (Exception e)
            {
                logger.error(e.getMessage(), e);
            }
            in.close();

            logger.info("BaiDu answer URL=" + url);
            String answer = parseAnswer(html.toString());
            if (answer == null)
            {
                return null;
            }

            // The tip always comes first, so the default empty tip leaves the answer starting with
            // CRLF.
            answer = tip + "\r\n" + answer;
            // The limit counts the tip and separator too. For example, with an empty tip, a
            // 600-character answer becomes 602 characters, is cut to 500, and with the six dots
            // appended comes to 506.
            if (answer.length() > MAX_LENGTH)
            {
                answer = answer.substring(0, MAX_LENGTH) + "......";
            }
            return answer;

        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    private static String getQuestionLink(String html)
    {
        int index1 = html.indexOf("<div id=\"center\">");
        if (index1 == -1)
        {
            return null;
        }
        while (true)
        {
            index1 = html.indexOf("<a", index1 + 1);
            if (index1 == -1)
            {
                return null;
            }
            index1 = html.indexOf("href=", index1 + 1);
            index1 = html.indexOf("\"", index1 + 1);
            int index2 = html.indexOf("\"", index1 + 1);
            String questionLink = html.substring(index1 + 1, index2);
            if (questionLink.startsWith("/question/") || questionLink.startsWith("http://baike.baidu.com"))
            {
                return questionLink;
            }
        }
    }

    /**
     * Best answer, then candidate answer, then encyclopedia text; the first non-null result wins.
     */
    private static String parseAnswer(String html)
    {
        String answer = parseBestAnswer(html);

        if (answer == null)
        {
            answer = parseCandidateAnswer(html);
        }

        if (answer == null)
        {
            answer = parseBaiKeAnswer(html);
        }

        return answer;
    }

    /**
     * It skips to the third "<div" after the best-answer block and takes text up to the next
     * "</div". The slice starts at that opening tag and is passed through StringHtml.parseHtml
     * before trimming.
     */
    private static String parseBestAnswer(String html)
    {
        int index1 = html.indexOf("<div class=\"ibest\">");
        if (index1 == -1)
        {
            return null;
        }
        index1 = html.indexOf("<div", index1 + 1);
        index1 = html.indexOf("<div", index1 + 1);
        index1 = html.indexOf("<div", index1 + 1);
        int index2 = html.indexOf("</div", index1 + 1);
        String answer = html.substring(index1, index2);
        answer = StringHtml.parseHtml(answer);
        return answer.trim();
    }

    /**
     * It takes text from the first candidate-answer div up to its first "</div", then passes it
     * through StringHtml.parseHtml and trims it.
     */
    private static String parseCandidateAnswer(String html)
    {
        int index1 = html.indexOf("<div class=\"f14 p90 pl10\"");
        if (index1 == -1)
        {
            return null;
        }
        int index2 = html.indexOf("</div", index1 + 1);
        String answer = html.substring(index1, index2);
        answer = StringHtml.parseHtml(answer);
        return answer.trim();
    }

    private static String parseBaiKeAnswer(String html)
    {
        int index1 = html.indexOf("id=\"lemmaContent\"");
        if (index1 == -1)
        {
            return null;
        }
        // The +1 moves past the '>' that closes the tag carrying id="lemmaContent", so the content
        // starts after that tag.
        index1 = html.indexOf(">", index1 + 1) + 1;
        int index2 = html.indexOf("id=\"lemmaExtend\"", index1 + 1);
        if (index2 == -1)
        {
            return null;
        }
        // The end is placed just past the tag carrying id="lemmaExtend", so that tag is included
        // and then handed to StringHtml.parseHtml.
        index2 = html.indexOf(">", index2 + 1) + 1;
        String answer = html.substring(index1, index2);
        answer = StringHtml.parseHtml(answer);
        return answer.trim();
    }

    /**
     * Runs one sample query with an empty tip and prints the result, which may be null.
     */
    public static void main(String[] args)
    {
        String question = "如来佛";
        System.out.println(ask(question, ""));
    }

}

/*
 * Downloads 22 numbered list pages from one fixed site as GBK and stores each two-part saying
 * found in their table rows. storeIq fetches each page and passes the joined text to parseIq.
 * parseIq inserts every row straight away with a raw SQL insert through the shared DAO. An
 * IOException on one page is logged, and the next page is tried.
 */
package net.sf.meltalor.service.read.download.iq;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import net.sf.meltalor.service.read.impl.process.Iq;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;

import org.apache.log4j.Logger;

/**
 * 下载歇后语
 */
public class DownloadIq9
{
    protected static Logger logger = Logger.getLogger(DownloadIq9.class);
    
    private static final String PREFIXURL = "http://cy.5156edu.com/cyxhy.php?f_key=&page=";
    
    private static TiSqlDao sqlDao = (TiSqlDao)SpringInstance.getBean("sqlDao");
    
    /**
     * Values bind in the order question, answer, type, a fixed 5, and the running counter. The id
     * column comes from a database sequence.
     */
    private static String addIQ = "insert into t_iq(iqid,question,answer,type,iqtypeid,typeiqid)"
        + "values(seq_robot.nextval,?,?,?,?,?)";
    
    /**
     * Static, so numbering continues across all pages and all instances within one JVM. It starts
     * at 1 and is never reset.
     */
    private static int count = 1;
    
    /**
     * 抓取站点信息并转换
     */
    public void storeIq()
    {
        for (int i = 1; i <= 22; i++)
        {
            try
            {
                URL url = new URL(PREFIXURL + i);
                URLConnection connection = url.openConnection();
                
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
                
                this.parseIq(html.toString());
            }
            catch (IOException e)
            {
                logger.error(e.getMessage(), e);
            }
        }
    }
    
    /**
     * 从html中解析歇后语并入库。
     * 
     * @param html
     *            传入的html资源
     */
    private void parseIq(String html)
    {
        // Markers are matched in lower case, and the stored text is lower-cased too.
        html = html.toLowerCase();
        int index1, index2;
        // Each white-background row holds one entry. The question is the text up to the first tag
        // inside the row's first cell. The answer is the text inside the next <u> element.
        while ((index1 = html.indexOf("<tr bgcolor=#ffffff>")) != -1)
        {
            Iq iq = new Iq();
            iq.setType("歇后语");
            
            // 寻找问题的开始和结束下标
            index1 = html.indexOf("<td", index1);
            index1 = html.indexOf(">", index1);
            index2 = html.indexOf("<", index1);
            
            // 问题
            iq.setQuestion(html.substring(index1 + 1, index2));
            
            // 答案
            index1 = html.indexOf("<u>", index2);
            index1 = html.indexOf(">", index1);
            index2 = html.indexOf("<", index1);
            
            iq.setAnswer(html.substring(index1 + 1, index2));
            
            logger.info(iq);
            // One insert is issued per row as soon as the row is parsed. count advances only for
            // rows that reach this call.
            sqlDao.updateBySQLText(addIQ, new Object[]{iq.getQuestion(), iq.getAnswer(),
                iq.getType(), 5, count++});
            // Continuing from the end of the answer moves past the current row marker, so the loop
            // advances to the next row.
            html = html.substring(index2);
        }
    }
}

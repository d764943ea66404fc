/*
 * Crawls two paged joke listings: each listing page yields detail links, each detail page is
 * parsed into a Joke, and jokes with non-empty content of at most 1500 characters are inserted
 * into t_joke through the Spring-provided DAO. Index i picks the listing, its last page in COUNT,
 * the type label, and the typesymbol and joketypeid values, while the field count supplies
 * typejokeid.
 */
package net.sf.meltalor.service.read.download.joke;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.sf.meltalor.service.read.impl.process.Joke;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.StringHtml;
import net.sf.meltalor.util.db.TiSqlDao;

import org.apache.log4j.Logger;

/**
 * http://www.lengxiaohua.com.cn/
 */

public class DownloadJoke9 {
	
	protected static Logger logger = Logger.getLogger(DownloadJoke9.class);
	
	private static final String[] PREFIXURL = new String[]{
		"http://www.lengxiaohua.com.cn/list.php?fid-1-page-",
		"http://www.lengxiaohua.com.cn/list.php?fid-4-page-"
	};
	
	private static String addJoke = "insert into t_joke("+
		"jokeid,title,content,type,typesymbol,joketypeid,typejokeid)" +
		"values(seq_robot.nextval,?,?,?,?,?,?)";

	/**
	 * Looked up once when the class initializes, so SpringInstance.launch must already have run,
	 * as the runner does before constructing this class.
	 */
	private static TiSqlDao sqlDao = (TiSqlDao)SpringInstance.getBean("sqlDao");
	
	private static final int[] COUNT = new int[]{27, 128};
	
	int count = 1;
	
	public void storeJoke() {
		for(int i=0;i<PREFIXURL.length;i++){
			// typejokeid restarts for each listing, at 1 for the first and at 9900 for the second,
			// and only inserted jokes take a number.
			count = 1;
			if(i == 1){
				count = 9900;
			}
			for(int j=1;j<=COUNT[i];j++){
				// Any exception skips the rest of this listing page's links, and the next page is
				// still tried.
				try{
					String page = PREFIXURL[i]+j+".html";
					URL url = new URL(page);
					String html = download(url);
					List<String> links = parseJokeLink(html);
					for(String link:links){
						url = new URL(link);
						html = download(url);
						logger.info(link);
						Joke joke = parseJoke(html);
						if(i == 0){
							joke.setType("冷笑话");
						}else{
							joke.setType("成人笑话");
						}
						if(joke.getContent() != null && !"".equals(joke.getContent()) && joke.getContent().length() <= 1500){
							if(i == 0){
								sqlDao.updateBySQLText(addJoke, 
									new Object[]{
										joke.getTitle(),joke.getContent(),joke.getType(),"lx",22,count++	
									});
							}else{
								sqlDao.updateBySQLText(addJoke, 
									new Object[]{
										joke.getTitle(),joke.getContent(),joke.getType(),"cr",1,count++	
									});
							}
						}
					}
				}catch(Exception ex){
					logger.error(ex.getMessage(), ex);
				}
			}
		}
	}
	
	/**
	 * Reads the whole response as GBK with line breaks dropped; a read error midway is logged and
	 * the partial text is returned.
	 */
	private String download(URL url) throws Exception{
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		BufferedReader in = new BufferedReader(new InputStreamReader(
				connection.getInputStream(), "GBK"));
			
		StringBuffer html = new StringBuffer("");	
		String line;
		try{
			while ((line = in.readLine()) != null) {
				html.append(line);
			} 
		}catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}
		in.close();
		return html.toString();
	}
	
	/**
	 * For each title span, takes the first double-quoted value after the next <a and prefixes the
	 * site root, then cuts the text at that value's closing quote so the search moves on.
	 */
	private List<String> parseJokeLink(String html){
		List<String> links = new ArrayList<String>();
		int start,end;
		
		html = html.toLowerCase();
		while(true){
			start = html.indexOf("<span class=\"title\">");

			if(start == -1){
				break;
			}
			
			start = html.indexOf("<a", start);
			start = html.indexOf("\"", start);
			end = html.indexOf("\"", start + 1);
			links.add("http://www.lengxiaohua.com.cn/"+html.substring(start + 1, end));
			html = html.substring(end);
		}
		return links;
	}
	
	/**
	 * The title is the text after the colored table cell up to the next tag; the content runs from
	 * the content_word div to the next </div and is cleaned by StringHtml.parseHtmlForFy.
	 */
	private Joke parseJoke(String html){
		Joke joke = new Joke();
		int start,end;
		html = html.toLowerCase();
		
		start = html.indexOf("<td style=\"color:#990000"); 
		
		start = html.indexOf(">", start);
		end = html.indexOf("<", start);
		joke.setTitle(html.substring(start + 1, end));
		
		start = html.indexOf("<div class=\"content_word\">", end);
		start = html.indexOf(">", start);
		end = html.indexOf("</div", start);
		String content = html.substring(start + 1, end);
		content = StringHtml.parseHtmlForFy(content);
		joke.setContent(content.trim());
		System.out.print(joke);
		return joke;
	}
}

/*
 * Scrapes a fixed run of index pages from one web site, follows each person link found on them,
 * extracts a name and résumé text from each person page, and inserts them as a row through the
 * Spring-provided TiSqlDao. A failure on a person page is printed and skipped. A failure on an
 * index page is logged, and the next page is tried.
 */
package net.sf.meltalor.service.tool.download;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.sf.meltalor.service.tool.impl.process.Person;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.StringHtml;
import net.sf.meltalor.util.db.TiSqlDao;

import org.apache.log4j.Logger;

public class DownloadMingRen {
	protected static Logger logger = Logger.getLogger(DownloadMingRen.class);
	private final static String PREFIXURL = "http://www.mrzl.com/mingrendangan/Index";
	private static String addPerson = "insert into t_person(name,resume)values(?,?)";
	/**
	 * Fetched during class initialization, before any instance exists.
	 */
	private static TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");
	private static final int COUNT = 10;
	public void storeMingRen(){
		for(int i=1; i<=COUNT; i++){
			try{
				String page;
				// Page 1 has no suffix; later pages add _i, e.g. i=3 gives Index_3.html.
				if(i == 1){
					page = PREFIXURL + ".html";
				}else{
					page = PREFIXURL + "_" + i + ".html";
				}
				String html = download(new URL(page));
				List<String> links = parseLink(html);
				for(String link : links){
					try {
						// The inner try isolates each person page, so one bad link does not stop
						// the rest of the index page.
						html = download(new URL(link));
						logger.info(link);
						Person person = parsePerson(html);
						sqlDao.updateBySQLText(addPerson,new Object[]{
								person.getName() , person.getResume()
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}catch(Exception e){
				logger.error(e.getMessage(), e);
			}
		}
	}
	private String download(URL url) throws Exception{
		HttpURLConnection connection = (HttpURLConnection) url
		.openConnection();
		// No charset is given, so bytes decode with the platform default; lines are joined without
		// separators.
		BufferedReader in = new BufferedReader(new InputStreamReader(
				connection.getInputStream()));
		StringBuffer html = new StringBuffer("");
		String line = "";
		try {
			while ((line = in.readLine()) != null) {
				html = html.append(line);
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		in.close();
		return html.toString();
	}
	private List<String> parseLink(String html){
		List<String> links= new ArrayList<String>();
		// Lowercasing makes the tag matches case-insensitive, but the links, names and résumés
		// produced are lowercase too.
		html = html.toLowerCase();
		final String TARGET = "<a href=\"/mingrendangan/mingrendangan_";
		int index1,index2;
		html = html.replaceAll("  ", " ");
		while((index1=html.indexOf(TARGET)) != -1 ){
			// The first quote after the match opens the href value and the next one closes it.
			index1 = html.indexOf("\"", index1);
			index2 = html.indexOf("\"",index1 + 1);
			links.add("http://www.mrzl.com" + html.substring(index1 + 1, index2));
			// Cutting at the closing quote moves past the current match, so the loop ends once no
			// further link remains.
			html = html.substring(index2);
		}
		return links;
	}
	private Person parsePerson(String html){
		Person person = new Person();
		html = html.toLowerCase();
		int index1,index2;
		index1 = html.indexOf("<span class=\"wzbt\">");
		if(index1 == -1){
			throw new IllegalArgumentException("no name in the page");
		}
		// The name is the text between the span's '>' and the next closing span tag.
		index1 = html.indexOf(">",index1);
		index2 = html.indexOf("</span>",index1);
		person.setName(html.substring(index1 + 1, index2));
		index1 = index2;
		// The résumé runs from the end of the name to the first style3 span, falling back to a red
		// font tag; if neither exists, index2 is -1 and substring throws, which storeMingRen
		// catches for that link.
		index2 = html.indexOf("<span class=\"style3\">", index1);
		if(index2 == -1){
			index2 = html.indexOf("<font color='red'>",index1);
		}
		String content = html.substring(index1, index2);
		content = StringHtml.parseHtmlForFy(content);
		// Strips site banners and escaped line-break fragments left in the converted text.
		content = content.replaceAll("&lt;br\\.", "");
		content = content.replaceAll("\\[www\\.mrzl\\.com，点击进入\\]", "");
		content = content.replaceAll("\\[.*更多资料.*\\]", "");
		content = content.replaceAll("\\[mrmy\\.net收集\\]", "");
		content = content.replaceAll("名人名言网欢迎您的光临", "");
		person.setResume(content.trim());
		logger.info(person);
		return person;
	}
}

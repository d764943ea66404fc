/*
 * Walks listing pages 29 to 422 and treats each <li> link as a book's first chapter page. It
 * follows next-chapter links to gather the book's metadata and chapters into a Novel, then writes
 * the novel, its chapters and its 400-character pages to three tables. Keys come from instance
 * counters that start at fixed values and grow in Java, so a new instance restarts from those
 * values. Every page is read as GBK and lowercased before parsing.
 */
package net.sf.meltalor.service.read.download.novel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.sf.meltalor.service.read.impl.process.Novel;
import net.sf.meltalor.service.read.impl.process.NovelChapter;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;

import org.apache.log4j.Logger;

/**
 * http://www.readnovel.com/
 */

public class DownloadNovel1 {
	
	protected static Logger logger = Logger.getLogger(DownloadNovel1.class);
	
	private static final String ADD_NOVEL = "INSERT INTO T_NOVEL(" +
			"NOVELID,TITLE,AUTHOR,INTRODUCTION,NOVELTYPE)" +
			"VALUES(?,?,?,?,?)";
	
	private static final String ADD_NOVELCHAPTER = "INSERT INTO T_NOVELCHAPTER(" +
			"NOVELCHAPTERID,NOVELID,NAME,RANK)" +
			"VALUES(?,?,?,?)";
	
	/**
	 * RANK here numbers pages across the whole novel, since saveNovel starts it at 1 per novel and
	 * does not reset it per chapter.
	 */
	private static final String ADD_NOVELPAGE = "INSERT INTO T_NOVELPAGE(" +
			"NOVELPAGEID,NOVELID,NOVELCHAPTERID,CONTENT,RANK)" +
			"VALUES(?,?,?,?,?)";

	private static final String PREFIXURL = "http://www.readnovel.com/ch/all/all/";
	
	private static TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");
	
	private static final int COUNT = 422;

	/**
	 * Chapter text is cut into pages of this many characters, so 950 characters give pages of 400,
	 * 400 and 150.
	 */
	private static final int PAGE_SIZE = 400;//每页400字符
	
	private int novelid = 869;
	private int novelchapterid = 34732;
	private int novelpageid = 242706;
	
	public void storeNovels() {
		for(int i=29; i<=COUNT;i++){
			String page = PREFIXURL+""+i+".html";
			try{
				URL url = new URL(page);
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
				logger.info(page);
				parseNovelPage(html.toString());
			}catch(Exception ex){
				logger.info(page);
				logger.error(ex.getMessage(), ex);
			}
		}
	}
	
	/**
	 * Each <li> is taken to start one book link; cutting the text after the link's closing quote
	 * lets the next search find the following item.
	 */
	private void parseNovelPage(String html){
		int start,end;
		
		html = html.toLowerCase();
		while(true){
			start = html.indexOf("<li>");

			if(start == -1){
				break;
			}
			
			start = html.indexOf("href=\"",start);
			end = html.indexOf("\"",start+6);

			String novelPage = html.substring(start+6,end);
			
			Novel novel = new Novel();
			novel.setChapters(new ArrayList<NovelChapter>());
			downloadNovel(novel,novelPage);
			// Runs even when downloadNovel logged an error, so the chapters gathered before the
			// error are still saved.
			saveNovel(novel);
			
			logger.info("novepage="+novelPage);

			//指针后移
			html = html.substring(end+1);
		}
	}
	
	/**
	 * Fetches one chapter page and hands it to parseNovel, which calls back here for the next
	 * chapter; an exception is logged and ends the chain there.
	 */
	private void downloadNovel(Novel novel,String page){
		try{
			URL url = new URL(page);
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
			parseNovel(novel,html.toString());
		}catch(Exception ex){
			logger.info(page);
			logger.error(ex.getMessage(), ex);
		}
	}
	
	private void parseNovel(Novel novel, String html){
		html = html.toLowerCase();
		int start,end;
		
		// Book metadata is parsed only from the first chapter page, while the title is still null.
		if(novel.getTitle() == null){
			parseNovelTitle(novel,html);
		}
		
		NovelChapter chapter = new NovelChapter();
		String name;
		String content;
		
		// The chapter name is the first h1 after the shuneirong div; the content runs from the end
		// of </h1> (start+5) to the next </div>.
		start = html.indexOf("<div class=\"shuneirong\">");
		
		start = html.indexOf("<h1>",start);
		end = html.indexOf("</h1>",start);
		name = html.substring(start+4,end);
		name = name.replaceAll("<.*?>","");
		name = name.trim();
		chapter.setName(name);
		
		start = end;
		end = html.indexOf("</div>",start);
		content = html.substring(start+5,end);
		content = content.replaceAll("</p>","\r\n");
		content = content.replaceAll("\t","");
		content = content.replaceAll("</ *tr>","\r\n");
		content = content.replaceAll("<br */>","\r\n");
		// {4}? is a reluctant quantifier on a fixed count, so it matches like {4} and removes only
		// four-digit references such as &#8220;.
		content = content.replaceAll("&#[0-9]{4}?;","");
		content = content.replaceAll("<.*?>","");
		content = content.replaceAll(" {2,}"," ");
		content = content.replaceAll("　","");
		// This is a single pass over non-overlapping matches, so three CRLFs in a row become two,
		// not one.
		content = content.replaceAll("\r\n\r\n","\r\n");
		content = content.replaceAll("&nbsp;","");
		content = content.replaceAll("&quot;","\"");
		content = content.replaceAll("&gt;",".");
		
		chapter.setContent(content);
		
		novel.getChapters().add(chapter);
		
		if(html.indexOf("pagenav2.gif") == -1){
			return;
		}
		
		//判断是否还有下一章
		html = html.substring(end);
		// The next link is the first quoted href value after book2.gif; it is site-relative, so
		// the site root is prepended.
		start = html.indexOf("book2.gif");
		start = html.indexOf("href=",start);
		start = html.indexOf("\"",start+1);
		end = html.indexOf("\"",start+1);
		
		String link = "http://www.readnovel.com"+html.substring(start+1,end);
		
		downloadNovel(novel,link);
	}
	
	/**
	 * Each search starts where the previous field ended, because html is cut at each end, so the
	 * fields must appear in the order title, author, type, introduction.
	 */
	private void parseNovelTitle(Novel novel, String html){
		int start,end;
		String title,author,type,introduction;
		
		start = html.indexOf("<a href=\"/\">小说</a>");
		start = html.indexOf("<a",start+1);
		start = html.indexOf("</a>",start+1);
		start = html.indexOf("/",start+3);
		end = html.indexOf("</div>",start);
		title = html.substring(start+1,end).trim();
		novel.setTitle(title);
		
		html = html.substring(end);
		start = html.indexOf("<li>作者：");
		// The two '>' skips pass the label's li tag and the author link's opening tag, leaving the
		// link text up to </a.
		start = html.indexOf(">",start+1);
		start = html.indexOf(">",start+1);
		end = html.indexOf("</a",start+1);
		author = html.substring(start+1,end);
		novel.setAuthor(author);
		
		html = html.substring(end);
		start = html.indexOf("<li>作品类型：");
		start = html.indexOf("：",start+1);
		end = html.indexOf("</li>",start+1);
		type = html.substring(start+1,end);
		novel.setType(type);
		
		html = html.substring(end);
		start = html.indexOf("书籍简介：");
		start = html.indexOf("</strong>",start+1);
		end = html.indexOf("<div class=\"mulutu\">",start+1);
		introduction = html.substring(start,end);
		introduction = introduction.replaceAll("<.*?>", "");
		introduction = introduction.replaceAll(" {2,}", " ");
		introduction = introduction.replaceAll("　{2,}", " ");
		novel.setIntroduction(introduction.trim());
	}
	
	/**
	 * Inserts the novel row, then for each chapter a chapter row ranked i+1 and its page rows;
	 * novelchapterid advances per chapter and novelid once per novel.
	 */
	private void saveNovel(Novel novel){
		sqlDao.updateBySQLText(ADD_NOVEL, new Object[]{
			novelid,novel.getTitle(),novel.getAuthor(),
			novel.getIntroduction(),novel.getType()
		});
		
		NovelChapter chapter;
		int rank = 1;
		
		for(int i=0;i<novel.getChapters().size();i++){
			chapter = novel.getChapters().get(i);
			sqlDao.updateBySQLText(ADD_NOVELCHAPTER, new Object[]{
					novelchapterid,novelid,chapter.getName(),
					i+1
			});
			
			// The name is prepended, so each chapter's first page begins with its title and every
			// chapter yields at least one page.
			String content = chapter.getName()+"\r\n"+chapter.getContent();
			
			while(content.length() > 0){
				String temp;
				if(content.length() >= PAGE_SIZE){
					temp = content.substring(0,PAGE_SIZE);
					content = content.substring(PAGE_SIZE);
				}else{
					temp = content;
					content = "";
				}
				sqlDao.updateBySQLText(ADD_NOVELPAGE, new Object[]{
					novelpageid++,novelid,novelchapterid,
					temp,rank++
				});
			}
			
			novelchapterid++;
		}
		
		novelid++;
	}
}

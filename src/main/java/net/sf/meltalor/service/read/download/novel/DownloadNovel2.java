/*
 * Crawls a paged book-search listing and stores every new book it finds, with its chapters split
 * into fixed-size text pages, in three tables. storeNovels fetches each listing page, and
 * parseNovelPage picks out each entry's link, title and author. downloadNovelIntroduction then
 * fills in the introduction and returns the first chapter's link, and downloadNovel and parseNovel
 * follow the chapters one by one through getNextPage. saveNovel inserts the collected novel,
 * drawing ids from static counters that are seeded from the table maxima when the class loads.
 */
package net.sf.meltalor.service.read.download.novel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.meltalor.service.read.impl.process.Novel;
import net.sf.meltalor.service.read.impl.process.NovelChapter;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.StringHtml;
import net.sf.meltalor.util.db.TiSqlDao;

import org.apache.log4j.Logger;

public class DownloadNovel2 {
	protected static Logger logger = Logger.getLogger(DownloadNovel2.class);

	
	/**
	 * Each count query returns the highest stored id plus one, or 1 for an empty table, so the
	 * insert ids continue past existing rows.
	 */
	private static final String QRY_NOVEL_COUNT = 
		"SELECT NVL(MAX(NOVELID),0)+1 COUNTNUM FROM T_NOVEL";
	private static final String QRY_NOVELCHAPTER_COUNT = 
		"SELECT NVL(MAX(NOVELCHAPTERID),0)+1 COUNTNUM FROM T_NOVELCHAPTER";
	private static final String QRY_NOVELPAGE_COUNT = 
		"SELECT NVL(MAX(NOVELPAGEID),0)+1 COUNTNUM FROM T_NOVELPAGE";
	private static final String QRY_NOVEL = 
		"SELECT * FROM T_NOVEL WHERE TITLE=? AND AUTHOR=?";
	
	private static final String ADD_NOVEL = "INSERT INTO T_NOVEL(NOVELID,TITLE,AUTHOR,INTRODUCTION,NOVELTYPE)VALUES(?,?,?,?,?)";
	private static final String ADD_NOVELCHAPTER = "INSERT INTO T_NOVELCHAPTER(NOVELCHAPTERID,NOVELID,NAME,RANK)VALUES(?,?,?,?)";
	private static final String ADD_NOVELPAGE = "INSERT INTO T_NOVELPAGE(NOVELPAGEID,NOVELID,NOVELCHAPTERID,CONTENT,RANK)VALUES(?,?,?,?,?)";

	private static final String PREFIXURL = "http://club.book.sina.com.cn/booksearch/booksearch.php?page=";
	
	private static TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");
	
	private static final int COUNT = 712;
	private static final int PAGE_SIZE = 400;
	
	/**
	 * These starting values are replaced by the static block below, and saveNovel advances them
	 * after each insert.
	 */
	private static int novelid = 12416; 
	private static int novelchapterid = 473173;
	private static int novelpageid = 4463481;
	
	// next ids continue after the rows already stored
	static{
		List<Map> list = sqlDao.qryBySQLText(QRY_NOVEL_COUNT, null);
		novelid = Integer.parseInt(list.get(0).get("COUNTNUM").toString());
		list = sqlDao.qryBySQLText(QRY_NOVELCHAPTER_COUNT, null);
		novelchapterid = Integer.parseInt(list.get(0).get("COUNTNUM").toString());
		list = sqlDao.qryBySQLText(QRY_NOVELPAGE_COUNT, null);
		novelpageid = Integer.parseInt(list.get(0).get("COUNTNUM").toString());
	}
	
	/**
	 * Fetches listing pages 1 to COUNT, decoding them as GBK and joining the lines without
	 * separators. If one page fails, it is logged and the loop moves on to the next page.
	 */
	public void storeNovels(){
		for(int i=1;i<=COUNT;i++){
			String page = PREFIXURL+i;
			try{
			URL url = new URL(page);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "GBK"));
			StringBuffer html = new StringBuffer("");
			try {
				String line = "";
				while((line=in.readLine())!=null){
					html.append(line);
				}
			}catch(Exception ex) {
				logger.error(ex.getMessage(),ex);
			}
			in.close();
			logger.info(page);
			this.parseNovelPage(html.toString());
			}catch(Exception ex) {
				logger.info(page);
				logger.error(ex.getMessage(),ex);
			}
		}
	}
	
	/**
	 * Handles one entry per pass of the loop, then cuts the text just past the author so the next
	 * indexOf finds the following entry. A novel is downloaded and saved only if no stored row has
	 * the same title and author and the author has at most 50 characters.
	 */
	private void parseNovelPage(String html) {
		html = html.toLowerCase();
		int start,end;
		String novelPage,title,author;
		while((start=html.indexOf("<div class=\"des\">"))!=-1) {
			start = html.indexOf("href=\"",start);
			end = html.indexOf("\"",start+6);
			novelPage = html.substring(start+6,end);
			logger.info("novepage="+novelPage);
			start = html.indexOf(">",start+1);
			end = html.indexOf("</a>",start+1);
			title = html.substring(start+1,end).trim();
			
			start = html.indexOf("作者：",end);
			start = html.indexOf(">",start);
			end = html.indexOf("<",start);
			author = html.substring(start+1,end).trim();
			
			Novel novel = new Novel();
			novel.setTitle(title);
			novel.setAuthor(author);
			novel.setChapters(new ArrayList<NovelChapter>());
			
			// Returns the first chapter link, or null if the introduction page fails. A null link
			// makes downloadNovel throw, and the catch below logs it and skips the novel.
			novelPage = this.downloadNovelIntroduction(novel,novelPage);
		
			List list = sqlDao.qryBySQLText(QRY_NOVEL, 
				new Object[] {novel.getTitle(),novel.getAuthor()});
			if(list.size()<=0 && novel.getAuthor()!=null && novel.getAuthor().length()<=50) {
				try {
					downloadNovel(novel,novelPage);
					saveNovel(novel);
				}catch(Exception ex) {
					logger.error(ex.getMessage(),ex);
				}
			}
			html = html.substring(end+1);
		}
	}
	
	/**
	 * Derives the first chapter's file name from the introduction page name. For example,
	 * index_123.html gives the prefix chapter_123_, the link starting with that prefix is cut at
	 * its closing quote, and the directory part of the introduction link is put in front.
	 */
	private String findFirstPage(String html,String novelPage) {
		int slash = novelPage.lastIndexOf("/");
		int dot = novelPage.lastIndexOf(".");
		String ret = novelPage.substring(slash+1,dot);
		ret = ret.replace("index","chapter")+"_";
		
		int start = html.indexOf(ret);
		int end = html.indexOf("\"",start);
		ret = novelPage.substring(0,slash+1)+html.substring(start,end);
		return ret;
	}
	
	private String downloadNovelIntroduction(Novel novel,String page) {
		try {
			URL url = new URL(page);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "GBK"));
			StringBuffer html = new StringBuffer("");
			try {
				String line = "";
				while((line=in.readLine())!=null){
					html.append(line);
				}
			}catch(Exception ex) {
				logger.error(ex.getMessage(),ex);
			}
			in.close();
			logger.info(page);
			this.parseNovelIntroduction(novel,html.toString());
			return this.findFirstPage(html.toString(),page);
		}catch(Exception ex) {
			logger.info(page);
			logger.error(ex.getMessage(),ex);
			return null;
		}		
	}
	
	/**
	 * Turns paragraph, row and line-break tags into CRLF, then drops four-digit numeric entities
	 * and all other tags. It also collapses runs of spaces, removes full-width spaces, squeezes
	 * doubled CRLFs and decodes a few entities.
	 */
	private void parseNovelIntroduction(Novel novel,String html) {
		int start,end;
		start = html.indexOf("<div class=\"bookintro\"");
		end = html.indexOf("</div>",start);
		String introduction = html.substring(start,end);
		introduction = introduction.replaceAll("</p>","\r\n");
		introduction = introduction.replaceAll("</ *tr>","\r\n");
		introduction = introduction.replaceAll("<br */>","\r\n");
		introduction = introduction.replaceAll("&#[0-9]{4}?;","");
		introduction = introduction.replaceAll("<.*?>","");
		introduction = introduction.replaceAll(" {2,}"," ");
		introduction = introduction.replaceAll("　","");
		introduction = introduction.replaceAll("\r\n\r\n","\r\n");
		introduction = introduction.replaceAll("&nbsp;","");
		introduction = introduction.replaceAll("&quot;","\"");
		introduction = introduction.replaceAll("&gt;",".");
		novel.setIntroduction(introduction);
		novel.setType("其它");
	}
	

	
	
	public void downloadNovel(Novel novel,String page) throws Exception {
		try {
			if(!page.startsWith("http://")) {
			page="http://"+page;
			}
			URL url = new URL(page);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "GBK"));
			StringBuffer html = new StringBuffer("");
			try {
				String line = "";
				while((line=in.readLine())!=null){
					html.append(line);
				}
			}catch(Exception ex) {
				logger.error(ex.getMessage(),ex);
			}
			in.close();
			logger.info(page);
			this.parseNovel(novel,html.toString(),page);
		}catch(Exception ex) {
			logger.info(page);
			logger.error(ex.getMessage(),ex);
			throw ex;
		}
	}
	
	/**
	 * Appends one chapter, taking its name from the h1 inside the main div and its cleaned text
	 * from the content div. It then calls downloadNovel again for the next chapter, so a book of n
	 * chapters nests about n calls deep.
	 */
	private void parseNovel(Novel novel,String html,String pageLink) throws Exception{
		html = html.toLowerCase();
		int start,end;
		NovelChapter chapter = new NovelChapter();
		
		start = html.indexOf("<div class=\"main\">");
		start = html.indexOf("<h1",start);
		start = html.indexOf(">",start+1);
		end = html.indexOf("</h1>",start);
		String name = html.substring(start+1,end);
		name = name.replaceAll("<.*?>","");
		name = name.trim();
		chapter.setName(name);
		
		start = html.indexOf("<div id=\"contTxt\" class=\"contTxt1\">",end);
		if(start==-1) {
			start = html.indexOf("<div id=\"conttxt\" class=\"conttxt1\">",end);
		}
		end = html.indexOf("</div>",start);
		String content = html.substring(start,end);
		content = content.replaceAll("\t","");
		content = content.replaceAll("</p>","\r\n");
		content = content.replaceAll("</ *tr>","\r\n");
		content = content.replaceAll("<br */>","\r\n");
		content = content.replaceAll("&#[0-9]{4}?;","");
		content = content.replaceAll("<.*?>","");
		content = content.replaceAll(" {2,}"," ");
		content = content.replaceAll("　","");
		content = content.replaceAll("\r\n\r\n","\r\n");
		content = content.replaceAll("&nbsp;","");
		content = content.replaceAll("&quot;","\"");
		content = content.replaceAll("&gt;",".");
		chapter.setContent(content);
		novel.getChapters().add(chapter);
		
		// A null link, meaning there is no further chapter or the lookup failed, ends the
		// recursion.
		String link = this.getNextPage(pageLink);
		if(link==null) {
			return;
		}
		this.downloadNovel(novel, link);
	}
	
	/**
	 * Reads the book and chapter numbers out of a link shaped like chapter_123_456.html, giving
	 * book 123 and chapter 456, and asks the page-navigation service for that chapter. It returns
	 * the link with 456 replaced by the nextUrl value, or null if that value is absent or anything
	 * fails.
	 */
	private String getNextPage(String pageLink) {
		try {
		String srv = "http://vip.book.sina.com.cn/iframe/book_srv.php?mod=pagenav&book={0}&chapter={1}&dpc=1";
		MessageFormat mf = new MessageFormat(srv);
		int start = pageLink.indexOf("chapter_");
		start = pageLink.indexOf("_",start+1);
		int end = pageLink.indexOf("_",start+1);
		String book = pageLink.substring(start+1,end);
		start = pageLink.indexOf("_",start+1);
		end = pageLink.indexOf(".",start+1);
		String chapter = pageLink.substring(start+1,end);
		String link = mf.format(new Object[]{book,chapter});
		String html = StringHtml.downloadHtml(link);
		start = html.indexOf("nextUrl");
		if(start==-1) {
			return null;
		}
		start = html.indexOf("'",start);
		end = html.indexOf("'",start+1);
		String nextChapter = html.substring(start+1,end);
		// The replace changes every occurrence of the chapter number in the link, not only the one
		// in the file name.
		return pageLink.replace(chapter, nextChapter);
		}catch(Exception ex) {
			logger.error(ex,ex);
		}
		return null;
	}


	/**
	 * The novel row, its chapter rows and its page rows all reuse the current counters. novelid
	 * and novelchapterid advance after their pages are written, and novelpageid advances per page.
	 */
	private void saveNovel(Novel novel) {
		System.out.println("-----------------------------");
		System.out.println(novel);
		System.out.println("-----------------------------");
		sqlDao.updateBySQLText(ADD_NOVEL, new Object[]{novelid,novel.getTitle(),novel.getAuthor(),novel.getIntroduction(),novel.getType()});
		
		// rank counts pages across the whole novel and is not reset for each chapter.
		int rank=1;
		for(int i=0;i<novel.getChapters().size();i++) {
			NovelChapter chapter = novel.getChapters().get(i);
			sqlDao.updateBySQLText(ADD_NOVELCHAPTER, new Object[]{novelchapterid,novelid,chapter.getName(),i+1});
			// The chapter name leads its own text, so every chapter yields at least one page.
			String content = chapter.getName()+"\r\n"+chapter.getContent();
			// split the chapter text into pages of PAGE_SIZE characters
			while(content.length()>0) {
				String page = null;
				if(content.length()>=PAGE_SIZE) {
					page=content.substring(0,PAGE_SIZE);
					content = content.substring(PAGE_SIZE);
				}else {
					page=content;
					content="";
				}
				sqlDao.updateBySQLText(ADD_NOVELPAGE, new Object[]{novelpageid++,novelid,novelchapterid,page,rank++});
			}
			novelchapterid++;
		}
		novelid++;		
	}
}

/*
 * Manual check of page parsing: starts the Spring context, passes one chapter URL and a novel with
 * an empty chapter list to DownloadNovel2's downloadNovel, then prints each chapter's name and
 * content from that list.
 */
package net.sf.meltalor.service.read.download.novel;

import java.util.ArrayList;

import net.sf.meltalor.service.read.impl.process.Novel;
import net.sf.meltalor.service.read.impl.process.NovelChapter;
import net.sf.meltalor.util.SpringInstance;

/**
 * 测试页面分析
 */
public class TestPage {
    public static void main(String[] args) throws Exception {
        SpringInstance.launch("spring_config.xml");
        Novel novel = new Novel();
        novel.setChapters(new ArrayList<NovelChapter>());
        new DownloadNovel2().downloadNovel(novel, "http://vip.book.sina.com.cn/book/chapter_83414_55100.html");
        for (NovelChapter chapter : novel.getChapters()) {
            System.out.println(chapter.getName() + "\r\n" + chapter.getContent());
        }
    }
}

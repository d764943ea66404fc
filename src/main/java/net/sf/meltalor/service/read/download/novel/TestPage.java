package net.sf.meltalor.service.read.download.novel;

import net.sf.meltalor.util.SpringInstance;

/**
 * 测试页面分析
 */
public class TestPage {
    public static void main(String[] args) throws Exception {
        SpringInstance.launch("spring_config.xml");
        new DownloadNovel2().downloadNovel(null, "http://vip.book.sina.com.cn/book/chapter_83414_55100.html");
    }
}

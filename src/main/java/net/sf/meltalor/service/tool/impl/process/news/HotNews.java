package net.sf.meltalor.service.tool.impl.process.news;

/**
 * 热点新闻(HotNewsDownload解析的结果)
 */
public class HotNews {
}

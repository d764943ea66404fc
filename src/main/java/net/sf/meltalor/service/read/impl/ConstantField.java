package net.sf.meltalor.service.read.impl;

/**
 * Holds the command prefixes that ReadReqHandleFactory matches against incoming text, along with
 * cache key prefixes, user-facing message texts and the bookmark limit.
 */
public final class ConstantField {
    public static final String SPACE = "                                ";

    /**
     * Command prefixes are matched with startsWith against the combined biz code and text. A
     * prefix that is the start of another would capture that command in whichever check the
     * factory runs first.
     */
    public static final String JOKE_LIST = "joke list";
    public static final String JOKE_TYPE = "joke type";

    public static final String IQ_LIST = "iq list";
    public static final String IQ_TYPE = "iq type";

    public static final String NOVEL_SET = "novel set";
    public static final String NOVEL_TOP = "novel top";
    public static final String NOVEL_TYPE = "novel type";
    public static final String NOVEL_LIST = "novel list";
    public static final String NOVEL_SEARCH = "novel search";
    public static final String NOVEL_NEXT = "novel next";
    /**
     * The value is "novel pre", so any text starting with those characters goes to the novel
     * handler.
     */
    public static final String NOVEL_PREVIOUS = "novel pre";

    public static final String ALL_TYPES = "a";

    public static final String CACHE_PAGE = "page_";
    public static final String CACHE_SEARCH = "search_";
    public static final String CACHE_NOVELTYPE = "noveltype_";

    public static final String CACHE_IQ = "IQ_";
    public static final String CAHCE_IQ_COUNT = "IQCOUNT_";
    public static final String CACHE_IQ_TYPE = "IQTYPE_";
    public static final String CACHE_JOKE_COUNT = "JOKECOUNT_";
    public static final String CACHE_JOKE_TYPE = "JOKETYPE_";

    public static final String NOVEL_ERROR_NOPAGE = "您现在并没有看小说";
    public static final String NOVEL_ERROR_BOOKMARK = "您最多能拥有5个书签";
    public static final String NOVEL_SET_SUCCESS = "您设置的书签已经成功";
    public static final String NOVEL_NO_SEARCH_STATE = "您并没有执行过查询";
    public static final String NOVEL_NO = "未找到你需要的小说";
    public static final String NOVEL_NO_BOOKMARK_PAGE = "请确认您设置了正确的书签";
    public static final String NOVEL_NO_POPULAR = "没有推荐小说";
    public static final String NOVEL_NO_NOVELID = "您输入的小说编号不存在";
    public static final String NOVEL_NO_TITLE = "您输入的小说名称不存在";
    public static final String NOVEL_MANY_TITLE = "您输入的小说名称不只一本,请使用编号阅读小说";
    public static final String NOVEL_NO_PAGE = "页码超出范围";
    public static final String NOVEL_NO_BOOKMARK = "您指定的书鉴超出了最大值";
    /**
     * Starts with two line breaks, which put this hint on its own line after whatever text comes
     * before it.
     */
    public static final String NOVEL_NEXT_PAGE = "\r\n\r\n输入search n查看下一页的结果";

    /**
     * Maximum number of bookmarks. NOVEL_ERROR_BOOKMARK states the same limit in its text, so
     * change both together.
     */
    public static final int MAX_BOOKMARK = 5;
}

/*
 * Writes the bot's help texts into the T_HELP table through the Spring-managed sqlDao, one row per
 * upper-case help code. Each add method builds a fixed multi-line text joined with \r\n and passes
 * it, with its code, as the two parameters of the statement it is given. That statement must
 * therefore take the code first and the text second. main runs only the top-level menu, using a
 * MERGE keyed on HELPCODE that replaces a row with the same code or inserts one, so reruns do not
 * duplicate rows. delHelp removes every row not marked as internal, so it has to run before the
 * adds, or it erases what they wrote.
 */
package net.sf.meltalor.service.management.test;

import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;

/**
 * 初始化帮助指令
 */
public final class Help {
    /**
     * Looked up once, by the bean name "sqlDao", when the class initialises, and shared by every
     * static method; if that bean is not a TiSqlDao, the cast throws and class initialisation
     * fails before main runs.
     */
    private static TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private Help() {
    }

    /**
     * Entry point that needs the Spring context reachable through SpringInstance, because the
     * first use of sqlDao triggers the lookup.
     */
    public static void main(String[] args) {
        // The MERGE ... KEY (HELPCODE) form makes the write idempotent: the first run inserts the
        // HELP row, and later runs overwrite its HELPTEXT in place. The same statement can be
        // passed to any other add method.
        addHelp("MERGE INTO T_HELP (HELPCODE, HELPTEXT) KEY (HELPCODE) VALUES (?, ?)");
    }

    /**
     * Clears the help table while keeping rows whose text is exactly '内部指令'. It takes no
     * parameters, so it passes null as the argument array.
     */
    private static void delHelp() {
        // Under standard SQL comparison, rows whose helptext is NULL fail the != test and are kept
        // too, not only the rows marked '内部指令'.
        String sql = "delete T_HELP where helptext!='内部指令'";
        // Every row written by the add methods has ordinary help text rather than the marker, so
        // calling this after them would delete their work.
        sqlDao.updateBySQLText(sql, null);
    }

    /**
     * Writes the top-level menu under the code HELP. Its lines list each command name grouped by
     * category, followed by examples of asking for per-command help.
     */
    private static void addHelp(String sql) {
        // Lines are separated with \r\n so that the menu keeps its layout in the chat client. The
        // last line has no trailing break, so the text ends right after the second tip.
        String content = "***********指令************\r\n"
            + "指令        功能\r\n"
            + "-----------娱乐类----------\r\n"
            + "joke       笑话/幽默\r\n"
            + "flash      小游戏/音乐/英语/相声/电视\r\n"
            + "novel      小说\r\n"
            + "iq         脑筋急转弯/谜语/心理测试\r\n"
            + "-----------工具类----------\r\n"
            + "stock      股票查询/提醒\r\n"
            + "timer      定时提醒/定时邮件\r\n"
            + "luck       星运/生肖/血型\r\n"
            + "safe       安全期自测\r\n"
            + "find       查询IP,手机,区号,邮编的地址\r\n"
            + "fy         英语词典\r\n"
            + "train      火车信息\r\n"
            + "weather    天气预报\r\n"
            + "cost       个人财务\r\n"
            + "-----------游戏类----------\r\n"
            + "guess      猜数字\r\n"
            + "xkx        MUD游戏(侠客行)\r\n"
            + "hy         MUD游戏(海洋2007)\r\n"
            + "------------系统-----------\r\n"
            + "alias      用户自定义指令\r\n"
            + "note       给作者留言\r\n"
            + "help       帮助\r\n"
            + "***************************\r\n"
            + "[例1]help stock查看股票帮助\r\n"
            + "[例2]help joke查看笑话帮助\r\n"
            + "[例3]help iq查看IQ帮助\r\n"
            + "[Tip1]切换到某种状态后,以后在同一状态操作可以省略第一个指令\r\n"
            + "[Tip2]发送闪屏或:)可代替list指令";
        // The parameter order matches the (HELPCODE, HELPTEXT) placeholder order of the statement;
        // swapping them would store the text as the key.
        sqlDao.updateBySQLText(sql, new Object[]{"HELP", content});
    }

    /**
     * Stock help stored under STOCK. The examples show that codes are comma-separated in one
     * argument and that notify takes a code, a comparison and a price, e.g. 000711 > 12.9.
     */
    private static void addStockHelp(String sql) {
        String content = "*********stock*************\r\n"
            + "指令      功能\r\n"
            + "add       添加自选股\r\n"
            + "del       删除自选股\r\n"
            + "list      查看股票信息\r\n"
            + "detail    查看股票详细信息\r\n"
            + "notify    设置股票提醒\r\n"
            + "***************************\r\n"
            + "[例0]stock进入股票状态\r\n"
            + "[例1]add 000711,zggh将000711和zggh加入自选股\r\n"
            + "[例2]del 000711,zggh将000711和zggh从自选股中删除\r\n"
            + "[例3]list 000711,zggh查看000711和zggh股票信息\r\n"
            + "[例4]list查看自选股信息\r\n"
            + "[例5]detail 000711,zggh查看000711和zggh股票信息(包含五档报价/走势图)\r\n"
            + "[例6]detail查看自选股信息(包含五档报价/走势图)\r\n"
            + "[例7]notify 000711 > 12.9当000711价格大于12.9时,提醒用户\r\n"
            + "[例8]notify 000711删除000711的提醒设置\r\n" + "[例9]notify删除所有提醒设置\r\n";

        // The code is upper case while the command in the text is lower case, so whatever reads
        // T_HELP must match on this upper-case key.
        sqlDao.updateBySQLText(sql, new Object[]{"STOCK", content});
    }

    /**
     * Joke help under JOKE. It covers list with an optional count (at most 5 per the text) and
     * type to filter categories, where type a resets the filter.
     */
    private static void addJokeHelp(String sql) {
        String content = "*********joke**************\r\n"
            + "指令      功能\r\n"
            + "joke      笑话状态\r\n"
            + "list      查看笑话\r\n"
            + "list n    查看n个笑话(n<=5)\r\n"
            + "type      查看/设置笑话类型\r\n"
            + "***************************\r\n"
            + "[例0]joke进入笑话状态\r\n"
            + "[例1]joke list阅读一个笑话\r\n"
            + "[例2]joke list 3阅读3个笑话\r\n"
            + "[例3]\r\n"
            + "1.先发送joke\r\n"
            + "2.发送list阅读笑话\r\n"
            + "3.发送list另一个阅读笑话\r\n"
            + "[例4]type列出所有笑话类型\r\n"
            + "[例5]type cr只阅读成人笑话\r\n"
            + "[例6]type a消除以前设置的阅读类型,即查看所有类型的笑话\r\n"
            + "[例7]\r\n"
            + "1.先发送joke type\r\n"
            + "2.发送type cr\r\n"
            + "3.发送list只阅读成人笑话\r\n"
            + "4.发送type a取消阅读类型,即阅读所有类型笑话";
        // Stored the same way as the others, so rerunning with the MERGE statement refreshes the
        // JOKE text without creating a second row.
        sqlDao.updateBySQLText(sql, new Object[]{"JOKE", content});
    }

    /**
     * IQ help under IQ. The text explains that each list shows a new question together with the
     * previous answer, and that type selects a question pool.
     */
    private static void addIqHelp(String sql) {
        String content = "*********IQ**************\r\n"
            + "指令      功能\r\n"
            + "iq       测试状态\r\n"
            + "list     查看测试及答案\r\n"
            + "type     查看/设置测试类型\r\n"
            + "***************************\r\n"
            + "[例0]iq进入测试状态\r\n"
            + "[例1]iq list阅读一个测试题及上一题答案\r\n"
            + "[例2]type列出所有测试类型\r\n"
            + "[例3]type iq只进行脑筋急转弯测试\r\n"
            + "[例4]type a消除以前设置的测试类型,即从所有类型的题库中抽题\r\n"
            + "[例5]\r\n"
            + "1.先发送iq type\r\n"
            + "2.发送type my\r\n"
            + "3.发送list只进行谜语测试\r\n"
            + "4.发送type a取消类型设置,即从所有类型中随机出题";
        sqlDao.updateBySQLText(sql, new Object[]{"IQ", content});
    }

    /**
     * Train help under TRAIN. One argument is treated as a train number and two as a start and end
     * station, as the examples show.
     */
    private static void addTrainHelp(String sql) {
        String content = "*********train*************\r\n"
            + "指令                  功能\r\n"
            + "train 车次           车次查询\r\n"
            + "train 起始站 终点站   站点查询\r\n"
            + "***************************\r\n"
            + "[例0]train进入火车查询状态\r\n"
            + "[例1]train K181查询K181信息\r\n"
            + "[例2]K181查询K181信息(当在火车查询状态时,可省略train)\r\n"
            + "[例3]train 上海 北京 查询上海到北京所有车次\r\n";

        sqlDao.updateBySQLText(sql, new Object[]{"TRAIN", content});
    }

    /**
     * Weather help under WEATHER. Its single form takes a city name, and the text notes that the
     * prefix may be dropped once the weather state is active.
     */
    private static void addWeatherHelp(String sql) {
        String content = "*********weather***********\r\n"
            + "指令             功能\r\n"
            + "weather 城市    城市天气预报\r\n"
            + "***************************\r\n"
            + "[例0]weather进入天气查询状态\r\n"
            + "[例1]weather 上海 查询上海三天天气预报\r\n"
            + "[例2]北京 查询北京三天天气预报(当在天气查询状态,可省略weather)\r\n";

        sqlDao.updateBySQLText(sql, new Object[]{"WEATHER", content});
    }

    /**
     * Note help under NOTE: a single command that sends the rest of the message to the author.
     */
    private static void addNoteHelp(String sql) {
        String content = "***********note***********\r\n"
            + "指令             功能\r\n"
            + "note 留言信息    给作留言\r\n"
            + "***************************\r\n"
            + "[例0]note 希望能够完善**功能\r\n";

        sqlDao.updateBySQLText(sql, new Object[]{"NOTE", content});
    }

    /**
     * Deal help under DEAL. It is the shortest text, with only a header and one command line, and
     * no closing separator or examples.
     */
    private static void addDealHelp(String sql) {
        String content = "*********deal***********\r\n"
            + "指令             功能\r\n"
            + "deal           联系作者/广告/捐赠\r\n";

        sqlDao.updateBySQLText(sql, new Object[]{"DEAL", content});
    }

    /**
     * Luck help under LUCK. The list examples combine sign, zodiac animal and blood type with '+',
     * in any subset. The birth examples take an MMDD date and a selector digit, e.g. 0103 1.
     */
    private static void addLuckHelp(String sql) {
        String content = "**********luck***********\r\n"
            + "指令             功能\r\n"
            + "luck           星运功能状态\r\n"
            + "list           根据星运+生肖+血型查询运气\r\n"
            + "birth          根据生日查询星座,性格,花语\r\n"
            + "star           根据星座查询日,周,月,年运气\r\n"
            + "***************************\r\n"
            + "[例0]luck进入星运查询功能状态\r\n"
            + "[例1]list 双鱼+虎  (也可使用拼音如:luck list sy+h)\r\n"
            + "[例2]list 双鱼+O  (也可使用拼音如:luck list sy+o)\r\n"
            + "[例3]list 虎+O  (也可使用拼音如:list h+o)\r\n"
            + "[例4]list 双鱼+虎+O  (也可使用拼音如:list sy+h+o)\r\n"
            + "[例5]list 双鱼+虎+O 2 查询速配\r\n"
            + "[例6]birth 0103 1查询1月3日是什么星座\r\n"
            + "[例7]birth 0103 2查询生日是1月3日的人的性格\r\n"
            + "[例8]birth 0103 2查询生日是1月3日的生日花语\r\n"
            + "[例9]star 双鱼 d(也可用star sy d)查询双鱼座今日运气(d:日/w:周/m:月/y:年)\r\n";

        sqlDao.updateBySQLText(sql, new Object[]{"LUCK", content});
    }

    /**
     * Safe-period help under SAFE. In example 2 the line and its "(w:...m:...)" note are two
     * literals with no \r\n between them, so they print as one line. The cycle length defaults to
     * 28 days when omitted.
     */
    private static void addSafeHelp(String sql) {
        String content = "***********safe***********\r\n"
            + "指令             功能\r\n"
            + "safe           安全期测试状态\r\n"
            + "set            添加/删除安全期提醒\r\n"
            + "list           安全期测试\r\n"
            + "***************************\r\n"
            + "[例0]safe进入安全期测试状态\r\n"
            + "[例1]set 20080103 30 设置上一次月经起始日期是2008年1月3日及月经周期为30天(月经周期缺省为28天)\r\n"
            + "[例2]set 20080103 28 w设置上一次月经起始日期是2008年1月3日及月经周期为28天,并且每周提醒."
            + "(w:每周提醒.m:每月提醒)\r\n" + "[例3]set取消设置的月经信息\r\n" + "[例4]list根据设置的月经信息检查当天情况\r\n"
            + "[例5]list 20080103 30 200802根据上一次月经起始日期是2008年1月3日及月经周期为30天,测试2008年2月份情况\r\n"
            + "[例6]list 20080103 30根据上一次月经起始日期是2008年1月3日及月经周期为30天,测试当天情况\r\n"
            + "[例7]list 20080103根据上一次月经起始日期是2008年1月3日及月经周期为28天,测试当天情况";

        sqlDao.updateBySQLText(sql, new Object[]{"SAFE", content});
    }

    /**
     * Timer help under TIMER. The closing tip defines short date forms by length: 4 digits means
     * HHmm today, 6 means ddHHmm this month, and 8 means MMddHHmm this year. Example 1 shows the
     * full 12-digit form 200801031030.
     */
    private static void addTimerHelp(String sql) {
        String content = "**********timer***********\r\n"
            + "指令                 功能\r\n"
            + "timer               提醒或定时邮件状态\r\n"
            + "add 时间 周期 内容   设置提醒条件\r\n"
            + "add 时间 email:邮件地址 [标题]内容  设置定时邮件,多个邮件地址使用英文逗号分隔\r\n"
            + "del 编号            根据编号删除提醒\r\n"
            + "list                查看所有提醒\r\n"
            + "***************************\r\n"
            + "[例0]timer进入提醒或定时邮件状态\r\n"
            + "[例1]add 200801031030 w 每周工作例会  添加了一个每周提醒的设置.起始时间为2008年1月3日10点30分,提醒内容为'每周工作例会'(d:每日提醒,w:每周提醒,m:每月提醒)\r\n"
            + "[例2]add 200802142000 与女朋友约会   设置了2008年情人节晚8点提醒与女友约会的提醒,该设置只提醒一次\r\n"
            + "[例3]add 200803080800 email:user1@mail-a.example,user2@mail-b.example [祝福]祝你生日快乐 设置了一个定时邮件,接收者有两人,邮件标题为:祝福,内容为:祝你生日快乐\r\n"
            + "[例4]list列出已经设置的所有提醒\r\n" + "[例5]del 1删除第一条提醒.编号由list指令可以获得\r\n"
            + "[Tip]日期格式最小接收长度是4位.如:1030表示当天10:30分,031030表示当月3日10:30分,05031030表示今年5月3号10:30分";

        sqlDao.updateBySQLText(sql, new Object[]{"TIMER", content});
    }

    /**
     * Friend help under FRIEND. It takes comma-separated mail addresses of users the sender
     * introduced, and the tip gives the number of referrals needed for VIP.
     */
    private static void addFriendHelp(String sql) {
        String content = "**********friend***********\r\n"
            + "指令                 功能\r\n"
            + "friend 邮件地址     先让您介绍的朋友加入机器人,然后使用该指令告诉机器人该用户是您介绍的(多个邮件地址使用英文逗号分隔).\r\n"
            + "***************************\r\n"
            + "[例0]friend user1@mail-a.example,user2@mail-a.example 您为系统介绍了两位用户\r\n"
            + "[Tip]为机器人介绍10为好友的用户,将成为VIP用户";

        sqlDao.updateBySQLText(sql, new Object[]{"FRIEND", content});
    }

    /**
     * Alias help under ALIAS. Per the tips, the replaced command must start from a first-level
     * command, and aliases do not apply inside MUD games.
     */
    private static void addAliasHelp(String sql) {
        String content = "***********alias***********\r\n"
            + "指令                  功能\r\n"
            + "alias              进入自定义指令状态.\r\n"
            + "add 别名 被替代指令   添了一个自定义指令.\r\n"
            + "del 别名             删除一个自定义指令\r\n"
            + "list               列出所有自定义指令\r\n"
            + "***************************\r\n"
            + "[例0]alias add l joke list将joke list替换成一个字线l,以用查看笑话只需要输入l即可\r\n"
            + "[例1]alias del l删除别名\r\n"
            + "[例2]alias list 列出您设置的所有别名\r\n"
            + "[例3]\r\n"
            + "1.发送alias add l joke list给查看笑话指令设置别名\r\n"
            + "2.发送l即可查看笑话\r\n"
            + "3.发送l 3与joke list 3效果相同\r\n"
            + "[Tip]被替代的指令必须从第一级指令开始\r\n"
            + "[Tip]MUD游戏中自定义指令将不起作用\r\n";

        sqlDao.updateBySQLText(sql, new Object[]{"ALIAS", content});
    }

    /**
     * Find help under FIND. The same command takes an IP, a phone prefix of at least 7 digits, a
     * postcode, an area code, a city name or an ID number; the type of argument decides the
     * lookup.
     */
    private static void addFindHelp(String sql) {
        String content = "***********find***********\r\n"
            + "指令                  功能\r\n"
            + "find ip地址         查询IP地址的区域.\r\n"
            + "find 手机号          查询手机号的地址及类型(至少7位号码)\r\n"
            + "find 邮编            根据邮编查地址\r\n"
            + "find 区号            根据区号查地址\r\n"
            + "find 城市名          查询城市的邮编和区号\r\n"
            + "find 身份证          查询身份证\r\n"
            + "***************************\r\n"
            + "[例0]find 203.0.113.10查询IP为203.0.113.10所属区域\r\n"
            + "[例1]find 1350923查询手机号段为1350923的地址和类型\r\n"
            + "[例2]find 200336查询邮编为200336的地区\r\n"
            + "[例3]find 天津查询天津的邮编和区号\r\n";

        sqlDao.updateBySQLText(sql, new Object[]{"FIND", content});
    }

    /**
     * Guess-number help under GUESS. The rules describe four distinct digits 0-9, answered as
     * counts of right digits in the wrong place and in the right place, e.g. 3A1B.
     */
    private static void addGuessHelp(String sql) {
        String content = "***********guess***********\r\n"
            + "指令             功能\r\n"
            + "guess          进入猜数字游戏状态.\r\n"
            + "start          开始新游戏\r\n"
            + "quit           查看答案,并退出游戏\r\n"
            + "guess 4位数字    猜数字\r\n"
            + "***************************\r\n"
            + "游戏规则:\r\n"
            + "我随机生成了四个互不重复的数字[0-9],根据您猜的数字,返回几个数字正确,几个位置正确\r\n"
            + "返回结果3A1B表是您猜的4位数字,其中3个数字存在但位置不正确,1个数字位置匹配\r\n"
            + "[例0]guess进入游戏状态\r\n"
            + "[例1]start开始游戏\r\n"
            + "[例2]guess 5630输入猜的数字\r\n"
            + "[例3]quit退出本字猜测,并查看答案\r\n";

        sqlDao.updateBySQLText(sql, new Object[]{"GUESS", content});
    }

    /**
     * Cost help under COST. spend and save take an amount and an optional description, and list
     * takes an optional count below 10.
     */
    private static void addCostHelp(String sql) {
        String content = "***********cost***********\r\n"
            + "指令               功能\r\n"
            + "spend n desp   开支n元钱,desp为开销说明\r\n"
            + "save  n desp   存入n元钱\r\n"
            + "list            列出最近一条消费存款纪录\r\n"
            + "list n          列出最近n条消费纪录,n小于10\r\n"
            + "balance         列出当前收支平衡\r\n"
            + "reset           清除所有纪录\r\n"
            + "***************************\r\n"
            + "[例0]spend 100 买衣服\r\n"
            + "[例1]save 1000\r\n"
            + "[例2]list 5阅读3个笑话\r\n"
            + "[例3]balance\r\n"
            + "[例4]reset\r\n";

        sqlDao.updateBySQLText(sql, new Object[]{"COST", content});
    }

    /**
     * Help for the xkx MUD under XKX. The header row and the help line contain tab characters, so
     * their alignment depends on how the client renders tabs.
     */
    private static void addXkxHelp(String sql) {
        String content = "***********xkx***********\r\n"
            + "指令            \t功能\r\n"
            + "xkx           进入侠客行游戏状态.\r\n"
            + "start         开始游戏.\r\n"
            + "quit          断开游戏,并退出游戏状态.\r\n"
            + "help    \t    查看帮助.\r\n"
            + "***************************\r\n"
            + "[例0]xkx start连接侠客行MUD服务器\r\n"
            + "[例1]xkx help查看帮助\r\n"
            + "[例2]xkx quit退出游戏\r\n"
            + "[Tip]在MUD游戏中,用户自定义指令不生效\r\n";
        sqlDao.updateBySQLText(sql, new Object[]{"XKX", content});
    }

    /**
     * Help for the hy MUD under HY. It uses the same layout and tab characters as the xkx text,
     * differing only in names.
     */
    private static void addHyHelp(String sql) {
        String content = "***********hy***********\r\n"
            + "指令            \t功能\r\n"
            + "hy            进入海洋2007游戏状态.\r\n"
            + "start         开始游戏.\r\n"
            + "quit          断开游戏,并退出游戏状态.\r\n"
            + "help    \t    查看帮助.\r\n"
            + "***************************\r\n"
            + "[例0]hy start连接海洋2007MUD服务器\r\n"
            + "[例1]hy help查看帮助\r\n"
            + "[例2]hy quit退出游戏\r\n"
            + "[Tip]在MUD游戏中,用户自定义指令不生效\r\n";
        sqlDao.updateBySQLText(sql, new Object[]{"HY", content});
    }

    /**
     * Novel help under NOVEL. list accepts a title, n plus a novel number, or b plus a bookmark
     * number. next and pre take an optional page count, and the tip caps bookmarks at 5 per user.
     */
    private static void addNovelHelp(String sql) {
        String content = "***********novel***********\r\n"
            + "指令            \t 功能\r\n"
            + "novel            进入阅读小说状态.\r\n"
            + "top              查看推荐小说列表.\r\n"
            + "search 内容      按名称和作者搜索小说(每页10条)\r\n"
            + "type             查看小说种类\r\n"
            + "list 小说名称    阅读小说.\r\n"
            + "list n小说编号   阅读小说.\r\n"
            + "list b书签编号   从书签位置开始阅读\r\n"
            + "set 书签编号     将当前页设置成书签\r\n"
            + "next             阅读下一页\r\n"
            + "pre              阅读上一页\r\n"
            + "***************************\r\n"
            + "[例0]novel top查看当前热门小说\r\n"
            + "[例1]novel type查看小说种类\r\n"
            + "[例2]novel search 琼瑶  搜索出所有名称或作者含有'琼瑶'的小说\r\n"
            + "[例3]novel search 武侠小说  搜索出所有武侠小说小说\r\n"
            + "[例4]novel search n 查询下一页的结果\r\n"
            + "[例5]novel search p 查询上一页的结果\r\n"
            + "[例6]novel list n100开始阅读编号为100的小说\r\n"
            + "[例7]novel list b2阅读第二个书签对应的页码\r\n"
            + "[例8]novel list 第一次亲密接触  阅读‘第一次亲蜜接触’\r\n"
            + "[例9]novel next向下跳转1页\r\n"
            + "[例10]novel next 3向下跳转3页\r\n"
            + "[例11]novel pre向上跳转1页\r\n"
            + "[例12]novel pre 3向上跳转3页\r\n"
            + "[例13]novel set 3将当前页设置到第3个书签\r\n"
            + "[Tip]一个用户最多可以拥有5个书签\r\n";
        sqlDao.updateBySQLText(sql, new Object[]{"NOVEL", content});
    }

    /**
     * Flash help under FLASH. Each subcommand opens an MSN activity window for games, audio or TV,
     * and the text ends with two tips about resources and the pplive plugin.
     */
    private static void addFlashHelp(String sql) {
        String content = "***********flash***********\r\n"
            + "指令            \t功能\r\n"
            + "flash         进入flash状态.\r\n"
            + "game          flash游戏/搞笑\r\n"
            + "music         音乐/相声/英语听力/小品/评书\r\n"
            + "tv            使用media player看电视\r\n"
            + "pplive        使用pplive看电视\r\n"
            + "***************************\r\n"
            + "[例0]flash game打开msn活动窗口,玩flash游戏\r\n"
            + "[例1]flash music打开msn活动窗口,听mp3\r\n"
            + "[例2]flash tv打开msn活动窗口,观看电视\r\n"
            + "[例3]flash pplive打开msn活动窗口,使用pplive观看电视\r\n"
            + "[Tip1]flash的所有资源将定期更新,评书和小品还在整理中.\r\n"
            + "个别资源因为网速等原因不能使用,敬请谅解.\r\n"
            + "[Tip2]使用pplive方便,机器人会帮助您安装pplive插件.\r\n";
        sqlDao.updateBySQLText(sql, new Object[]{"FLASH", content});
    }

    /**
     * Dictionary help under FY. The examples show translation in both directions, Chinese to
     * English and English to Chinese.
     */
    private static void addFyHelp(String sql) {
        String content = "***********fy***********\r\n"
            + "指令            \t功能\r\n"
            + "fy            进入翻译状态\r\n"
            + "***************************\r\n"
            + "[例0]fy 中国 为你提供'中国'的英文\r\n"
            + "[例1]fy china为您提供'china'的中国\r\n";
        // Like every other add method, this issues one statement per call with the code first. It
        // runs only when the method is called, and main as written calls only addHelp.
        sqlDao.updateBySQLText(sql, new Object[]{"FY", content});
    }

}

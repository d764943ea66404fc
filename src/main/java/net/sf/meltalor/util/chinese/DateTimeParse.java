/*
 * Parses a Chinese date-time phrase into a Calendar. The input is first rewritten so that Chinese
 * numerals become Arabic digits. Extraction starts from the current time with hour, minute and
 * second set to zero. getDate must find a day expression or the parse fails. The hour, minute,
 * year and month steps then change the same Calendar in turn, and each appends the exact text it
 * recognised to its own buffer. In strict mode those pieces, joined as year, month, date, hour,
 * minute, must reproduce the whole rewritten input.
 */
package net.sf.meltalor.util.chinese;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 中文日期解析
 */
public class DateTimeParse {

    protected static Logger logger = Logger.getLogger(DateTimeParse.class);

    /**
     * Pairs of a regex alternation of Chinese numeral characters and the digit that replaces them;
     * "两" is treated as 2.
     */
    private static final String[][] CHINESE_DIGIT1 = { { "一|壹", "1" },
        { "二|两|贰", "2" }, { "三|叁", "3" }, { "四|肆", "4" }, { "五|伍", "5" },
        { "六|陆", "6" }, { "七|柒", "7" }, { "八|捌", "8" }, { "九|玖", "9" },
        { "零", "0" }, };

    /**
     * Rows of {context pattern, unit regex, replacement}, applied in order once single digits are
     * already Arabic. Examples: "2十日" becomes "20日", "2十5" becomes "25", "月十5" becomes "月15", and
     * a 十 between two non-digits becomes "10". 百 and 千 before a non-digit become "00" and "000".
     */
    private static final Object[][] CHINESE_DIGIT2 = { { Pattern.compile("\\d+(十|拾)\\D"), "十|拾", "0" },
        { Pattern.compile("\\d(十|拾)\\d"), "十|拾", "" },
        { Pattern.compile("\\D?(十|拾)\\d"), "十|拾", "1" },
        { Pattern.compile("\\D(十|拾)\\D"), "十|拾", "10" },
        { Pattern.compile("(百|佰)\\D"), "百|佰", "00" },
        { Pattern.compile("(千|仟)\\D"), "千|仟", "000" }, };

    /**
     * Pulls the first run of digits out of each matched fragment, such as 40 from "点40分".
     */
    private static Pattern PATTERN_DIGIT = Pattern.compile("\\d+");

    /** 解析中文日期时间字符串 */
    public static Calendar parse(String dateTime) {
        // Lenient form: returns whatever was recognised, even if other text is left over.
        return parse(dateTime, false);
    }

    /** 解析中文日期时间字符串 */
    public static Calendar parse(String dateTime, boolean isMatched) {
        try {
            if (dateTime == null || dateTime.length() == 0) {
                return null;
            }
            // Later steps only match Arabic digits, so this rewrite must come first.
            dateTime = convertToDigit(dateTime);

            // A field that no step sets keeps today's value; time fields that no step sets stay at
            // zero.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            // Without a day expression there is nothing to anchor on, so the phrase is rejected.
            StringBuffer dateSb = new StringBuffer();
            if (!getDate(calendar, dateTime, dateSb)) {
                return null;
            }

            StringBuffer hourSb = new StringBuffer();
            StringBuffer minuteSb = new StringBuffer();

            StringBuffer yearSb = new StringBuffer();
            StringBuffer monthSb = new StringBuffer();
            StringBuffer datTimeSb = new StringBuffer();

            // getHour and getMinute get the original rewritten string, not the date buffer, so
            // they may match text anywhere in it.
            getHour(calendar, dateTime, hourSb);
            getMinute(calendar, dateTime, minuteSb);

            getYear(calendar, dateTime, yearSb);
            getMonth(calendar, dateTime, monthSb);

            // The join order fixes the accepted word order in strict mode: "明天9点40分" yields "" +
            // "" + "明天" + "9点" + "40分", equal to the input, so a Calendar for tomorrow at 09:40 is
            // returned.
            datTimeSb.append(yearSb).append(monthSb).append(dateSb);
            datTimeSb.append(hourSb).append(minuteSb);

            if (!isMatched || dateTime.equals(datTimeSb.toString())) {
                return calendar;
            } else {
                return null;
            }
        } catch (Exception ex) {
            // Any runtime failure, such as a keyword at the very end that charAt reads past, is
            // logged and ends as null.
            logger.error(ex, ex);
        }
        return null;
    }

    /** 把中文数字转换成阿拉伯数字 */
    private static String convertToDigit(String dateTime) {
        // replaceAll treats the first element as a regex, so each alternation replaces every
        // listed variant at once.
        for (String[] chineseDigit : CHINESE_DIGIT1) {
            dateTime = dateTime
                    .replaceAll(chineseDigit[0], chineseDigit[1]);
        }

        for (Object[] chineseDigit : CHINESE_DIGIT2) {
            Pattern pattern = (Pattern) chineseDigit[0];
            Matcher matcher = pattern.matcher(dateTime);
            // Each hit is replaced by the first equal text in the current string, with only the
            // unit character swapped for the row's replacement; for example "三月十五日" becomes
            // "3月15日".
            while (matcher.find()) {
                String find = matcher.group();
                dateTime = dateTime.replaceFirst(find, find.replaceFirst(
                        (String) chineseDigit[1], (String) chineseDigit[2]));
            }
        }
        // Spaces are dropped so that strict mode can compare against the joined fragments, which
        // contain none.
        dateTime = dateTime.replaceAll(" ", "");
        return dateTime;
    }

    /** 获取日期 */
    private static boolean getDate(Calendar calendar, String dateTime,
            StringBuffer dataSb) {
        // An explicit day number wins over weekday and relative-day words.
        Pattern patternDate = Pattern.compile("\\d{1,2}(日|号)");
        String match = null;

        Matcher m = patternDate.matcher(dateTime);
        if (m.find()) {
            match = m.group();
            m = PATTERN_DIGIT.matcher(match);
            m.find();

            String digit = m.group();
            calendar.set(Calendar.DATE, Integer.parseInt(digit));
            dataSb.append(match);
            return true;
        }

        char dayChar = 0;
        int index;
        int relative = 0;

        // The weekday keywords are tried in this order, and the character right after the keyword
        // picks the day.
        if ((index = dateTime.indexOf("星期")) != -1) {
            dayChar = dateTime.charAt(index + 2);
            match = "星期";
        } else if ((index = dateTime.indexOf("礼拜")) != -1) {
            dayChar = dateTime.charAt(index + 2);
            match = "礼拜";
        } else if ((index = dateTime.indexOf("周")) != -1) {
            dayChar = dateTime.charAt(index + 1);
            match = "周";
        }

        if (index != -1) {
            // A preceding 下 or 上 shifts the result by a week, and the prefix becomes part of the
            // recognised text.
            if (index > 0) {
                if (dateTime.charAt(index - 1) == '下') {
                    relative = 1;
                    match = "下" + match;
                } else if (dateTime.charAt(index - 1) == '上') {
                    relative = -1;
                    match = "上" + match;
                }
            }
            // Setting DAY_OF_WEEK moves to that weekday within the calendar's current week, and
            // the first day of that week depends on the default locale. Any other character leaves
            // the date unchanged but is still counted as matched.
            switch (dayChar) {
            case '1':
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                break;
            case '2':
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                break;
            case '3':
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                break;
            case '4':
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                break;
            case '5':
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                break;
            case '6':
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                break;
            case '日':
            case '天':
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                break;
            }
            if (relative != 0) {
                calendar.add(Calendar.DAY_OF_YEAR, relative * 7);
            }
            // The weekday character is kept so that "下周3" is reproduced exactly in strict mode.
            match += dayChar;
            dataSb.append(match);
            return true;
        }

        // "大前天"/"大后天" must be checked before "前天"/"后天", which they contain
        if (dateTime.indexOf("昨天") != -1) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            dataSb.append("昨天");
            return true;
        } else if (dateTime.indexOf("大前天") != -1) {
            calendar.add(Calendar.DAY_OF_MONTH, -3);
            dataSb.append("大前天");
            return true;
        } else if (dateTime.indexOf("前天") != -1) {
            calendar.add(Calendar.DAY_OF_MONTH, -2);
            dataSb.append("前天");
            return true;
        } else if (dateTime.indexOf("今天") != -1) {
            calendar.add(Calendar.DAY_OF_MONTH, 0);
            dataSb.append("今天");
            return true;
        } else if (dateTime.indexOf("明天") != -1) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            dataSb.append("明天");
            return true;
        } else if (dateTime.indexOf("大后天") != -1) {
            calendar.add(Calendar.DAY_OF_MONTH, 3);
            dataSb.append("大后天");
            return true;
        } else if (dateTime.indexOf("后天") != -1) {
            calendar.add(Calendar.DAY_OF_MONTH, 2);
            dataSb.append("后天");
            return true;
        }
        return false;
    }

    /** 获取时钟 */
    private static boolean getHour(Calendar calendar, String dateTime,
            StringBuffer hourSb) {
        // Weekday digits are masked so that "周35点" (from "周3 5点") gives hour 5 instead of matching
        // "35点".
        dateTime = dateTime.replaceAll("周\\d{1}", "周 ");
        dateTime = dateTime.replaceAll("星期\\d{1}", "星期 ");
        dateTime = dateTime.replaceAll("礼拜\\d{1}", "礼拜 ");
        // 上午 is accepted and kept in the match, but only 下午 changes the hour.
        Pattern patternHour = Pattern.compile("([上下]午)?\\d{1,2}点");
        String match = null;

        Matcher m = patternHour.matcher(dateTime);
        if (m.find()) {
            match = m.group();
            m = PATTERN_DIGIT.matcher(match);
            m.find();

            String digit = m.group();
            int hour = Integer.parseInt(digit);
            // An out-of-range number keeps only its last digit, so "35点" becomes 5.
            if (hour > 23) {
                hour = Integer.parseInt(digit.substring(digit.length() - 1));
            }

            // "下午3点" gives 3 + 12 = 15.
            if (match.indexOf("下午") != -1) {
                hour += 12;
            }
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            hourSb.append(match);
            return true;
        }
        return false;
    }

    /** 获取分钟数 */
    private static boolean getMinute(Calendar calendar, String dateTime,
            StringBuffer minuteSb) {
        String match = null;
        // The 点半 and 刻 forms append text without "点", because the hour fragment already ends with
        // 点.
        if (dateTime.indexOf("点半") != -1) {
            calendar.set(Calendar.MINUTE, 30);
            minuteSb.append("半");
            return true;
        } else if (dateTime.indexOf("点1刻") != -1) {
            calendar.set(Calendar.MINUTE, 15);
            minuteSb.append("1刻");
            return true;
        } else if (dateTime.indexOf("点3刻") != -1) {
            calendar.set(Calendar.MINUTE, 45);
            minuteSb.append("3刻");
            return true;
        } else if (dateTime.indexOf("此时") != -1) {
            minuteSb.append("此时");
            return true;
        }

        // The second alternative catches "点40" with no trailing 分. The leading 点 is stripped below
        // so it is not counted twice in strict mode.
        Pattern patternMinute = Pattern
                .compile("(\\d{1,2}分)|(点\\p{Digit}{1,2}分?)");
        Matcher m = patternMinute.matcher(dateTime);
        if (m.find()) {
            match = m.group();
            m = PATTERN_DIGIT.matcher(match);

            m.find();
            String digit = m.group();
            calendar.set(Calendar.MINUTE, Integer.parseInt(digit));
            if (match.startsWith("点")) {
                match = match.substring(1);
            }
            minuteSb.append(match);
            return true;
        }
        return false;
    }

    /** 获取年 */
    private static void getYear(Calendar calendar, String dateTime,
            StringBuffer yearSb) {
        // A digit year is set literally, so "12年" sets year 12, not a two-digit shorthand.
        Pattern patternYear = Pattern.compile("\\d+年");
        String match = null;

        Matcher m = patternYear.matcher(dateTime);
        if (m.find()) {
            match = m.group();
            m = PATTERN_DIGIT.matcher(match);
            m.find();

            String digit = m.group();
            calendar.set(Calendar.YEAR, Integer.parseInt(digit));
            yearSb.append(match);
            return;
        }

        // Relative years are offsets from the current year. They apply only when no digit year is
        // present.
        if (dateTime.indexOf("明年") != -1) {
            calendar.add(Calendar.YEAR, 1);
            yearSb.append("明年");
        } else if (dateTime.indexOf("后年") != -1) {
            calendar.add(Calendar.YEAR, 2);
            yearSb.append("后年");
        } else if (dateTime.indexOf("去年") != -1) {
            calendar.add(Calendar.YEAR, -1);
            yearSb.append("去年");
        } else if (dateTime.indexOf("前年") != -1) {
            calendar.add(Calendar.YEAR, -2);
            yearSb.append("前年");
        }
    }

    /** 获取月 */
    private static void getMonth(Calendar calendar, String dateTime,
            StringBuffer monthSb) {
        Pattern patternMonth = Pattern.compile("\\d{1,2}月");
        String match = null;
        Matcher m = patternMonth.matcher(dateTime);
        if (m.find()) {
            match = m.group();
            m = PATTERN_DIGIT.matcher(match);
            m.find();

            String digit = m.group();
            // Calendar months are zero-based, so "3月" sets MONTH to 2.
            calendar.set(Calendar.MONTH, Integer.parseInt(digit) - 1);
            monthSb.append(match);
            return;
        }

        // Relative months apply only when no numbered month is present.
        if (dateTime.indexOf("下月") != -1) {
            calendar.add(Calendar.MONTH, 1);
            monthSb.append("下月");
        } else if (dateTime.indexOf("上月") != -1) {
            calendar.add(Calendar.MONTH, -1);
            monthSb.append("上月");
        }
    }

    /**
     * Demonstrates a strict parse and prints the result as a two-digit year with month, day, hour
     * and minute.
     */
    public static void main(String[] args) {
        String dateTime = "明天9点40分";
        Calendar calendar = parse(dateTime, true);
        SimpleDateFormat format = new SimpleDateFormat("yy年MM月dd日HH时mm分");
        System.out.println(format.format(calendar.getTime()));
    }
}

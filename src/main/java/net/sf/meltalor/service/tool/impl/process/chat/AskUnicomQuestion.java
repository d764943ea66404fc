/*
 * Matches free-text content against predefined questions and answers from the database, using
 * keyword sets and a synonym map. match gets a question id from matchKeyword, which tries every
 * question's first keyword set before any second keyword set. It then queries that question by id
 * and copies its answer into the message. The question list, synonym map and keyword list are
 * loaded lazily through the shared Cache, under fixed keys and with ConstantField refresh periods.
 * isContainUnicomKeyword is a separate test for any keyword substring.
 */
package net.sf.meltalor.service.tool.impl.process.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.meltalor.service.tool.impl.ConstantField;
import net.sf.meltalor.util.Cache;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;
import net.sf.meltalor.util.message.InstanceMessage;

public class AskUnicomQuestion
{
    /**
     * Both collaborators are static and looked up from Spring when the class initialises, so every
     * instance shares them.
     */
    private static Cache  cache  = (Cache)SpringInstance.getBean("cache");

    private static TiSqlDao sqlDao = (TiSqlDao)SpringInstance.getBean("sqlDao");

    /**
     * Returns the same msg with its text replaced by the answer. It returns null, leaving msg
     * untouched, when no keywords match or the id query returns no rows.
     */
    public InstanceMessage match(InstanceMessage msg, String content)
    {
        Integer questionId = matchKeyword(content);
        if (questionId == null)
        {
            return null;
        }
        List<UnicomQuestion> question = sqlDao.qryBySQLName("QRY_UNICOM_QUESTION", new Object[] {questionId},
                UnicomQuestion.class);
        if (question.size() == 0)
        {
            return null;
        }
        msg.setText(question.get(0).getAnswer());
        return msg;
    }

    private List<UnicomQuestion> getUnicomQuestion()
    {
        List<UnicomQuestion> questions = (List<UnicomQuestion>)cache.getFromCache("UNICOM_QUESTION");
        if (questions == null)
        {
            questions = sqlDao.qryBySQLName("QRY_UNICOM_QUESTIONS", null, UnicomQuestion.class);
            cache.putInCache("UNICOM_QUESTION", questions, ConstantField.REFRESH_HOUR);
        }
        return questions;
    }
    private List<String> getUnicomKeywords()
    {
        List<String> keywords = (List<String>)cache.getFromCache("CACHE_UNICOM_KEYWORD");
        if (keywords == null)
        {
            keywords = new ArrayList<String>();
            List<Map> list = sqlDao.qryBySQLName("QRY_UNICOM_KEYWORD", null);
            for(Map map : list)
            {
                // Each row contributes its KEYWORD_NAME value, and duplicates are kept.
                keywords.add(map.get("KEYWORD_NAME").toString());
            }
            cache.putInCache("CACHE_UNICOM_KEYWORD", keywords, ConstantField.REFRESH_DAY);
            return keywords;
        }
        else
        {
            return keywords;
        }
    }
    /**
     * Builds a two-way synonym map. For example, a row with WORD "a" and SYNONYMY "b,c" gives
     * a→[b,c], b→[a,c] and c→[b,a]. A later row that uses the same word overwrites the earlier
     * entry.
     */
    private Map<String, String[]> getSynonymy()
    {
        Map<String, String[]> synonymyMap = (Map<String, String[]>)cache.getFromCache("CACHE_SYNONYMY_MAP");
        if (synonymyMap == null)
        {
            synonymyMap = new HashMap<String, String[]>();
            List<Map> list = sqlDao.qryBySQLName("QRY_SYNONYMYS", null);
            for (Map map : list)
            {
                // Splits on ASCII or full-width commas and semicolons.
                String[] value = map.get("SYNONYMY").toString().split(",|，|;|；");
                String key = map.get("WORD").toString();
                synonymyMap.put(key, value);
                // each synonym maps to the group with itself replaced by the word
                for (int i = 0; i < value.length; i++)
                {
                    // A fresh copy is needed for each synonym, because writing the key into value
                    // itself would also change the array already stored under the key.
                    String[] t = new String[value.length];
                    System.arraycopy(value, 0, t, 0, value.length);
                    t[i] = key;
                    synonymyMap.put(value[i], t);
                }
            }
            cache.putInCache("CACHE_SYNONYMY_MAP", synonymyMap, ConstantField.REFRESH_HOUR);
            return synonymyMap;
        }
        return synonymyMap;
    }

    /**
     * The first question in list order wins, and the first keyword set takes priority over the
     * second.
     */
    private Integer matchKeyword(String content)
    {
        Map<String, String[]> synonymyMap = getSynonymy();
        Integer id = matchKeyword1(content, synonymyMap);
        if (id != null)
        {
            return id;
        }
        return matchKeyword2(content, synonymyMap);
    }
    /**
     * A question matches when each of its first keywords appears in the content, either directly
     * or through any one of its synonyms. A keyword that is absent and has no synonym entry fails
     * the question. An empty keyword array matches any content.
     */
    private Integer matchKeyword1(String content, Map<String, String[]> synonymyMap)
    {
        List<UnicomQuestion> questions = getUnicomQuestion();
        for (UnicomQuestion question : questions)
        {
            String[] keywords = question.getKeyword1s();
            if (keywords == null)
            {
                continue;
            }

            // The loop counter is declared outside the loop so it survives it: reaching
            // keywords.length means every keyword passed, while a break leaves it smaller. For
            // example, with [a, x], a found through its synonym b, and x absent with no synonyms,
            // i stops at 1.
            int i = 0;
            for (i = 0; i < keywords.length; i++)
            {
                if (content.indexOf(keywords[i]) == -1)
                {
                    String[] syn = synonymyMap.get(keywords[i]);
                    if (syn == null)
                    {
                        break;
                    }
                    int j = 0;
                    for (j = 0; j < syn.length; j++)
                    {
                        if (content.indexOf(syn[j]) != -1)
                        {
                            break;
                        }
                    }
                    // j reaching syn.length means none of the synonyms appear in the content.
                    if (j == syn.length)
                    {
                        break;
                    }
                }
            }
            if (i == keywords.length)
            {
                return question.getQuestionId();
            }
        }
        return null;
    }
    private Integer matchKeyword2(String content, Map<String, String[]> synonymyMap)
    {
        List<UnicomQuestion> questions = getUnicomQuestion();
        for (UnicomQuestion question : questions)
        {
            String[] keywords = question.getKeyword2s();
            if (keywords == null)
            {
                continue;
            }
            int i = 0;
            for (i = 0; i < keywords.length; i++)
            {
                // A blank keyword makes the question fail here. In matchKeyword1 an empty keyword
                // would pass, because indexOf("") is 0 for any content.
                if (keywords[i].trim().length() == 0)
                {
                    break;
                }
                if (content.indexOf(keywords[i]) == -1)
                {
                    String[] syn = synonymyMap.get(keywords[i]);
                    if (syn == null)
                    {
                        break;
                    }
                    int j = 0;
                    for (j = 0; j < syn.length; j++)
                    {
                        if (content.indexOf(syn[j]) != -1)
                        {
                            break;
                        }
                    }
                    if (j == syn.length)
                    {
                        break;
                    }
                }
            }
            if (i == keywords.length)
            {
                return question.getQuestionId();
            }
        }
        return null;
    }
    /**
     * A plain substring test with no synonym lookup. It returns true at the first hit and false
     * for an empty keyword list.
     */
    public boolean isContainUnicomKeyword(String content)
    {
        List<String> keywords = getUnicomKeywords();
        for (String keyword : keywords)
        {
            if (content.contains(keyword))
            {
                return true;
            }
        }
        return false;
    }
}

package net.sf.meltalor.service.tool.download;

import java.util.List;
import java.util.Map;

import net.sf.meltalor.util.CharConvert;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.chinese.Sentence;
import net.sf.meltalor.util.chinese.SentenceParse;
import net.sf.meltalor.util.chinese.WordSegment;
import net.sf.meltalor.util.db.TiSqlDao;

/**
 * 聊天语料管理(ChatManageFrame使用):ChatInChinese读取和学习的问题与答案
 */
public class ChatManage {
	private static final int PAGE_SIZE = 20;
	private static final String PROVIDER = "MANAGE";

	private TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");

	public List<Question> qryQuestion(String content) {
		return sqlDao.qryBySQLName("QRY_CHATQUESTION_SEARCH", new Object[] { content.toLowerCase() }, Question.class);
	}

	/**
	 * @param page 从1开始的页码
	 */
	public List<Question> qryQuestion(int page) {
		int start = (page - 1) * PAGE_SIZE + 1;
		return sqlDao.qryPageRecordsBySqlName("QRY_CHATQUESTION_ALL", new Object[] { start, start + PAGE_SIZE }, Question.class);
	}

	public List<Answer> qryAnswer(Question question) {
		return sqlDao.qryBySQLName("QRY_CHATANSWER_QUESTIONID", new Object[] { question.getQuestionId() }, Answer.class);
	}

	public void delQuestion(Question question) {
		sqlDao.updateBySQLName("DEL_CHATANSWER_QUESTIONID", new Object[] { question.getQuestionId() });
		sqlDao.updateBySQLName("DEL_CHATRELATION_QUESTIONID", new Object[] { question.getQuestionId() });
		sqlDao.updateBySQLName("DEL_CHATQUESTION", new Object[] { question.getQuestionId() });
	}

	public void delAnswer(Answer answer) {
		sqlDao.updateBySQLName("DEL_CHATRELATION_ANSWERID", new Object[] { answer.getAnswerId() });
		sqlDao.updateBySQLName("DEL_CHATANSWER", new Object[] { answer.getAnswerId() });
		// 没有答案的问题重新待学习
		sqlDao.updateBySQLName("MOD_CHATQUESTION_UNANSWERED", null);
	}

	/**
	 * 新问题(没有编号)按聊天时的分词存入,再把答案加到问题上
	 */
	public void add(Question question, Answer answer) {
		if (question == null) {
			return;
		}
		if (question.getQuestionId() == null) {
			question.setQuestionId(addQuestion(question.getContent()));
		}
		if (answer == null) {
			return;
		}
		Integer answerId = nextSequence();
		sqlDao.updateBySQLName("ADD_CHATANSWER", new Object[] { answerId, answer.getContent(), PROVIDER });
		sqlDao.updateBySQLName("ADD_CHATRELATION", new Object[] { question.getQuestionId(), answerId });
		sqlDao.updateBySQLName("MOD_CHATQUESTION_ANSWER", new Object[] { question.getQuestionId() });
		answer.setAnswerId(answerId);
	}

	private Integer addQuestion(String content) {
		// 与管理服务交给聊天的内容相同:半角,小写
		content = CharConvert.toSBCS(content).toLowerCase();
		String segment = WordSegment.segment(content).trim().toLowerCase();
		Sentence sentence = SentenceParse.parse(segment);
		List<Map> list = sqlDao.qryBySQLName("QRY_CHATQUESTION", new Object[] { sentence.getKeywords() });
		if (list.size() > 0) {
			return new Integer(list.get(0).get("QUESTIONID").toString());
		}
		Integer questionId = nextSequence();
		sqlDao.updateBySQLName("ADD_CHATQUESTION", new Object[] { questionId, content, sentence.getKeywords(),
				sentence.getTrunkString(), null });
		return questionId;
	}

	private Integer nextSequence() {
		List<Map> list = sqlDao.qryBySQLName("QRY_SEQUENCE", null);
		return new Integer(list.get(0).get("SEQUENCE").toString());
	}
}

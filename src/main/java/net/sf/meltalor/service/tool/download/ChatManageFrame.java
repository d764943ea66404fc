/*
 * Swing window for browsing and editing question and answer data held by a ChatManage instance.
 * Each widget is created lazily by its getter and placed at fixed pixel bounds on a null-layout
 * panel. The five buttons share this object as action listener, and actionPerformed dispatches on
 * their action commands to search, page-load, delete and add routines that call ChatManage.
 * Selecting a question fires valueChanged, which fills the answer list from the first selected
 * question. main launches the Spring context, then builds and shows the frame.
 */
package net.sf.meltalor.service.tool.download;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.sf.meltalor.util.SpringInstance;

public class ChatManageFrame implements ActionListener , ListSelectionListener {

	private JFrame jFrame = null;
	private JPanel jContentPane = null;
	private JList jQuestion = null;
	private JList jAnswer = null;
	private JScrollPane jQuestionPanel = null;
	private JScrollPane jAnswerPanel = null;
	private JLabel jQuestionLabel = null;
	private JLabel jAnswerLabel = null;
	private JLabel jSearchLabel = null;
	private JButton jBtnAddAnswer = null;
	private JButton jBtnDelAnswer = null;
	private JButton jBtnDelQuestion = null;
	private JButton jBtnPage = null;
	private JButton jBtnSearch = null;
	private JComboBox jComboPage = null;
	private JTextField jQuestionText = null;
	private JTextField jAnswerText = null;
	private JTextField jSearchText = null;
	/**
	 * Backend for all queries and edits; the items put into both lists come from its results, so
	 * the casts to Question and Answer in the handlers rely on that.
	 */
	private ChatManage chatManage = new ChatManage();
	/**
	 * This method initializes jFrame
	 * 
	 * @return javax.swing.JFrame
	 */
	public JFrame getJFrame() {
		// Built once; later calls return the same frame. Closing the window ends the JVM.
		if (jFrame == null) {
			jFrame = new JFrame();
			// This 624x215 size is smaller than the component bounds, which reach x=780 and y=515;
			// main resizes to 800x600 before showing.
			jFrame.setSize(new Dimension(624, 215));
			jFrame.setTitle("聊天语料管理");
			jFrame.setContentPane(getJContentPane());
			jFrame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					System.exit(0);
				}
			});
		}
		return jFrame;
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			// With no layout manager each child must set its own bounds, or it stays zero-sized
			// and does not show.
			jContentPane.setLayout(null);
			jContentPane.add(getQuestionLabel());
			jContentPane.add(getAnswerLabel());
			jContentPane.add(getQuestionPanel());
			jContentPane.add(getAnswerPanel());
			jContentPane.add(getQuestionText());
			jContentPane.add(getAnswerText());
			jContentPane.add(getDelQuestion());
			jContentPane.add(getAddAnswer());
			jContentPane.add(getDelAnswer());
			jContentPane.add(getBtnPage());
			jContentPane.add(getComboPage());
			jContentPane.add(getSearchLabel());
			jContentPane.add(getSearchText());
			jContentPane.add(getSearch());
		}
		return jContentPane;
	}

	/**
	 * This method initializes jQuestionLabel	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getQuestionLabel() {
		if (jQuestionLabel == null) {
			jQuestionLabel = new JLabel("问题:");
			jQuestionLabel.setBounds(20, 20, 50, 20);
		}
		return jQuestionLabel;
	}
	/**
	 * This method initializes jSearchLabel	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getSearchLabel() {
		if (jSearchLabel == null) {
			jSearchLabel = new JLabel("搜索:");
			jSearchLabel.setBounds(20, 450, 50, 20);
		}
		return jSearchLabel;
	}

	/**
	 * This method initializes jAnswerLabel	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getAnswerLabel() {
		if (jAnswerLabel == null) {
			jAnswerLabel = new JLabel("答案:");
			jAnswerLabel.setBounds(20, 360, 50, 20);
		}
		return jAnswerLabel;
	}

	/**
	 * This method initializes jQuestionPanel	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getQuestionPanel() {
		if (jQuestionPanel == null) {
			jQuestionPanel = new JScrollPane(getQuestionList());
			jQuestionPanel.setBounds(80, 20, 700, 300);
		}
		return jQuestionPanel;
	}

	/**
	 * This method initializes jQuestion	
	 * 	
	 * @return javax.swing.JList	
	 */
	private JList getQuestionList() {
		if (jQuestion == null) {
			jQuestion = new JList();
			// A DefaultListModel is needed here because search, loadQuestion and valueChanged cast
			// the model to it to clear and refill it.
			jQuestion.setModel(new DefaultListModel());
			jQuestion.repaint();
			// Ties question selection to the answer-list refresh in valueChanged.
			jQuestion.addListSelectionListener(this);
		}
		return jQuestion;
	}

	/**
	 * This method initializes jAnswerPanel	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getAnswerPanel() {
		if (jAnswerPanel == null) {
			jAnswerPanel = new JScrollPane(getAnswerList());
			jAnswerPanel.setBounds(80, 360, 700, 50);
		}
		return jAnswerPanel;
	}

	/**
	 * This method initializes jAnswer	
	 * 	
	 * @return javax.swing.JList	
	 */
	private JList getAnswerList() {
		if (jAnswer == null) {
			jAnswer = new JList();
			// Also a DefaultListModel, which valueChanged casts to when filling answers.
			jAnswer.setModel(new DefaultListModel());
		}
		return jAnswer;
	}

	/**
	 * This method initializes jQuestionText	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getQuestionText() {
		if (jQuestionText == null) {
			jQuestionText = new JTextField();
			jQuestionText.setBounds(80, 330, 700, 20);
		}
		return jQuestionText;
	}

	/**
	 * This method initializes jAnswerText	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getAnswerText() {
		if (jAnswerText == null) {
			jAnswerText = new JTextField();
			jAnswerText.setBounds(80, 420, 700, 20);
		}
		return jAnswerText;
	}
	/**
	 * This method initializes jSearchText	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getSearchText() {
		if (jSearchText == null) {
			jSearchText = new JTextField();
			jSearchText.setBounds(80, 450, 500, 20);
		}
		return jSearchText;
	}

	private JButton getSearch(){
		if(jBtnSearch == null){
			jBtnSearch = new JButton("Search");
			// The action command is the string actionPerformed compares; changing it here needs
			// the matching branch changed there.
			jBtnSearch.setActionCommand("search");
			jBtnSearch.setBounds(600, 450, 100, 20);
			jBtnSearch.addActionListener(this);
		}
		return jBtnSearch;
	}
	/**
	 * This method initializes jBtnDelQuestion	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getDelQuestion() {
		if (jBtnDelQuestion == null) {
			jBtnDelQuestion = new JButton("Del Question");
			jBtnDelQuestion.setActionCommand("delquestion");
			jBtnDelQuestion.setBounds(220, 490, 120, 25);
			jBtnDelQuestion.addActionListener(this);
		}
		return jBtnDelQuestion;
	}

	/**
	 * This method initializes jBtnAddAnswer	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getAddAnswer() {
		if (jBtnAddAnswer == null) {
			jBtnAddAnswer = new JButton("Add");
			jBtnAddAnswer.setActionCommand("add");
			jBtnAddAnswer.setBounds(360, 490, 120, 25);
			jBtnAddAnswer.addActionListener(this);
		}
		return jBtnAddAnswer;
	}

	/**
	 * This method initializes jBtnDelAnswer	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getDelAnswer() {
		if (jBtnDelAnswer == null) {
			jBtnDelAnswer = new JButton("Del Answer");
			jBtnDelAnswer.setActionCommand("delanswer");
			jBtnDelAnswer.setBounds(500, 490, 120, 25);
			jBtnDelAnswer.addActionListener(this);
		}
		return jBtnDelAnswer;
	}

	/**
	 * This method initializes jBtnPage	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getBtnPage() {
		if (jBtnPage == null) {
			jBtnPage = new JButton("Page");
			jBtnPage.setActionCommand("page");
			jBtnPage.setBounds(640, 490, 70, 25);
			jBtnPage.addActionListener(this);
		}
		return jBtnPage;
	}

	/**
	 * This method initializes jComboPage	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getComboPage() {
		if (jComboPage == null) {
			jComboPage = new JComboBox();
			jComboPage.setBounds(720, 490, 60, 25);
			// No items are ever added, so editing is how the user types the page number that
			// loadQuestion reads.
			jComboPage.setEditable(true);
		}
		return jComboPage;
	}

	public static void main(String[] args) {
		SpringInstance.launch("spring_config.xml");
		ChatManageFrame frm = new ChatManageFrame();
		JFrame jf = frm.getJFrame();
		// Enlarges the frame so the fixed bounds, up to x=780 and y=515, fit.
		jf.setSize(800,600);
		jf.setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		// Commands matching no branch do nothing.
		if(command.equals("page")){
			loadQuestion();
		}else if(command.equals("delquestion")){
			delQuestion();
		}else if(command.equals("delanswer")){
			delAnswer();
		}else if(command.equals("add")){
			add();
		}else if(command.equals("search")){
			search();
		}
	}
	private void search(){
		String content = jSearchText.getText().trim();
		// Blank or whitespace-only text is ignored; the query gets the trimmed text.
		if(content.length() == 0)
			return;
		List<Question> questions = chatManage.qryQuestion(content);
		// A null result leaves the shown list untouched, while an empty list clears it.
		if(questions == null ) return;
		DefaultListModel model = (DefaultListModel)jQuestion.getModel();
		model.clear();
		for(Question question : questions){
			model.addElement(question);
		}
		jQuestion.repaint();
	}
	private void loadQuestion(){
		// Accepts only 1 to 9 digits after trimming, e.g. "12" passes while "abc" or "1234567890"
		// returns early. Nine digits top out at 999,999,999, so parseInt below cannot overflow.
		if(jComboPage.getSelectedItem() == null || !jComboPage.getSelectedItem().toString().trim().matches("\\d{1,9}")) return;
		List<Question> questions = chatManage.qryQuestion(Integer.parseInt(jComboPage.getSelectedItem().toString().trim()));
		if(questions == null ) return;
		DefaultListModel model = (DefaultListModel)jQuestion.getModel();
		model.clear();
		for(Question question : questions){
			model.addElement(question);
		}
		jQuestion.repaint();
	}
	private void delQuestion(){
		// Each selected question is deleted in turn; the shown list is not reloaded here.
		Object [] objects = jQuestion.getSelectedValues();
		for(Object object : objects){
			chatManage.delQuestion((Question)object);
		}
	}
	private void delAnswer(){
		Object [] objects = jAnswer.getSelectedValues();
		for(Object object : objects){
			chatManage.delAnswer((Answer)object);
		}
	}
	private void add(){
		Question question = null;
		Answer answer = null;
		// Typed question text takes priority and builds a new Question; otherwise the first
		// selected question is reused, or null if none is selected.
		if(jQuestionText.getText().trim().length() > 0){
			question = new Question();
			question.setContent(jQuestionText.getText().trim());
		}else{
			Object [] questions = jQuestion.getSelectedValues();
			if(questions.length > 0){
				question = (Question)questions[0];
			}
		}
		// An answer is built only from non-blank text, so add may receive a null question, a null
		// answer, or both.
		if(jAnswerText.getText().trim().length() > 0){
			answer = new Answer();
			answer.setContent(jAnswerText.getText().trim());
		}
		chatManage.add(question, answer);
	}
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Runs on every selection change; with several questions selected only the first drives
		// the answer list, and clearing the selection leaves the answers as they are.
		Object [] objects = jQuestion.getSelectedValues();
		if(objects.length == 0) return;
		List<Answer> answers = chatManage.qryAnswer((Question)objects[0]);
		if(answers == null ) return;
		DefaultListModel model = (DefaultListModel)jAnswer.getModel();
		model.clear();
		for(Answer answer : answers){
			model.addElement(answer);
		}
		jAnswer.repaint();
	}

}

/*
 * Exports music groups and their tracks from the database to an XML file. Under a "list" root,
 * each group row becomes an "m" element labelled with its name. Each group element holds one "m"
 * element per track, carrying the track id, type "1" and the title as its label. Row maps are read
 * with upper-case column keys.
 */
package net.sf.meltalor.service.game.test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 把音乐列表生成xml数据
 */
public final class GenerateMusicListXML {
	/**
	 * Looked up when the object is created, so SpringInstance.launch must run before construction,
	 * as main does.
	 */
	private TiSqlDao sqlDao = (TiSqlDao)SpringInstance.getBean("sqlDao");
	private String qryGroup = "select g.groupid, g.name from t_music_group g";
	private String qryMusic = "select m.musicid,m.title,m.singer,m.song_filename,m.lrc_filename from t_music m where m.groupid =?";
	
	public static void main(String[] args) throws Throwable {
		SpringInstance.launch("spring_config.xml");
		// The first argument is the output path; without one, a fixed default file is written.
		new GenerateMusicListXML().generateGroup(args.length > 0 ? args[0] : "c:\\list.xml");
	}
	
	public void generateGroup(String fileName) throws Exception{
		List groups = sqlDao.qryBySQLText(qryGroup, null);
		Element root = new Element("list");//根标记名称，参数为标记名称
		Document doc = new Document(root);
		for(int i = 0; i < groups.size(); i++){
			Map map = (Map)groups.get(i);
			Element group = new Element("m");
			root.addContent(group);
			group.setAttribute("label", map.get("NAME").toString());
			// The group id is parsed from the GROUPID column text and passed as the single bind
			// parameter of the track query.
			int groupId = Integer.parseInt(map.get("GROUPID").toString());
			generateMusic(group, groupId);
		}
		XMLOutputter out = new XMLOutputter();//输出样式
		// Pretty-printed, with GB2312 declared as the encoding.
		out.setFormat(Format.getPrettyFormat().setEncoding("GB2312"));
		FileOutputStream fos = new FileOutputStream(new File(fileName));
		out.output(doc, fos);
	}
	
	private void generateMusic(Element group, int groupId){
		List musics = sqlDao.qryBySQLText(qryMusic, new Object[]{groupId});
		for(int i = 0; i < musics.size(); i++){
			Map map = (Map)musics.get(i);
			Element music = new Element("m");
			music.setAttribute("id", map.get("MUSICID").toString());
			music.setAttribute("type", "1");
			music.setAttribute("label", map.get("TITLE").toString());
			group.addContent(music);
		}
	}

}

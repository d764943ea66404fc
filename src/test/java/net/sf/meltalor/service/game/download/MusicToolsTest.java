/*
 * Checks two music tools: GenerateMusicListXML writes the groups from T_MUSIC_GROUP with their
 * titles from T_MUSIC as nested m elements. DownloadMusic fetches each src in a list into a
 * directory, skipping files already there and those the host does not serve. Each test works in
 * its own temporary directory.
 */
package net.sf.meltalor.service.game.download;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.sf.meltalor.service.game.test.GenerateMusicListXML;
import net.sf.meltalor.service.tool.impl.Recorder;
import net.sf.meltalor.util.SpringInstance;
import net.sf.meltalor.util.db.TiSqlDao;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The music list written from the music tables, and the music fetched from the music host (the web stand-in).
 */
public class MusicToolsTest {

	@TempDir
	File dir;

	@Test
	public void listOfTheGroupsAndTheirMusic() throws Throwable {
		TiSqlDao sqlDao = (TiSqlDao) SpringInstance.getBean("sqlDao");
		sqlDao.updateBySQLText("INSERT INTO T_MUSIC_GROUP (GROUPID, NAME) VALUES (7, '相声')", null);
		sqlDao.updateBySQLText("INSERT INTO T_MUSIC (MUSICID, GROUPID, TITLE) VALUES (71, 7, '卖吊票')", null);
		File list = new File(dir, "list.xml");
		GenerateMusicListXML.main(new String[] {list.getPath()});
		// The file is read as GB2312 and the whitespace around line breaks is removed, so the
		// check doesn't depend on indentation.
		String xml = new String(Files.readAllBytes(list.toPath()), "GB2312").replaceAll("\\s*\\n\\s*", "");
		assertTrue(xml.contains("<m label=\"相声\"><m id=\"71\" type=\"1\" label=\"卖吊票\" /></m>"), xml);
	}

	@Test
	public void downloadEachSrcSkippingWhatIsThere() throws Throwable {
		Recorder.web();
		File list = new File(dir, "list.xml");
		Files.write(list.toPath(), ("<list><m src=\"down.asp?file=qlx.mp3\"/><m><m src=\"down.asp?file=none.mp3\"/>"
				+ "<m src=\"down.asp?file=old.mp3\"/></m></list>").getBytes());
		// old.mp3 exists beforehand with the content old, which must survive the run.
		Files.write(Paths.get(dir.getPath(), "old.mp3"), "old".getBytes());
		// The target directory is passed with a trailing slash.
		DownloadMusic.main(new String[] {list.getPath(), dir.getPath() + "/"});
		// The fetched bytes must equal the recorded page for qlx.mp3.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/web/pages/www.2vmm.cn/mtv/down.asp@file=qlx.mp3")),
				Files.readAllBytes(Paths.get(dir.getPath(), "qlx.mp3")));
		// No page is served for none.mp3, so no file may be left behind.
		assertFalse(new File(dir, "none.mp3").exists());
		assertEquals("old", new String(Files.readAllBytes(Paths.get(dir.getPath(), "old.mp3"))));
	}
}

/*
 * Exercises the disk browser on folders made under storage. Each test checks the title, a phone
 * path ending in '/', and the rows shown after a selection or command.
 */
package jalvavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class FileBrowserTest extends PhoneTest {

	@Test
	public void firstScreenListsMobileFoldersFirst() throws Exception {
		new File(storage, "a/mobile/music").mkdirs();
		new File(storage, "a/mobile/notes.txt").createNewFile();
		new File(storage, "a/mobile/docs").mkdirs();
		start();
		// The first screen opens /a/mobile/, the default start folder.
		assertEquals("/a/mobile/", screen().getTitle());
		String[] r = rows();
		// Four rows: "..", the two folders in either order, then notes.txt last.
		assertEquals(4, r.length);
		assertEquals("..", r[0]);
		assertEquals("notes.txt", r[3]);
	}

	@Test
	public void openFolderThenDotDotAndUpGoBack() throws Exception {
		new File(storage, "a/mobile/music/rock").mkdirs();
		new File(storage, "a/mobile/music/song.mp3").createNewFile();
		start();
		select("music");
		assertEquals("/a/mobile/music/", screen().getTitle());
		assertArrayEquals(new String[] { "..", "rock", "song.mp3" }, rows());
		// Both ".." and Up lead back to the parent folder.
		select("..");
		assertEquals("/a/mobile/", screen().getTitle());
		select("music");
		press("Up");
		assertEquals("/a/mobile/", screen().getTitle());
		assertArrayEquals(new String[] { "..", "music" }, rows());
	}

	@Test
	public void changeDriveOpensMobileOfTheChosenRoot() throws Exception {
		start();
		press("Change Drive");
		select("/a/");
		assertEquals(0, rows().length);
		press("Upload");
		// Upload on this empty list must leave m.fb.mainwinlist showing.
		assertSame(m.fb.mainwinlist, screen());
		// A root made after start still appears, since Change Drive lists the roots anew, sorted.
		new File(storage, "b/mobile/card.txt").getParentFile().mkdirs();
		new File(storage, "b/mobile/card.txt").createNewFile();
		press("Change Drive");
		assertArrayEquals(new String[] { "/a/", "/b/" }, rows());
		select("/b/");
		// Choosing a root opens its mobile folder.
		assertEquals("/b/mobile/", screen().getTitle());
		assertArrayEquals(new String[] { "..", "card.txt" }, rows());
	}

	@Test
	public void aboutShowsVersionAndFreeMemoryThenReturns() throws Exception {
		start();
		press("About");
		Form about = (Form) screen();
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < about.size(); i++) {
			text.append(((StringItem) about.get(i)).getText());
		}
		assertTrue(text.toString(), text.toString().startsWith("JalvaVex v0.3"));
		// (?s) lets .* cross the line breaks in the joined texts.
		assertTrue(text.toString(), text.toString().matches("(?s).*Free memory: \\d+KB.*"));
		press("OK");
		assertSame(m.fb.mainwinlist, screen());
	}
}

/*
 * Drives the account settings screens. newAccount fills the form fields directly, and each test
 * checks the list rows, the active and inactive images, values read back through m.sh, and the
 * jalvavex_accounts record store. Names act as keys: adding or renaming to a name already in use
 * changes nothing. Persistence is tested by restarting with MicroEmulator's file record store,
 * which PhoneTest places under a temporary user.home.
 */
package jalvavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest extends PhoneTest {

	@Test
	public void newFormHasTheDefaultsAndOkAddsTheAccount() throws Exception {
		start();
		press("Settings");
		// With no accounts, Edit and Delete do nothing. Since press fails on a missing command,
		// the list must stay on screen for New.
		assertEquals(0, rows().length);
		press("Edit");
		press("Delete");
		press("New");
		assertEquals("", m.sh.t_acc_name.getString());
		assertEquals("21", m.sh.t_port.getString());
		assertEquals("anonymous", m.sh.t_login.getString());
		assertEquals("/", m.sh.t_dir.getString());
		assertEquals("/a/mobile/", m.sh.t_start_dir.getString());
		assertEquals(0, m.sh.sort.getSelectedIndex());
		m.sh.t_acc_name.setString("home");
		press("OK");
		assertArrayEquals(new String[] { "home" }, rows());
	}

	@Test
	public void aNameAlreadyUsedAndAnEmptyPortAddNothing() throws Exception {
		start();
		newAccount("home", "h", "21", "u", "p");
		// A second account named home is ignored, so the list keeps one row.
		newAccount("home", "other", "21", "u", "p");
		assertArrayEquals(new String[] { "home" }, rows());
		press("New");
		m.sh.t_acc_name.setString("noport");
		m.sh.t_port.setString("");
		try {
			// The empty port makes OK throw NumberFormatException out through press, and reaching
			// fail would mean it was accepted.
			press("OK");
			fail("an empty port was taken");
		} catch (NumberFormatException e) {
		}
		assertTrue(screen() instanceof Form);
		press("Cancel");
		assertArrayEquals(new String[] { "home" }, rows());
	}

	@Test
	public void editRenameDeleteAndMakeActive() throws Exception {
		start();
		newAccount("a", "h", "21", "u", "p");
		newAccount("b", "h", "21", "u", "p");
		select("b");
		// The active account gets active_acc, and the other row gets inactive_acc.
		assertSame(m.sh.active_acc, ((List) screen()).getImage(1));
		assertSame(m.sh.inactive_acc, ((List) screen()).getImage(0));
		highlight("b");
		press("Edit");
		assertEquals("b", m.sh.t_acc_name.getString());
		m.sh.t_acc_name.setString("c");
		m.sh.t_host.setString("newhost");
		press("OK");
		assertArrayEquals(new String[] { "a", "c" }, rows());
		assertSame(m.sh.active_acc, ((List) screen()).getImage(1));
		assertEquals("newhost", m.sh.ac.getAccountByName("c").host);
		highlight("a");
		press("Edit");
		// Renaming a to c, a name in use, changes nothing, so c keeps host newhost.
		m.sh.t_acc_name.setString("c");
		m.sh.t_host.setString("ignored");
		press("OK");
		assertArrayEquals(new String[] { "a", "c" }, rows());
		assertEquals("newhost", m.sh.ac.getAccountByName("c").host);
		highlight("c");
		press("Edit");
		// Renaming c to a is ignored in the same way, so c stays active in row 1 and deleting a
		// leaves only c.
		m.sh.t_acc_name.setString("a");
		press("OK");
		assertSame(m.sh.active_acc, ((List) screen()).getImage(1));
		highlight("a");
		press("Delete");
		assertArrayEquals(new String[] { "c" }, rows());
	}

	@Test
	public void saveKeepsAccountsAcrossARestart() throws Exception {
		// --rms file keeps the record store on disk under user.home, so the second start reads it
		// back.
		start("--rms", "file");
		newAccount("a", "", "2121", "user", "");
		newAccount("b", "h", "21", "u", "p");
		select("a");
		press("Save");
		assertSame(m.fb.mainwinlist, screen());
		assertEquals(2121, m.sh.port);
		assertEquals("user", m.sh.login);
		m.notifyDestroyed();
		start("--rms", "file");
		assertEquals(2121, m.sh.port);
		// An empty host and password come back as empty strings.
		assertEquals("", m.sh.host);
		assertEquals("", m.sh.pass);
		press("Settings");
		assertEquals(2, rows().length);
		List accounts = highlight("b");
		// Row order after the reload is not fixed, so the active image is looked for on whichever
		// row is not b.
		assertSame(m.sh.active_acc, accounts.getImage(accounts.getSelectedIndex() == 0 ? 1 : 0));
	}

	@Test
	public void cancelDoesNotWriteTheRecordStore() throws Exception {
		start();
		newAccount("a", "h", "21", "u", "p");
		select("a");
		press("Cancel");
		assertSame(m.fb.mainwinlist, screen());
		// Opening with false needs the store to exist already, and it must hold no records.
		assertEquals(0, RecordStore.openRecordStore("jalvavex_accounts", false).getNumRecords());
	}

	@Test
	public void diskBrowserSortsFilesByTheActiveAccountsSorting() throws Exception {
		// Modified times are 100 s apart in array order, so b.txt is oldest and a.txt newest.
		String[] names = { "b.txt", "C.txt", "a.txt" }; // oldest first
		for (int i = 0; i < names.length; i++) {
			File f = new File(storage, "a/mobile/" + names[i]);
			f.getParentFile().mkdirs();
			f.createNewFile();
			f.setLastModified(1000000000000L + i * 100000L);
		}
		start();
		newAccount("s", "h", "21", "u", "p");
		select("s");
		// Expected rows for modes 1 to 4: names ignoring case (so C after b), names reversed,
		// oldest first, newest first.
		String[][] sorted = { { "a.txt", "b.txt", "C.txt" }, { "C.txt", "b.txt", "a.txt" },
				{ "b.txt", "C.txt", "a.txt" }, { "a.txt", "C.txt", "b.txt" } };
		for (int mode = 1; mode <= 4; mode++) {
			highlight("s");
			press("Edit");
			m.sh.sort.setSelectedIndex(mode, true);
			press("OK");
			press("Save");
			// Leaving and reentering mobile reloads it under the new sort, and rows 1 to 3 skip
			// the ".." row.
			select("..");
			select("mobile");
			assertArrayEquals(sorted[mode - 1], java.util.Arrays.copyOfRange(rows(), 1, 4));
			press("Settings");
		}
	}
}

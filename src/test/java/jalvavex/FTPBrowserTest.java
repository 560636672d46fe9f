package jalvavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.message.MessageResourceFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.zaldetec.UnixFileParser;
import com.zaldetec.WindowsFileParser;

public class FTPBrowserTest extends PhoneTest {

	FtpServer server;
	File home;
	/**
	 * Read from the listener once the server runs; aServerThatHangsUpShowsWhy overwrites it before
	 * connecting.
	 */
	int port;

	@Before
	public void startServer() throws Exception {
		home = tmp.newFolder("ftp");
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port, and the bound one is read back after start.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("phone");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		// WritePermission lets the user store, make and delete, which the upload, make-directory
		// and delete tests depend on.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		// Saving the user here is what lets a login with this name and password succeed, while
		// errorsReachTheScreenAsAnAlert relies on any other password failing.
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		// a welcome of several lines, the middle one not starting with the code
		Files.write(tmp.newFile("FtpStatus.gen").toPath(), "220=Welcome\\nto the test server\\nService ready".getBytes());
		MessageResourceFactory messages = new MessageResourceFactory();
		messages.setCustomMessageDirectory(tmp.getRoot());
		factory.setMessageResource(messages.createMessageResource());
		server = factory.createServer();
		server.start();
		port = ((DefaultFtpServer) server).getListener("default").getPort();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the MIDlet with an active account for the server, and connects with FTP. */
	void connect(String pass) throws Exception {
		start();
		newAccount("ftp", "127.0.0.1", String.valueOf(port), "phone", pass);
		// Selecting the row marks the account active, Save goes back to m.fb.mainwinlist, and its
		// FTP command starts the connection.
		select("ftp");
		press("Save");
		press("FTP");
	}

	/** Waits for the FTP list of that folder, loaded. */
	void awaitList(String dir) throws Exception {
		// A ticker still on the list counts as not yet loaded, and the title must match too, e.g.
		// "/docs/" after opening docs from the root.
		await(() -> screen() == m.ftpb.mainwinlist && m.ftpb.mainwinlist.getTicker() == null
				&& dir.equals(screen().getTitle()));
	}

	byte[] write(File f, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding with the size makes the content repeatable, and the returned array lets the test
		// compare bytes after the transfer.
		new Random(size).nextBytes(data);
		// Folders such as storage/a/mobile may not exist before the MIDlet starts, so the parents
		// are made here.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return data;
	}

	/** Waits for the transfer form to say Completed, then presses its OK. */
	void awaitCompletedThenOk() throws Exception {
		// The status text is read from the form's first item.
		await(() -> screen() instanceof Form
				&& "Completed".equals(((StringItem) ((Form) screen()).get(0)).getText()));
		press("OK");
	}

	@Test
	public void connectListsFoldersFirstAndTheLogHidesThePassword() throws Exception {
		new File(home, "docs").mkdirs();
		write(new File(home, "a.txt"), 10);
		connect("secret");
		awaitList("/");
		// By name a.txt sorts before docs, so docs coming first shows that folders lead; the root
		// has no ".." row.
		assertArrayEquals(new String[] { "docs", "a.txt" }, rows());
		press("Transfer Log");
		assertTrue(Arrays.asList(rows()).contains("> PASS ****"));
		// The whole log is searched, so the password must not appear on any line, not only the
		// PASS one.
		assertFalse(Arrays.toString(rows()).contains("secret"));
		press("Cancel");
		awaitList("/");
	}

	@Test
	public void browseFoldersThatHoldOnlyFoldersOrNothing() throws Exception {
		new File(home, "docs/empty").mkdirs();
		connect("secret");
		awaitList("/");
		select("docs");
		awaitList("/docs/");
		// Folders below the root gain a ".." row, and a folder with nothing in it lists only that
		// row.
		assertArrayEquals(new String[] { "..", "empty" }, rows());
		select("empty");
		awaitList("/docs/empty/");
		assertArrayEquals(new String[] { ".." }, rows());
		// Both ".." and Up go up one level.
		select("..");
		awaitList("/docs/");
		press("Up");
		awaitList("/");
	}

	@Test
	public void downloadFetchesTheSameBytesIntoTheDiskFolder() throws Exception {
		// The name holds a space, which must survive from the listing through to the stored file.
		byte[] data = write(new File(home, "big file.bin"), 50000);
		connect("secret");
		awaitList("/");
		select("big file.bin");
		awaitCompletedThenOk();
		awaitList("/");
		// Downloads land in the disk browser's folder, /a/mobile/ by default, which this machine
		// keeps under storage/a/mobile.
		assertArrayEquals(data, Files.readAllBytes(new File(storage, "a/mobile/big file.bin").toPath()));
		press("Disk");
		// The disk browser must show the new file without further steps.
		await(() -> screen() == m.fb.mainwinlist && Arrays.asList(rows()).contains("big file.bin"));
	}

	@Test
	public void uploadSendsTheSameBytesIntoTheFtpFolder() throws Exception {
		byte[] data = write(new File(storage, "a/mobile/up.bin"), 70000);
		new File(home, "docs").mkdirs();
		connect("secret");
		awaitList("/");
		select("docs");
		awaitList("/docs/");
		// Disk leaves the FTP side in /docs/, which is where the selected file gets uploaded.
		press("Disk");
		select("up.bin");
		awaitCompletedThenOk();
		assertEquals(m.fb.mainwinlist, screen());
		assertArrayEquals(data, Files.readAllBytes(new File(home, "docs/up.bin").toPath()));
		press("FTP");
		// Going back to FTP lists /docs/ anew, now with up.bin in it.
		await(() -> screen() == m.ftpb.mainwinlist && Arrays.asList(rows()).contains("up.bin"));
	}

	@Test
	public void makeDirectoryAndDeleteFolderAndFile() throws Exception {
		write(new File(home, "old.txt"), 10);
		connect("secret");
		awaitList("/");
		press("Make directory");
		m.ftpb.mkd_dirname.setString("new");
		press("OK");
		awaitList("/");
		assertArrayEquals(new String[] { "new", "old.txt" }, rows());
		assertTrue(new File(home, "new").isDirectory());
		// The test uses highlight, not select, because selecting a folder would open it, while
		// Delete acts on the highlighted row.
		highlight("new");
		press("Delete");
		awaitList("/");
		highlight("old.txt");
		press("Delete");
		awaitList("/");
		// An empty root shows no rows at all, and the server's home is empty as well.
		assertEquals(0, rows().length);
		assertEquals(0, home.list().length);
		// On an empty list, Download and then Delete must both keep the list on screen. Because
		// press looks each command up on the current screen, a changed screen would fail the
		// second press.
		press("Download");
		press("Delete");
		assertEquals(m.ftpb.mainwinlist, screen());
	}

	@Test
	public void disconnectThenFtpConnectsAnewInTheUploadDir() throws Exception {
		new File(home, "docs/inner").mkdirs();
		connect("secret");
		awaitList("/");
		select("docs");
		awaitList("/docs/");
		press("Disconnect");
		// Disconnect clears connected and leaves QUIT as the last line of the log.
		assertFalse(m.ftpb.connected);
		assertEquals("> QUIT", last(m.ftpb.ftp));
		press("Disk");
		// FTP after Disk connects again, starting in the account's folder "/" rather than in
		// /docs/.
		press("FTP");
		awaitList("/");
		select("docs");
		awaitList("/docs/");
		assertArrayEquals(new String[] { "..", "inner" }, rows());
		// Destroying the MIDlet also ends the log with QUIT.
		m.destroyApp(true);
		assertEquals("> QUIT", last(m.ftpb.ftp));
	}

	/**
	 * Walks the whole log and returns its final entry, or null when the log is empty.
	 */
	static String last(org.jibble.simpleftp.SimpleFTP ftp) {
		java.util.Enumeration e = ftp.getLog();
		String line = null;
		while (e.hasMoreElements()) {
			line = (String) e.nextElement();
		}
		return line;
	}

	@Test
	public void errorsReachTheScreenAsAnAlert() throws Exception {
		connect("wrong");
		await(() -> screen() instanceof Alert);
		// A wrong password gives an alert whose text mentions log in.
		assertTrue(((Alert) screen()).getString().contains("log in"));
		// The server must see the connection closed after the failed login.
		await(() -> ((DefaultFtpServer) server).getServerContext().getFtpStatistics().getCurrentConnectionNumber() == 0);
	}

	@Test
	public void aServerThatHangsUpShowsWhy() throws Exception {
		// A loopback socket accepts one connection and closes it at once without a greeting, so
		// the client meets end of stream while waiting for the 220 reply and the alert shows that
		// reason.
		ServerSocket hangsUp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = hangsUp.accept()) {
			} catch (IOException e) {
			}
		}).start();
		port = hangsUp.getLocalPort();
		connect("secret");
		await(() -> screen() instanceof Alert);
		assertTrue(((Alert) screen()).getString().contains("End of stream"));
		hangsUp.close();
	}

	@Test
	public void nothingListeningAndUploadBeforeConnectingShowAnAlert() throws Exception {
		write(new File(storage, "a/mobile/up.bin"), 10);
		// With the server stopped nothing listens on port, so connecting fails with an alert
		// mentioning Connect.
		server.stop();
		connect("secret");
		await(() -> screen() instanceof Alert && ((Alert) screen()).getString().contains("Connect"));
		// The alert is left through its dismiss command.
		press(Alert.DISMISS_COMMAND.getLabel());
		press("Disk");
		// Selecting a file on the disk browser uploads it, and without a connection that gives an
		// FTP Upload alert.
		select("up.bin");
		await(() -> screen() instanceof Alert && ((Alert) screen()).getString().contains("FTP Upload"));
		press(Alert.DISMISS_COMMAND.getLabel());
		assertEquals(m.fb.mainwinlist, screen());
	}

	/**
	 * Unix lines keep the size in field 4 and the name from field 8 on, with a run of spaces
	 * counting as one gap. "total 8" has too few fields and the link line starts with l, so both
	 * give null. Windows lines hold <DIR> or the size in field 2 and the name from field 3.
	 */
	@Test
	public void parsersReadUnixAndWindowsListings() {
		UnixFileParser unix = new UnixFileParser();
		assertEquals("d docs", unix.parse("drwxr-xr-x 2 user group 4096 Dec 12 14:42 docs"));
		// Field 7 here is a year instead of a time, and the double space before it does not shift
		// the field count.
		assertEquals("f 50000 big file.bin", unix.parse("-rw-r--r-- 1 user group 50000 Dec 12  2025 big file.bin"));
		assertEquals(null, unix.parse("total 8"));
		assertEquals(null, unix.parse("lrwxrwxrwx 1 user group 4 Dec 12 14:42 link -> docs"));
		assertEquals(null, unix.parse(""));
		WindowsFileParser windows = new WindowsFileParser();
		assertEquals("d docs", windows.parse("12-12-26  02:42PM       <DIR>          docs"));
		assertEquals("f 50000 big file.bin", windows.parse("12-12-26  02:42PM                50000 big file.bin"));
		assertEquals(null, windows.parse(""));
	}
}

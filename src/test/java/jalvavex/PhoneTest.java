package jalvavex;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts jalvavex.mftp headless in MicroEmulator with the phone stand-in on a temporary storage
 * folder, and works its screens through their own commands.
 */
public abstract class PhoneTest {

	static {
		// MicroEmulator keeps a file record store under user.home, read once a run
		try {
			// Set in a static block, so every run starts with an empty store.
			System.setProperty("user.home", java.nio.file.Files.createTempDirectory("home").toString());
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File storage;
	mftp m;

	@Before
	public void makeStorage() throws Exception {
		storage = tmp.newFolder("storage");
		// The stub registry reads fs.root on every call, so each test browses its own storage.
		System.setProperty("fs.root", storage.getPath());
	}

	/** Starts the MIDlet as the phone does, and waits for its first screen. */
	mftp start(String... extra) throws Exception {
		String[] args = new String[extra.length + 4];
		System.arraycopy(extra, 0, args, 0, extra.length);
		// --usesystemclassloader loads the MIDlet with the test's class loader, which the cast to
		// mftp needs.
		System.arraycopy(new String[] { "--usesystemclassloader", "--impl", "phone.PhoneImplementation", "jalvavex.mftp" },
				0, args, extra.length, 4);
		Headless.main(args);
		m = (mftp) MIDletBridge.getCurrentMIDlet();
		// m.fb is checked first, since it may still be null right after start.
		await(() -> m.fb != null && screen() == m.fb.mainwinlist);
		return m;
	}

	/** From a browser: Settings, New, the account's fields, OK; ends on the account list. */
	void newAccount(String name, String host, String port, String login, String pass) throws Exception {
		// Settings is pressed only from a browser; a further account is added straight from the
		// account list.
		if (!"Accounts".equals(screen().getTitle())) {
			press("Settings");
		}
		press("New");
		m.sh.t_acc_name.setString(name);
		m.sh.t_host.setString(host);
		m.sh.t_port.setString(port);
		m.sh.t_login.setString(login);
		m.sh.t_pass.setString(pass);
		press("OK");
	}

	Displayable screen() {
		return Display.getDisplay(m).getCurrent();
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	void await(Condition c) throws Exception {
		// Every wait gives up after 10 seconds and reports the current screen, so a hang fails
		// with context.
		long end = System.currentTimeMillis() + 10000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on " + describe(screen()));
			}
			Thread.sleep(20);
		}
	}

	static String describe(Displayable d) {
		if (d instanceof List) {
			return d.getTitle() + " " + java.util.Arrays.toString(rows((List) d));
		}
		return d == null ? "no screen" : d.getTitle();
	}

	static String[] rows(List l) {
		String[] r = new String[l.size()];
		for (int i = 0; i < r.length; i++) {
			r[i] = l.getString(i);
		}
		return r;
	}

	String[] rows() {
		return rows((List) screen());
	}

	/** Gives the current screen's command of that label to its listener. */
	void press(String label) throws Exception {
		Displayable d = screen();
		// These accessors are not public API, so they are reached by reflection.
		Vector commands = (Vector) call(d, "getCommands");
		for (Object c : commands) {
			if (((Command) c).getLabel().equals(label)) {
				((CommandListener) call(d, "getCommandListener")).commandAction((Command) c, d);
				settle();
				return;
			}
		}
		// An unknown label fails with the screen described instead of being ignored.
		throw new AssertionError("no command " + label + " on " + describe(d));
	}

	/** Moves the cursor to the row of that text on the current list. */
	List highlight(String row) {
		List l = (List) screen();
		int i = java.util.Arrays.asList(rows(l)).indexOf(row);
		if (i < 0) {
			throw new AssertionError("no row " + row + " on " + describe(l));
		}
		// This only moves the cursor; no command reaches the listener.
		l.setSelectedIndex(i, true);
		return l;
	}

	/** Selects the row of that text on the current list, as the select key does. */
	void select(String row) throws Exception {
		List l = highlight(row);
		((CommandListener) call(l, "getCommandListener")).commandAction(List.SELECT_COMMAND, l);
		settle();
	}

	/** Waits until the display has shown what the MIDlet set so far. */
	void settle() throws Exception {
		final boolean[] done = new boolean[1];
		// callSerially runs only after pending display events, so done turns true once earlier
		// work has been shown.
		Display.getDisplay(m).callSerially(() -> done[0] = true);
		await(() -> done[0]);
	}

	static Object call(Displayable d, String name) throws Exception {
		// getDeclaredMethod on Displayable finds only methods declared there, not in its
		// subclasses.
		Method method = Displayable.class.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(d);
	}
}

/*
 * Shows the device file system as a list of folders followed by files, lets the user move between
 * directories and drive roots, and passes a chosen file's path and size to the host for upload.
 * browseDir creates the list and its commands. ShowFileManagerMainWin then re-reads curdir through
 * ListFolders and ListFiles every time it redraws. commandAction turns a selection into a ChDir
 * plus redraw, or into an upload. curdir, cur_root and cur_dir_subfolders_cnt are shared by these
 * methods, and the count must come from the same listing as the rows, because it decides whether a
 * selected row is a folder.
 */
package jalvavex;

import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class FileBrowser implements CommandListener {

	Image file = null;
	Image folder = null;

	String curdir = "";
	String[] roots;
	String cur_root;
	/**
	 * Reused by every method that reads the file system; each opens, uses and closes its own
	 * connection before the next one does.
	 */
	FileConnection fc;
	List mainwinlist;
	/**
	 * A loop index shared by several methods, so a method looping over it must not call another
	 * method that loops over it.
	 */
	int i;
	Display disp;
	/**
	 * When set, the next enterFileMode re-reads the directory instead of re-showing the old list.
	 */
	boolean overupd = false;
	SettingsHandler sh;
	List sel_root = null;
	String[] files_temp;
	/**
	 * The write offset into files_temp for getFilesFromDir, advanced by each directory's file
	 * count.
	 */
	int g_point = 0;
	/**
	 * The number of folder rows, including "..", at the top of mainwinlist; ListFolders resets and
	 * recounts it on every call.
	 */
	int cur_dir_subfolders_cnt = 0;

	boolean action_success = true;

	mftp pm_host;

	Command open_file = new Command("Upload", Command.ITEM, 1);
	Command about = new Command("About", Command.ITEM, 1);
	Command settings = new Command("Settings", Command.ITEM, 1);
	Command select_drive = new Command("Change Drive", Command.ITEM, 1);
	Command up = new Command("Up", Command.ITEM, 2);

	Command ftp_mode = new Command("FTP", Command.ITEM, 1);

	Command open = new Command("Open", Command.ITEM, 0);
	Command cancel2 = new Command("Cancel", Command.CANCEL, 2);

	/**
	 * Both icons are loaded once and shared by every row of every listing.
	 */
	public FileBrowser(mftp host, Display display, SettingsHandler Sh) {
		sh = Sh;
		try {
			file = Image.createImage("/icons/file.png");
			folder = Image.createImage("/icons/folder.png");
			disp = display;
			pm_host = host;
		} catch (Exception e) {
			HandleError(e, "FileBrowser constructor");
		}
	}

	public void enterFileMode() {
		if (overupd == true) {
			overupd = false;
			ShowFileManagerMainWin();
		} else {
			disp.setCurrent(mainwinlist);
		}
	}

	/**
	 * Clearing action_success lets commandAction skip the redraw after a directory change that
	 * raised an error.
	 */
	public void HandleError(Exception what, String where) {
		action_success = false;
		Alert ErrorOut = new Alert("Exception occured", what.toString() + " : "
				+ what.getMessage() + " : ocurred at " + where, null,
				AlertType.ERROR);
		ErrorOut.setTimeout(Alert.FOREVER);

		System.err.println("[JALVAVEX EXCEPTION]: " + what.toString() + " : "
				+ what.getMessage() + " : ocurred at " + where);
		disp.setCurrent(ErrorOut);
	}

	public void browseDir(String dir) {
		// Takes the first three characters as the root, so "/a/mobile/" gives "/a/"; a path
		// shorter than three characters makes substring throw.
		cur_root = dir.substring(0, 3);
		curdir = dir;

		mainwinlist = new List("", List.IMPLICIT);
		mainwinlist.addCommand(open_file);
		mainwinlist.addCommand(up);
		mainwinlist.addCommand(ftp_mode);
		mainwinlist.addCommand(select_drive);
		mainwinlist.addCommand(settings);
		mainwinlist.addCommand(about);
		mainwinlist.setCommandListener(this);
		ShowFileManagerMainWin();

	}

	/**
	 * Appends the files of dir, then of each subfolder in turn, into files_temp starting at
	 * g_point. Element 0 of each listing is a placeholder and is skipped, so files_temp must
	 * already be allocated large enough by the caller.
	 */
	public void getFilesFromDir(String dir) {
		String[] files = ListFiles(dir);
		System.arraycopy(files, 1, files_temp, g_point, files.length - 1);

		g_point += files.length - 1;
		files = null;
		String[] dirs = ListFolders(dir);

		for (int j = 1; j < dirs.length; j++) {
			System.out.println(dirs[j]);
			if (dirs[j].compareTo("..") != 0) {
				getFilesFromDir(dirs[j]);
			}
		}
		dirs = null;

	}

	/**
	 * Returns a placeholder at index 0, then an optional "..", then each listed name ending in
	 * "/". For "/a/mobile/" holding "pics/" and "x.txt" the result is ["", "..", "pics/"] and the
	 * count is 2. If an exception occurs, an alert is shown and the entries gathered so far are
	 * still returned.
	 */
	String[] ListFolders(String dir) {
		int point = 0;
		cur_dir_subfolders_cnt = 0;
		String[] res = new String[1000];
		res[0] = "";

		try {
			fc = null;
			fc = (FileConnection) Connector.open("file://" + dir);
			String[] files = fc.list();
			fc.close();
			fc = null;
			roots = FileSystemRegistry.listRoots();
			// This decides using curdir, not the dir argument: ".." is left out only at the
			// current root on a device with a single root.
			if (curdir.compareTo(cur_root) != 0 || roots.length > 1) {
				point = 1;
				res[1] = "..";
				cur_dir_subfolders_cnt++;
			}

			for (i = 0; i < files.length; i++) {
				if (files[i].endsWith("/")) {
					point++;
					res[point] = files[i];
					cur_dir_subfolders_cnt++;
				}
			}
			files = null;
		} catch (Exception e) {
			HandleError(e, "ListFolders");
		}

		String[] res2 = new String[point + 1];
		System.arraycopy(res, 0, res2, 0, point + 1);
		res = null;
		return res2;
	}

	/**
	 * Like ListFolders, but keeps only the names without a trailing "/", after a placeholder at
	 * index 0.
	 */
	String[] ListFiles(String dir) {
		int point = 0;
		String[] res = new String[1000];
		res[0] = "";
		String ext;
		// Starts empty so that a null connection yields only the placeholder.
		String[] files = new String[0];

		try {
			fc = null;
			fc = (FileConnection) Connector.open("file://" + dir);
			if (fc != null) {
				files = fc.list();
				fc.close();
			}
			fc = null;
			if (files != null) {
				for (i = 0; i < files.length; i++) {
					if (files[i].endsWith("/") == false) {
						ext = "";
						try {
							ext = files[i].substring(files[i].lastIndexOf('.') + 1);
							ext = ext.toLowerCase();
						} catch (Exception e) {
						}

						point++;
						res[point] = files[i];

					}
				}
			}
			files = null;
		} catch (Exception e) {
			HandleError(e, "ListFiles");
		}
		String[] res2 = new String[point + 1];
		System.arraycopy(res, 0, res2, 0, point + 1);
		return res2;
	}

	/**
	 * Returns the modification time from the connection, or 0 after showing an alert if it can't
	 * be read; each call opens its own connection.
	 */
	public long getTime(String filename) {
		long time = 0;
		try {
			fc = (FileConnection) Connector.open("file://" + filename);
			time = fc.lastModified();
			fc.close();
		} catch (Exception e) {
			HandleError(e, "getTime");
		}

		return time;
	}

	/**
	 * Folders are appended before files, and ListFolders resets cur_dir_subfolders_cnt on this
	 * same pass. Because of that, a row index below the count always refers to a folder.
	 */
	void ShowFileManagerMainWin() {
		mainwinlist.deleteAll();
		mainwinlist.setTitle(curdir);
		String dirname = "";
		
		try {
			String[] folders = ListFolders(curdir);
			for (i = 1; i < folders.length; i++) {
				dirname = folders[i];
				if (dirname != "..") {
					// With the final-slash flag, "pics/" becomes "pics".
					dirname = getLastURLPart(folders[i], true);
				}
				mainwinlist.append(dirname, folder);

			}

			String[] files = ListFiles(curdir);
			for (i = 1; i < files.length; i++) {
				// Strips any leading path, so only the bare file name is shown and later appended
				// to curdir.
				files[i] = getLastURLPart(files[i], false);
			}

			// A sort mode of 0 keeps the order the file system returned.
			byte sort_files = sh.sort_files;

			if (sort_files > 0) {
				sortFiles(files, sort_files);
			}

			for (i = 1; i < files.length; i++) {
				dirname = files[i];
				mainwinlist.append(dirname, file);
			}
			disp.setCurrent(mainwinlist);
		} catch (Exception e) {
			HandleError(e, "ShowFileManagerMainWin : Listing");
		}
	}

	/**
	 * Bubble-sorts elements 1 onward in place, leaving the placeholder at 0, and returns the same
	 * array. Modes: 1 and 2 are case-insensitive name ascending and descending; 3 and 4 are
	 * modification time oldest and newest first; 5 and 6 compare only the first two characters.
	 * For ["", "b", "A"] in mode 1, the pass with i=1 swaps to ["", "A", "b"], and the pass with
	 * i=2 compares nothing.
	 */
	public String[] sortFiles(String[] fileslst, byte sort_type) {
		String r = "";

		if (sort_type == 1) {
			for (i = 1; i < fileslst.length; i++) {
				for (int j = 1; j < (fileslst.length - i); j++) {
					if ((fileslst[j].toUpperCase())
							.compareTo(fileslst[j + 1].toUpperCase()) > 0) {
						r = fileslst[j];
						fileslst[j] = fileslst[j + 1];
						fileslst[j + 1] = r;

					}
				}
			}
		} else if (sort_type == 2) {
			for (i = 1; i < fileslst.length; i++) {
				for (int j = 1; j < (fileslst.length - i); j++) {
					if ((fileslst[j].toUpperCase())
							.compareTo(fileslst[j + 1].toUpperCase()) < 0) {
						r = fileslst[j];
						fileslst[j] = fileslst[j + 1];
						fileslst[j + 1] = r;

					}
				}
			}
		} else if (sort_type == 3) {
			for (i = 1; i < fileslst.length; i++) {
				for (int j = 1; j < (fileslst.length - i); j++) {
					// Each comparison opens two file connections through getTime.
					if (getTime(curdir + fileslst[j]) > getTime(curdir
							+ fileslst[j + 1])) {
						r = fileslst[j];
						fileslst[j] = fileslst[j + 1];
						fileslst[j + 1] = r;

					}
				}
			}
		} else if (sort_type == 4) {
			for (i = 1; i < fileslst.length; i++) {
				for (int j = 1; j < (fileslst.length - i); j++) {
					if (getTime(curdir + fileslst[j]) < getTime(curdir
							+ fileslst[j + 1])) {
						r = fileslst[j];
						fileslst[j] = fileslst[j + 1];
						fileslst[j + 1] = r;

					}
				}
			}
		}
		// In modes 5 and 6, a name shorter than two characters makes substring throw; the empty
		// catch then leaves the array only partly sorted.
		try {
			if (sort_type == 5) {
				for (i = 1; i < fileslst.length; i++) {
					for (int j = 1; j < (fileslst.length - i); j++) {
						if (fileslst[j].substring(0, 2).toUpperCase().compareTo(
								fileslst[j + 1].substring(0, 2).toUpperCase()) > 0) {
							r = fileslst[j];
							fileslst[j] = fileslst[j + 1];
							fileslst[j + 1] = r;

						}
					}
				}
			} else if (sort_type == 6) {
				for (i = 1; i < fileslst.length; i++) {
					for (int j = 1; j < (fileslst.length - i); j++) {
						if ((fileslst[j].toUpperCase().substring(0, 2))
								.compareTo(fileslst[j + 1].toUpperCase()
										.substring(0, 2)) < 0) {
							r = fileslst[j];
							fileslst[j] = fileslst[j + 1];
							fileslst[j + 1] = r;

						}
					}
				}
			}
		} catch (Exception e) {

		}

		return fileslst;
	}

	/**
	 * With hasFinalSlash, "/a/mobile/" gives idxf 9 and pidxf 2, so the result is "mobile".
	 * Without it, "/a/mobile/x.txt" gives "x.txt". When hasFinalSlash is set, the input needs at
	 * least one "/", or substring throws.
	 */
	public String getLastURLPart(String URL, boolean hasFinalSlash) {
		int idxf = -1;
		int pidxf = -1;
		idxf = URL.lastIndexOf('/');
		if (hasFinalSlash == true) {
			if (idxf != -1) {
				pidxf = URL.lastIndexOf('/', idxf - 1);
			}

			URL = URL.substring(pidxf + 1, idxf);
		} else {
			URL = URL.substring(idxf + 1);
		}

		return URL;
	}

	/**
	 * Drops references so they can be collected; with disp and mainwinlist null, the object can't
	 * display anything afterwards.
	 */
	void freeMem() {
		file = null;
		folder = null;

		curdir = "";
		roots = new String[] {};
		cur_root = "";
		fc = null;

		mainwinlist = null;
		disp = null;
		pm_host = null;
		open_file = null;
	}

	void SelectDrive() {
		sel_root = new List("Диск", List.IMPLICIT);
		roots = FileSystemRegistry.listRoots();
		Image harddrive = null;
		Image flash = null;
		try {
			harddrive = Image.createImage("/icons/harddrive.png");
			flash = Image.createImage("/icons/flash.png");
		} catch (Exception e) {
			HandleError(e, "ChangeRoot");
		}
		
		// The first root gets the hard-drive icon and every other root gets the flash icon.
		for (i = 0; i < roots.length; i++) {
			if (i == 0) {
				sel_root.append(roots[i], harddrive);
			}
			if (i != 0)
				sel_root.append(roots[i], flash);
		}

		sel_root.setCommandListener(this);
		sel_root.addCommand(this.open);
		sel_root.addCommand(this.cancel2);
		sel_root.addCommand(this.settings);

		disp.setCurrent(sel_root);
	}

	/**
	 * ".." cuts back to the previous slash: "/a/mobile/pics/" searches from index 13, finds 9 and
	 * becomes "/a/mobile/". curdir must end in "/" for this to work.
	 */
	void ChDir(String dest) {
		if ("..".equals(dest)) {
			int idx = 0;
			idx = curdir.lastIndexOf('/', curdir.length() - 2);
			curdir = curdir.substring(0, idx + 1);
		} else {
			curdir = dest;
		}
	}

	/**
	 * Each command is tested in turn rather than with else-if. The implicit List select is first
	 * remapped to Upload or Open depending on which list fired it.
	 */
	public void commandAction(Command command, Displayable displayable) {

		if (command == ftp_mode) {
			pm_host.ftp_mode();
		}
		

		if (command == List.SELECT_COMMAND && displayable == mainwinlist) {
			command = open_file;
		}
		if (command == List.SELECT_COMMAND && displayable == sel_root) {
			command = open;
		}

		if (command == up) {
			// Up stops at cur_root, but the list is redrawn either way.
			if (curdir.compareTo(cur_root) != 0) {
				ChDir("..");
			}
			ShowFileManagerMainWin();
		}
		if (command == about) {
			new About(disp, mainwinlist);
		}
		if (command == open) {
			// Sets both curdir and cur_root to the chosen root plus "mobile/", so Up can't climb
			// above that folder.
			curdir = sel_root.getString(sel_root.getSelectedIndex()) + "mobile/";
			cur_root = curdir;
			ShowFileManagerMainWin();
		}
		if (command == cancel2) {
			disp.setCurrent(mainwinlist);
		}
		if (command == open_file && mainwinlist.size() > 0) {
			int idx = mainwinlist.getSelectedIndex();
			// Rows below the folder count are folders. ".." goes to ChDir unchanged, and any other
			// name becomes a full path with a trailing slash.
			if (idx <= cur_dir_subfolders_cnt - 1) {
				String dirname = mainwinlist.getString(idx);
				if (!"..".equals(dirname)) {
					dirname = curdir + dirname + "/";
				}
				action_success = true;
				ChDir(dirname);
				if (action_success == true) {
					ShowFileManagerMainWin();
				}
			} else {
				// The size is handed to the host before Upload. If reading it fails, an alert is
				// shown and Upload is still called.
				try {
					fc = (FileConnection) Connector.open("file://" + curdir
							+ mainwinlist.getString(idx));
					pm_host.setFileData(fc.fileSize());
					fc.close();
				} catch (Exception e) {
					HandleError(e, "open_file");
				}
				pm_host.Upload(curdir + mainwinlist.getString(idx));

			}
		}
		if (command == settings) {
			pm_host.ChangeSettings(1);
		}
		
		if (command == select_drive) {
			SelectDrive();
		}

	}

}

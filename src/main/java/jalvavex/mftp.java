package jalvavex;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// JALVAVEX
public class mftp extends MIDlet implements CommandListener {

	Display d;
	SettingsHandler sh;
	FileBrowser fb;
	FTPBrowser ftpb;
	public String file;
	public mftp x;
	/**
	 * Byte counts; the gauge counts in units of 100 bytes, so a 250000-byte file gives a maximum
	 * of 2500, and 4096 bytes sent move it to 40.
	 */
	long upfs, uploaded, downloaded;
	Command ok = new Command("OK", Command.OK, 1);
	Command ok2 = new Command("OK", Command.OK, 1);
	Gauge g;
	/**
	 * startApp runs again each time the MIDlet resumes from pause, so this flag keeps the browsers
	 * and their current directories from being rebuilt.
	 */
	boolean firstrun = true;

	protected void pauseApp() {
	}

	protected void startApp() throws MIDletStateChangeException {
		if (firstrun == true) { // only set up on the first start
			d = Display.getDisplay(this);
			sh = new SettingsHandler(d); // start the settings utility
			sh.LoadSettings(); // load the saved settings
			fb = new FileBrowser(this, d, sh); // file browser
			fb.curdir = sh.start_dir;
			ftpb = new FTPBrowser(this, d, sh); // ftp browser
			ftpb.curdir = sh.ftp_dir;
			firstrun = false;
			StartBrowse();
		}
	}

	// start up file browser in its current directory
	void StartBrowse() {
		fb.browseDir(fb.curdir);
	}

	// on event of packet uploaded this event is fired
	public void packet_uploaded(long size) {
		uploaded += size;
		g.setValue((int) uploaded / 100);
	}

	public void packet_downloaded(long size) {
		// check if the user doesn't specify file size
		downloaded += size;
		int newval = (int) downloaded / 100;
		// Any bytes received, even fewer than 100, move the gauge to at least 1.
		if (newval < 1)
			newval = 1;
		g.setValue(newval);
	}

	public void Upload(final String filename) {
		// Inside the anonymous Thread "this" is the thread, so the MIDlet is kept here to serve as
		// progress host and command listener.
		x = this;
		file = filename;
		uploaded = 0;
		// stor blocks until the whole file is sent, so it runs on its own thread and Upload
		// returns at once.
		Thread t = new Thread() {
			public void run() {
				try {
					ftpb.overupd = true;
					Form form = new Form("File Upload");
					// Placeholder at index 0, replaced by form.set(0, ...) so the status text
					// stays above the gauge.
					form.append("");
					// A non-interactive Gauge needs a maximum above zero, so files under 100 bytes
					// still get a maximum of 1.
					int max = (int) (upfs / 100);
					if (max < 1)
						max = 1;
					g = new Gauge(null, false, max, 0);
					form.append(g);
					form.set(0, new StringItem(null, "Uploading..."));
					d.setCurrent(form);
					ftpb.ftp.bin(); // change to binary
					ftpb.ftp.stor(file, x, sh.timeout); // start uploading
					// get here after upload is done
					form.set(0, new StringItem(null, "Completed"));
					// Upload and download use separate commands so commandAction can tell which
					// browser to return to.
					form.addCommand(ok);
					form.setCommandListener(x);
					d.setCurrent(form);
				} catch (Exception e) {
					// A failed upload returns to the file browser, the same screen the OK command
					// leads to.
					HandleError(e, "FTP Upload", fb.mainwinlist);
				}
			}
		};
		t.start();
	}

	public void Download(String filename) {
		x = this;
		file = fb.curdir + filename;
		downloaded = 0;
		fb.overupd = true;
		Thread t = new Thread() {
			public void run() {
				try {
					Form form = new Form("File Download");
					form.append("");
					int max = (int) (upfs / 100);
					if (max < 1)
						max = 1;
					g = new Gauge(null, false, max, 0);
					form.append(g);
					form.set(0, new StringItem(null, "Downloading..."));
					d.setCurrent(form);
					ftpb.ftp.bin(); // change to binary
					ftpb.ftp.retr(file, x, sh.timeout); // start
					// downloading
					// get here after download is done
					form.set(0, new StringItem(null, "Completed"));	
					form.addCommand(ok2);
					form.setCommandListener(x);
					d.setCurrent(form);
				} catch (Exception e) {
					HandleError(e, "FTP Download", ftpb.mainwinlist);
				}
			}
		};
		t.start();
	}

	// after the alert the browser shows again, as after a completed transfer
	public void HandleError(final Exception what, final String where, Displayable next) {
		Alert ErrorOut = new Alert("Exception occured", what.toString() + " : "
				+ what.getMessage() + " : ocurred at " + where, null,
				AlertType.ERROR);
		// Five seconds, in milliseconds.
		ErrorOut.setTimeout(5000);
		System.err.println("[JALVAVEX EXCEPTION]: " + what.toString() + " : "
				+ what.getMessage() + " : ocurred at " + where);
		// in turn, so that the alert isn't covered by a transfer screen that is still to show
		d.setCurrent(next);
		d.setCurrent(ErrorOut);
	}

	public void setFileData(long fsize) {
		upfs = fsize;
	}

	public void ftp_mode() {
		ftpb.enterFTPMode(ftpb.curdir);
	}

	public void disk_mode() {
		fb.enterFileMode();
	}

	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		if (ftpb.connected)
			ftpb.Disconnect();
	}

	/**
	 * The parameter d hides the Display field, hence this.d below.
	 */
	public void commandAction(Command c, Displayable d){
		// upload completed
		if (c == ok){
			this.d.setCurrent(fb.mainwinlist);
		}
		// download completed
		if(c == ok2){
			this.d.setCurrent(ftpb.mainwinlist);
		}
	}
		
    /**
     * 1 comes from the file browser, 2 from the FTP browser; any other value does nothing.
     */
    void ChangeSettings(int from_where) {
        if (from_where == 1) { // change from file browser
            sh.ChangeSettings(fb.mainwinlist);
        }
        if (from_where == 2) { // change from ftp browser
        	sh.ChangeSettings(ftpb.mainwinlist);
        }
        
    }

}

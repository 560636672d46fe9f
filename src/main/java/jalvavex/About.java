/*
 * Builds and shows a single information form with the version, a free-memory reading and credit
 * lines, then returns to the caller's screen when OK is pressed. The constructor does all the
 * work, so creating an instance is enough to display it.
 */
package jalvavex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Класс вывода информации о программе
 *
 */
public class About implements CommandListener{
	Command ok = new Command("OK",Command.OK,1);
	Display disp;
	static String VERSION = "0.3";
	Displayable callback;
	public About(Display d, Displayable callback){
		this.callback = callback;		
		disp = d;
		
		Form about = new Form("About");
		
		// Collects garbage and pauses briefly before reading free memory, which is shown in whole
		// kilobytes; for example 204800 bytes gives 200KB.
		System.gc();
		try{
			Thread.sleep(30);
		}catch(InterruptedException e){}
		
		long mem = Runtime.getRuntime().freeMemory();
		
		about.append("JalvaVex v"+VERSION+"\n");
		about.append("(c) J. Doe 2005\n\n");
		about.append("Free memory: "+String.valueOf(mem / 1024)+"KB \n\n");
		about.append("\nE-Mail: jdoe@mail.example\nICQ: 000000\nYahoo ID: example_user\nWWW: jalvavex.example\n\n");
		about.append("\n\nUsed some code from SimpleFTP ( http://www.jibble.org/simpleftp )\n");
		about.append("Used some code from edtFTPj by Enterprise Distributed Technologies ( http://www.enterprisedt.com/products/edtftpj/ )");
		
		about.addCommand(ok);
		about.setCommandListener(this);
		disp.setCurrent(about);
		return;		
	}
	public void commandAction(Command c, Displayable d) {
		// Only the OK command restores the callback screen; other commands are ignored.
		if(c == ok){
			disp.setCurrent(callback);
		}
		return;
	}

}

/*
 * Holds the FTP and browsing settings of the active account and runs the account list and account
 * edit screens. The constructor loads accounts through AccountContainer. LoadAccount copies an
 * Account's values into plain fields that other code reads, such as sort_files. ChangeSettings
 * remembers the screen to return to and shows the list; New or Edit sets edit_action and opens the
 * form. OK copies the form back into the fields and has the container add or update an account
 * from this object. Save persists the accounts and Callback restores the active account's values
 * before returning. The active name is kept both here and in the container, and every assignment
 * updates both.
 */
package jalvavex;

import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class SettingsHandler implements CommandListener {

	Displayable cb = null;
	List accountlist;

	String active_account = "";

	/**
	 * The selected sort index: 0 none, 1 and 2 by name, 3 and 4 by date. This matches the modes
	 * used by FileBrowser.sortFiles.
	 */
	byte sort_files = 0;
	ChoiceGroup sort;

	/**
	 * 1 means a new account and 2 means editing the selected one; it is set before
	 * ChangeAccountData and read again on OK.
	 */
	int edit_action = -1;
	TextField t_host, t_port, t_login, t_pass, t_start_dir, t_dir, t_acc_name;
	AccountContainer ac;
	String ftp_dir = "/";
	String host = "";
	int port = 21;
	int timeout = 1000;
	String login = "anonymous";
	String pass = "mail@mail.com";
	String start_dir = "/a/mobile/";
	String acc_name = "Default";
	/**
	 * The name of the edited account, captured when the form opens, so OK can tell whether the
	 * active account was renamed.
	 */
	String old_acc_name;

	Command exit = new Command("Exit", Command.ITEM, 3);

	Command ok = new Command("OK", Command.OK, 1);
	Command cancel = new Command("Cancel", Command.CANCEL, 1);
	Command save = new Command("Save", Command.OK, 1);
	Command new_acc = new Command("New", Command.ITEM, 1);
	Command cancel2 = new Command("Cancel", Command.CANCEL, 1);
	Command delete = new Command("Delete", Command.ITEM, 1);
	Command edit = new Command("Edit", Command.ITEM, 1);

	Display disp;
	Image inactive_acc, active_acc;

	public SettingsHandler(Display display) {
		disp = display;
		// If an icon fails to load it stays null, and its rows show without an image.
		try {
			inactive_acc = Image.createImage("/icons/inactive.png");
			active_acc = Image.createImage("/icons/active.png");
		} catch (Exception e) {
		}

		ac = new AccountContainer(display);
		ac.LoadAccounts();
		active_account = ac.active_account;

	}

	public void LoadSettings() {
		LoadAccount(ac.getActiveAccount());
	}

	void HandleError(Exception what, String where) {
		Alert ErrorOut = new Alert("Exception occured", what.toString() + " : "
				+ what.getMessage() + " : ocurred at " + where, null,
				AlertType.ERROR);
		ErrorOut.setTimeout(Alert.FOREVER);
		ErrorOut.addCommand(exit);

		System.err.println("[MOTOAMP EXCEPTION]: " + what.toString() + " : "
				+ what.getMessage() + " : ocurred at " + where);
		disp.setCurrent(ErrorOut);
	}

	/**
	 * Overwrites every connection field, so the fields then describe only this account until
	 * another is loaded.
	 */
	public void LoadAccount(Account account) {
		host = account.host;
		login = account.login;
		pass = account.pass;
		ftp_dir = account.ftp_dir;
		start_dir = account.start_dir;
		sort_files = account.sort_files;
		port = account.port;
		acc_name = account.account_name;
	}

	public void ChangeAccountData() {
		// Editing loads the selected row's account; a new account starts from an Account's
		// defaults with an empty name.
		if (edit_action == 2) {
			old_acc_name = accountlist.getString(accountlist.getSelectedIndex());
			LoadAccount(ac.getAccountByName(old_acc_name));
		}
		
		if (edit_action == 1) {
			LoadAccount(new Account());
			acc_name = "";
		}
		
		Form form = new Form("Settings");
		t_host = new TextField("Host", host, 255, TextField.ANY);
		// NUMERIC with a length of 5 keeps the port to at most five digits.
		t_port = new TextField("Port", String.valueOf(port), 5,
				TextField.NUMERIC);
		t_login = new TextField("Login", login, 255, TextField.ANY);
		t_pass = new TextField("Password", pass, 255, TextField.PASSWORD);
		t_dir = new TextField("FTP Upload dir", ftp_dir, 255, TextField.ANY);
		t_acc_name = new TextField("Account name", acc_name, 255,
				TextField.ANY);
		t_start_dir = new TextField("FS Browsing Root", start_dir, 255,
				TextField.ANY);

		sort = new ChoiceGroup("Sorting", ChoiceGroup.EXCLUSIVE);
		sort.append("No", null);
		sort.append("By name: Forward", null);
		sort.append("By name: Reverse", null);
		sort.append("By date: Forward", null);
		sort.append("By date: Reverse", null);

		// sort_files is used directly as the choice index, so it must lie between 0 and 4.
		sort.setSelectedIndex(sort_files, true);

		form.append(t_acc_name);
		form.append(t_host);
		form.append(t_port);
		form.append(t_login);
		form.append(t_pass);
		form.append(t_dir);

		form.append(t_start_dir);
		form.append(sort);

		form.addCommand(ok);
		form.addCommand(cancel);
		form.setCommandListener(this);

		disp.setCurrent(form);

	}

	public void ChangeSettings(Displayable callback) {
		cb = callback;
		ShowAccountList();
	}

	/**
	 * Rebuilt on every call; the row whose name equals active_account gets the active icon.
	 */
	public void ShowAccountList() {
		accountlist = new List("Accounts", List.IMPLICIT);
		Enumeration e = ac.enumerateAccounts();

		while (e.hasMoreElements()){
			Account account = (Account) e.nextElement();
			if (account.account_name.compareTo(active_account) == 0) {
				accountlist.append(account.account_name, active_acc);
			} else {
				accountlist.append(account.account_name, inactive_acc);
			}
		}

		accountlist.addCommand(save);
		accountlist.addCommand(cancel2);
		accountlist.addCommand(new_acc);
		accountlist.addCommand(edit);
		accountlist.addCommand(delete);
		accountlist.setCommandListener(this);
		disp.setCurrent(accountlist);
	}

	public void Callback() {
		// Reloads the active account because editing or creating another account leaves that
		// account's values in the fields.
		LoadAccount(ac.getActiveAccount());
		disp.setCurrent(cb);
	}

	public void commandAction(Command command, Displayable displayable) {
		
		if (command == ok) {
			host = t_host.getString();
			port = Integer.parseInt(t_port.getString());
			login = t_login.getString();
			pass = t_pass.getString();
			ftp_dir = t_dir.getString();
			start_dir = t_start_dir.getString();
			sort_files = (byte) sort.getSelectedIndex();
			acc_name = t_acc_name.getString();
			if (edit_action == 1) {
				// addAccount and updateAccount read the fields just copied from the form through
				// this object.
				ac.addAccount(this);

			}

			if (edit_action == 2) {
				// If the renamed account was the active one, the active name follows the rename so
				// it still matches; a rename onto another account's name is ignored, and so is this.
				if (active_account.compareTo(old_acc_name) == 0 && ac.validateName(acc_name)) {
					active_account = acc_name;
					ac.active_account = acc_name;
				}
				ac.updateAccount(this);
			}

			ShowAccountList();

		}
		
		// Leaves the account list without saving to storage; Cancel on the form instead returns to
		// the list and drops the form's edits.
		if (command == cancel2) {
			Callback();
		}
		
		if (command == cancel) {
			ShowAccountList();
		}
		
		if (command == new_acc) {
			edit_action = 1;
			ChangeAccountData();
		}
		
		if (command == edit && accountlist.size() > 0) {
			edit_action = 2;
			ChangeAccountData();
		}
		
		if (command == delete && accountlist.size() > 0) {
			ac.deleteAccount(accountlist.getString(accountlist
					.getSelectedIndex()));
			ShowAccountList();
		}
		if (command == save) {
			// Persists the container's accounts, then returns with the active account's values
			// loaded.
			ac.SaveAccounts();
			Callback();
		}
		
		// Choosing a row makes it active both here and in the container. The list is rebuilt to
		// move the active icon, and the cursor is put back on idx.
		if (command == List.SELECT_COMMAND && accountlist.size() > 0) {
			int idx = accountlist.getSelectedIndex();
			String name = accountlist.getString(idx);
			active_account = name;
			ac.active_account = name;
			ShowAccountList();
			accountlist.setSelectedIndex(idx, true);
		}

	}

}

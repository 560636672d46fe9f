/*
 * A file browser for an FTP server on an MIDP screen. prepare builds the menu List; enterFTPMode
 * connects on a background thread and then fills that List; commandAction dispatches every menu
 * command. A listing runs List, then ListFolders, then ListFiles, which parse SimpleFTP lines
 * starting with "d " or "f <size> ". Folders are appended before files, so a row's index alone
 * tells folder from file through cur_dir_subfolders_cnt. prepare must run before Connect or
 * ShowFileManagerMainWin, since both use mainwinlist.
 */
package jalvavex;

import com.motorola.io.FileConnection;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import org.jibble.simpleftp.SimpleFTP;

public class FTPBrowser implements CommandListener {
  Thread t;
  /**
   * When true, enterFTPMode also re-lists the directory; ShowFileManagerMainWin resets it to
   * false.
   */
  boolean overupd = false;


  //UI
  Image file = null;
  Image folder = null;

  /**
   * Server path being shown. Folders entered from the list get a trailing slash, which ChDir("..")
   * relies on to find the parent.
   */
  String curdir = "";
  String[] roots;
  String cur_root;
  FileConnection fc;

  public List mainwinlist;
  int i;
  Display disp;
  TextField mkd_dirname;
  
  public SimpleFTP ftp;
  Hashtable filesize;//global hashtable. not good, but cool :)
  
  public boolean connected = false;
  
  SettingsHandler sh;
  List sel_root = null;

  String[] files_temp;
  int g_point = 0;
  /**
   * Number of leading rows in mainwinlist that are folders, counting "..", as set by the last
   * ListFolders call.
   */
  int cur_dir_subfolders_cnt = 0;

  /**
   * Cleared by HandleError and set back to true just before a folder is entered.
   */
  boolean action_success = true;
  
  mftp pm_host;
  FTPBrowser me;

  Command open_file = new Command("Download", Command.ITEM, 1);
  Command about = new Command("About", Command.ITEM, 1);
  Command settings = new Command("Settings", Command.ITEM, 1);
  Command up = new Command("Up", Command.ITEM, 2);
  Command disk = new Command("Disk", Command.ITEM, 1);
  Command cancel2 = new Command("Cancel", Command.CANCEL, 2);
  Command mkd = new Command("Make directory", Command.ITEM, 1);
  Command mkd_ok = new Command("OK", Command.OK, 1);
  Command delete = new Command("Delete",Command.ITEM ,1);
  
  Command disconnect = new Command("Disconnect", Command.ITEM ,1);
  Command transfer_log = new Command("Transfer Log", Command.ITEM ,1);

    
  public FTPBrowser (mftp host,Display display,SettingsHandler settingsHandler) {
    //constructor
    sh = settingsHandler;
    try {
      file = Image.createImage("/icons/file.png");
      folder = Image.createImage("/icons/folder.png");
      disp = display;
      pm_host = host;
    }
    catch (Exception e) {
      HandleError(e,"FTPBrowser constructor");
    }
  }
  
    /**
     * Clears every row and shows the loading ticker; ShowFileManagerMainWin removes the ticker
     * once the rows are appended.
     */
    void SetLoadListCapt(){
    mainwinlist.deleteAll();
    mainwinlist.setTitle(curdir);
    mainwinlist.setTicker(new Ticker("Loading filelist..."));
    disp.setCurrent(mainwinlist);
  }
    
  public void HandleError (Exception what,String where){
    action_success = false;
    // The alert never times out, so the user must dismiss it before the previous screen returns.
    Alert ErrorOut = new Alert("Exception occured",what.toString()
                               + " : " +
                               what.getMessage()+" : ocurred at "+
                               where,null,AlertType.ERROR);
    ErrorOut.setTimeout(Alert.FOREVER);
    System.err.println("[JALVAVEX EXCEPTION]: "+what.toString()
                               + " : " +
                               what.getMessage()+" : ocurred at "+where);
    disp.setCurrent(ErrorOut);
  }

    public void prepare(String dir){
      // The root is fixed to "/", so ListFolders offers ".." in every other directory.
      cur_root = "/";
      curdir = dir;
      // list preparation
      mainwinlist = new List("", Choice.IMPLICIT);
      mainwinlist.addCommand(open_file);
      mainwinlist.addCommand(disk);
      mainwinlist.addCommand(up);
      mainwinlist.addCommand(delete);
      mainwinlist.addCommand(mkd);
      mainwinlist.addCommand(settings);
      mainwinlist.addCommand(disconnect);
      mainwinlist.addCommand(transfer_log);
      mainwinlist.addCommand(about);
      mainwinlist.setCommandListener(this);
    }
    
    /**
     * Credentials and the start directory come from the SettingsHandler fields. connected becomes
     * true only after both connect and cwd succeed.
     */
    public synchronized void Connect(){
      mainwinlist.setTicker(new Ticker("Connecting..."));
      disp.setCurrent(mainwinlist);
      try{
        ftp = new SimpleFTP();
        ftp.connect(sh.host,sh.port,sh.login,sh.pass);
        ftp.cwd(sh.ftp_dir);
        curdir = sh.ftp_dir;
        connected = true;
    }catch(Exception e){
      HandleError(e,"Connect");
    }
    }

    public void Disconnect(){
      try{
        // If disconnect throws, connected stays true.
        if(connected){
          ftp.disconnect();
          connected = false;
        }
      }catch(Exception e){
        HandleError(e,"FTPBrowser.Disconnect");
      }
    }

    public void enterFTPMode(String dir){
      if(mainwinlist == null)
          prepare(dir);
      if(!connected){
        // Connecting and listing run on their own thread, so the UI event thread is not held up by
        // the network.
        t = new Thread(){
            public void run(){
                Connect();
                if(connected) ShowFileManagerMainWin();
            }
        };
        t.start();
      }
      else {
        disp.setCurrent(mainwinlist);
      }
      if(overupd)
        ShowFileManagerMainWin();
    }

    String[] List(){
      int point = 0;
      // Slot 0 is reserved as an empty string and lines fill slots from 1 on. A null line still
      // advances point and leaves a null slot, which ListFolders and ListFiles skip. For example,
      // three lines give an array of length 4.
      String[] res = new String[1000];
      res[0] = "";
      try
      {
        Enumeration e = ftp.list();
        String line = "";
        while(e.hasMoreElements())
        {
            point++;
            line = (String)e.nextElement();
            if(line != null)
            {
                res[point] = line;
                System.out.println(point+": "+line);
            }
        }
        e = null;
      }catch(Exception e){HandleError(e,"List");}
      String[] res2 = new String[point+1];
      System.arraycopy(res,0,res2,0,point+1);
      res = null;
      return res2;
    }

    String[] ListFolders(String[] data){
      int point = 0;
      cur_dir_subfolders_cnt = 0;
      // Sized one larger than data so that ".." fits. For example, curdir "/pub/" and data {"", "d
      // src", "f 10 a.txt", "d ."} give {"", "..", "src"} with a count of 2.
      String[] res = new String[data.length + 1];
      res[0] = "";
      try
      {
        if(curdir.compareTo(cur_root)!=0)//if not root, add .. before the others
        {
            res[1] = "..";
            point = 1;
            cur_dir_subfolders_cnt++;
        }
        // The field i serves as the loop counter here, as it does in ListFiles and
        // ShowFileManagerMainWin.
        for(i = 1; i < data.length; i++)
            if(data[i] != null && data[i].startsWith("d "))//extract only the directories
            {
                String tmp = data[i].substring(2);
                if(tmp.compareTo(".")!=0 && tmp.compareTo("..")!=0)
                {
                    point++;
                    res[point] = tmp;
                    cur_dir_subfolders_cnt++;
                }
                System.out.println(i+": "+data[i]);
            }

        data = null;
      }catch(Exception e){HandleError(e,"ListFolders");}
      String[] res2 = new String[point+1];
      System.arraycopy(res,0,res2,0,point+1);
      res = null;
      return res2;
    }

    String[] ListFiles(String[] data){
      // The size table is replaced on every listing and keyed by file name, so a repeated name
      // keeps the last size.
      filesize = new Hashtable();
      int point = 0;
      String[] res = new String[data.length];
      res[0] = "";
      String tmp = "";
      long size = 0;
      try
      {
        for(i = 1; i < data.length; i++)
            if(data[i] != null && data[i].startsWith("f "))//file entries: "f <size> <name>"
            {
                point++;
                tmp = data[i].substring(2);
                // Only the first space splits size from name, so "f 1024 my notes.txt" gives size
                // 1024 and the name "my notes.txt". A size that won't parse ends the loop via
                // HandleError, keeping the entries parsed so far.
                size = Long.parseLong(tmp.substring(0,tmp.indexOf(' ')));
                res[point] = tmp.substring(tmp.indexOf(' ')+1);
                filesize.put(res[point],new Long(size));
            }

        data = null;
      }catch(Exception e){HandleError(e,"ListFiles");}
      String[] res2 = new String[point+1];
      System.arraycopy(res,0,res2,0,point+1);
      res = null;
      return res2;
    }
        
  /**
   * The listing runs on the calling thread, which is the UI thread when it is called from
   * commandAction.
   */
  void ShowFileManagerMainWin() {
    overupd = false;

    try {
      // the caption is set before listing, so its deleteAll can't clear the rows appended here
      SetLoadListCapt();
      String[] data = List();
      String[] folders = ListFolders(data);
      // The loops start at 1 because slot 0 of each parsed array is the empty placeholder.
      for(i = 1; i < folders.length; i++){
        mainwinlist.append(folders[i], folder);
      }

      String[] files = ListFiles(data);
      for(i = 1; i < files.length; i++)
        mainwinlist.append(files[i],file);
      mainwinlist.setTicker(null);

      disp.setCurrent(mainwinlist);
    }catch (Exception e){HandleError(e,"ShowFileManagerMainWin : Listing");}
  }
  
  /**
   * With hasFinalSlash, the segment between the last two slashes is returned. For example,
   * "/a/b/c/" gives idxf 6 and pidxf 3, and so "c". Without it, "/a/b/c.txt" gives "c.txt".
   */
  public String getLastURLPart(String URL,boolean hasFinalSlash){
    int idxf = -1,pidxf = -1;
    idxf = URL.lastIndexOf('/');
    if(hasFinalSlash){ //so, we have to start from prev. "/"
        if(idxf != -1)
            pidxf =  URL.lastIndexOf('/',idxf-1);
        URL = URL.substring(pidxf+1,idxf);
    }
    else
        URL = URL.substring(idxf+1);
    return(URL);
  }
  
  /**
   * Drops references to the icons, list, display and host. prepare would have to rebuild
   * mainwinlist before anything could be shown again.
   */
  void freeMem()//big list of useless vars
  {
    file = null;
    folder = null;

    curdir = "";
    roots = new String[0];
    cur_root = "";
    fc = null;

    mainwinlist = null;
    disp = null;

    pm_host = null;
    open_file = null;
  }

  void ChDir(String dest)
  {
    if("..".equals(dest))
    {
        int idx = 0;
        // The search starts before the trailing slash. For example, "/pub/src/" finds index 4 and
        // becomes "/pub/".
        idx = curdir.lastIndexOf('/',curdir.length()-2);
        curdir = curdir.substring(0,idx+1);
    }
    else curdir = dest;

    try
    {
        // curdir has already been updated before cwd runs.
        ftp.cwd(curdir);
    }catch(Exception e){HandleError(e,"FTPBrowser.ChDir");}
  }
  
  void mkd()
  {
    Form f = new Form("New dir");
    // The form's OK and Cancel both go back through commandAction; a name may be up to 255
    // characters.
    mkd_dirname = new TextField("Name: ","",255,TextField.ANY);
    f.append(mkd_dirname);
    f.addCommand(mkd_ok);
    f.addCommand(cancel2);
    f.setCommandListener(this);
    disp.setCurrent(f);
  }
  
  public void viewLog()
  {
    // Shows the log lines kept by SimpleFTP; Cancel returns to mainwinlist.
    List loglist = new List("Log", Choice.IMPLICIT);
    Enumeration e = ftp.getLog();
    while(e.hasMoreElements())
      loglist.append((String)e.nextElement(),null);
    loglist.addCommand(cancel2);
    loglist.setCommandListener(this);
    disp.setCurrent(loglist);
  }

  public void commandAction(Command command, Displayable screen) {
    // The checks are separate ifs rather than else-ifs, so a command rewritten below still reaches
    // the later checks.
    if(command == disk){
      pm_host.disk_mode();
    }

    if (command == List.SELECT_COMMAND && screen == mainwinlist) {
      // Picking a row in the browser list is handled the same way as the Download command.
      command =  open_file;
    }

    if(command == up){
      if(curdir.compareTo(cur_root)!=0) ChDir("..");
      ShowFileManagerMainWin();
    }

    if (command == about) {
      new About(disp,mainwinlist);
    }
    
    if (command == cancel2)
    {
      disp.setCurrent(mainwinlist);
    }

    if(command == open_file && mainwinlist.size() > 0){
      int idx = mainwinlist.getSelectedIndex();
      // Rows 0..cur_dir_subfolders_cnt-1 are folders because ShowFileManagerMainWin appends
      // folders first. An empty list has no row to open.
      if(idx <= cur_dir_subfolders_cnt - 1){//if we have selected dir
        String dirname;
        dirname = mainwinlist.getString(idx);
        // ".." is passed on as is so ChDir strips a segment; any other folder becomes a full path
        // with a trailing slash.
        if(!"..".equals(dirname)) dirname = curdir+dirname+"/";
        action_success = true;
        ChDir(dirname);
        ShowFileManagerMainWin();
      }
      else
      {//if file
          // The size is looked up by the row's text and given to the host before the download
          // starts.
          Long z = (Long)filesize.get(mainwinlist.getString(idx));
          pm_host.setFileData(z);
          pm_host.Download(mainwinlist.getString(idx));
      }
    }
    
    if(command == mkd)
    {
      mkd();
    }
        
    if(command == mkd_ok)
    {
      try
      {
        ftp.mkd(mkd_dirname.getString());
        ShowFileManagerMainWin();
      }catch(Exception e){HandleError(e,"mkd_ok");}
      
    }
    
    if(command == delete && mainwinlist.size() > 0)
    {
      int idx = mainwinlist.getSelectedIndex();
      // Uses the same folder-first split as Download. rmd and dele get the bare name, relative to
      // the server's current directory.
      if(idx <= cur_dir_subfolders_cnt - 1){//if we have selected dir
        try{
          ftp.rmd(mainwinlist.getString(idx));
          ShowFileManagerMainWin();
        }catch(Exception e){HandleError(e,"delete");}
      }
      else
      {//if file
        try{
            ftp.dele(mainwinlist.getString(idx));
            ShowFileManagerMainWin();
        }catch(Exception e){HandleError(e,"delete");};
      }
    }

    if(command == settings){
      // Hands control to the host's settings screen.
      pm_host.ChangeSettings(2);
    }
    
    if(command == disconnect){
      Disconnect();
    }
    
    if(command == transfer_log)
      viewLog();
  }
}

/*
 * Keeps the in-memory list of Account profiles plus the name of the active one, and mirrors both
 * to a record store. LoadAccounts appends stored profiles to the list and picks up the active
 * name, while SaveAccounts wipes the store and rewrites it from the list. The add, update and
 * delete methods change only the list, so edits persist only after SaveAccounts. Accounts are
 * matched purely by account_name, and store errors are shown through HandleError on the given
 * Display.
 */
package jalvavex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Класс-обертка, для удобного использования списка аккаунтов.
 *
 */
public class AccountContainer {
    /**
     * Holds only Account objects; every lookup casts elements to Account and compares
     * account_name.
     */
    Vector accounts;
    /**
     * Stores a name, not a reference, so it may name no existing account.
     */
    String active_account = "";
    Display disp;
    public AccountContainer(Display d){
        disp = d;
        accounts = new Vector();        
    }
    /**
     * Проверяем имя аккаунта, на уникалльность.
     */
    public boolean validateName(String name){
        // Scans the whole list and returns false if any account already uses the name, compared
        // case-sensitively; an empty list gives true.
        boolean res = true;
        Enumeration e = accounts.elements();
        Account tmp = null;
        while(e.hasMoreElements()){
            tmp = (Account)e.nextElement();
            if(tmp.account_name.compareTo(name)==0){
                res = false;
            }
        }
        tmp = null;
        return res;
    }
    /**
     * Функция загрузки аккаунтов
     */
    public void LoadAccounts(){
        try{
            // Passing true creates the store on first run, so an empty store leaves the list
            // unchanged.
            RecordStore rs = RecordStore.openRecordStore("jalvavex_accounts",true);            
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            
            String data = "";
            ByteArrayInputStream bis;
            DataInputStream dis;
            // Each record holds one UTF string tagged by a prefix: the 8-character "curacc: "
            // carries the active name and the 9-character "accdata: " carries a getRawData line.
            // Records with neither prefix are skipped.
            while (re.hasNextElement()) {
                 bis = new ByteArrayInputStream(re.nextRecord());
                 dis = new DataInputStream(bis);
                 data = dis.readUTF();
                 if(data.startsWith("curacc: ")){
                     active_account = data.substring(8);
                 }
                 if(data.startsWith("accdata: ")){
                     data = data.substring(9);
                     // Appends without clearing, so loading twice duplicates every stored profile.
                     accounts.addElement(new Account(data));
                 }
            } 
            rs.closeRecordStore();                        
        }catch(Exception e){
            // Any exception stops loading at that record, keeping profiles already added;
            // EOFException is swallowed and everything else is shown through HandleError.
            if(!(e instanceof EOFException)){
                HandleError(e,"AccountContainer.LoadAccounts");
            }
        }
    }
    /**
     * Возвращает текущий активный аккаунт.
     */
    public Account getActiveAccount(){
        Enumeration e = accounts.elements();
        Account res = new Account();
        Account tmp = null;
        // The loop does not break, so if several accounts share the name the last match wins; with
        // no match a new Account with default field values is returned, never null.
        while(e.hasMoreElements()){
            tmp = (Account)e.nextElement();
            if(tmp.account_name.compareTo(active_account)==0){
                res = tmp;
            }
        }
        tmp = null;
        return res;
    }
    
    /**
     * Выводит сообщение об исключении
     */
    public void HandleError(Exception what, String where){
        Alert ErrorOut = new Alert("Exception occured",(what.toString()+" : "+what.getMessage()+" : ocurred at "+where),null,AlertType.ERROR);
        ErrorOut.setTimeout(5000);
        System.err.println("[JALVAVEX EXCEPTION]: "+what.toString()+" : "+what.getMessage()+" : ocurred at "+where);
        // Showing a lone Alert lets the device return to the previous screen after the 5000 ms
        // timeout.
        disp.setCurrent(ErrorOut);
    }
    
    public void setActiveAccount(String active_acc_name){
        // The name is stored unchecked against the list.
        active_account = active_acc_name;
    }
    /**
     * Функция добавления аккаунта
     */
    public void addAccount(SettingsHandler sh){
        // A duplicate name makes the call do nothing, with no signal to the caller.
        if(validateName(sh.acc_name)){
            Account newacc = new Account();
            newacc.account_name = sh.acc_name;
            newacc.ftp_dir = sh.ftp_dir;
            newacc.host = sh.host;
            newacc.login = sh.login;
            newacc.pass = sh.pass;
            newacc.port = sh.port;
            newacc.start_dir = sh.start_dir;
            newacc.sort_files = sh.sort_files;
            accounts.addElement(newacc);
        }
    }
    /**
     * Функция обновления аккаунта
     */
    public void updateAccount(SettingsHandler sh){
        // Proceeds if the new name is unused or unchanged; renaming onto another existing profile
        // is skipped without notice.
        if(validateName(sh.acc_name)||(sh.old_acc_name.compareTo(sh.acc_name)==0)){
            Enumeration e = accounts.elements();
            int point = -1;
            Account acc = null;
            while(e.hasMoreElements()){
                // Starting from -1 makes point the index of the current element, so the first
                // element is index 0.
                point = point +1;
                acc = (Account)e.nextElement();
                if(acc.account_name.compareTo(sh.old_acc_name)==0){
                    acc.account_name = sh.acc_name;
                    acc.ftp_dir = sh.ftp_dir;
                    acc.host = sh.host;
                    acc.login = sh.login;
                    acc.pass = sh.pass;
                    acc.port = sh.port;
                    acc.start_dir = sh.start_dir;
                    acc.sort_files = sh.sort_files;
                    accounts.setElementAt(acc,point);
                    // Only the first profile with the old name is updated.
                    break;                    
                }
            }
            e = null;
            acc = null;
        }
    }
    /**
     * Функция удаления аккаунта
     */
    public void deleteAccount(String name){
        Enumeration e = accounts.elements();
        int point = -1;
        Account acc = null;
        while(e.hasMoreElements()){
            point = point +1;
            acc = (Account)e.nextElement();
            if(acc.account_name.compareTo(name)==0){                
                // The loop breaks right after removal, so the enumeration is not advanced over the
                // shifted Vector; only the first match is deleted.
                accounts.removeElementAt(point);
                break;                    
            }
        }
        e = null;
        acc = null;        
    }
    /**
     * Функция сохранения аккаунтов
     */
    public void SaveAccounts(){
        try{
            RecordStore rs = RecordStore.openRecordStore("jalvavex_accounts",true);            
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            
            Account a = null;
            while (re.hasNextElement()) {
                // Every existing record is deleted first so the store ends up holding exactly the
                // current list; if an exception occurs later, the store holds only the records
                // added before it.
                rs.deleteRecord(re.nextRecordId());                 
            } 
            
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // The active-name record is written first, then one tagged record per account in list
            // order; LoadAccounts tells them apart by prefix, not position.
            dos.writeUTF("curacc: "+active_account);
            byte b[] = bos.toByteArray();            
            
            rs.addRecord(b,0,b.length);
            bos.close();
            bos = null;
            dos = null;            
            
            Enumeration e = accounts.elements();
            while(e.hasMoreElements()){
                bos = new ByteArrayOutputStream();
                dos = new DataOutputStream(bos);
                a = (Account)e.nextElement();
                dos.writeUTF("accdata: "+a.getRawData());
                b = bos.toByteArray();
                rs.addRecord(b,0,b.length);
                bos.close();
                bos = null;
                dos = null;                
            }                                  
            rs.closeRecordStore();                        
        }catch(Exception e){
            if(!(e instanceof EOFException)){
                HandleError(e,"AccountContainer.SaveAccounts");
            }
        }
    }
    public Enumeration enumerateAccounts(){
        // Enumerates the live Vector rather than a copy.
        return accounts.elements();
    }
    public Account getAccountByName(String name){
        Enumeration e = accounts.elements();
        Account res = new Account();
        Account tmp = null;
        // Same lookup as getActiveAccount: the last match wins and an unknown name yields a new
        // default Account rather than null.
        while(e.hasMoreElements()){
            tmp = (Account)e.nextElement();
            if(tmp.account_name.compareTo(name)==0){
                res = tmp;
            }
        }
        tmp = null;
        return res;
    }        
}

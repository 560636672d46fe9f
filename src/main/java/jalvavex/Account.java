/*
 * Holds one connection profile and converts it to and from a single comma-separated line. The raw
 * constructor reads fields in the same order that getRawData writes them, so the two must change
 * together.
 */
package jalvavex;

import com.zaldetec.StringTokenizer;

/**
 * Класс учетной записи.
 *
 */
public class Account {
	String ftp_dir = "/";
    String host = "";
    int port = 21;
    String login = "anonymous";
    String pass = "mail@mail.com";
    String start_dir = "/a/mobile/";
    byte sort_files = 0;
    String account_name = "Default";
    /**
     * Port and sort_files are parsed as numbers, so non-numeric text there throws
     * NumberFormatException.
     */
    public Account(String raw){
        StringTokenizer st = new StringTokenizer(raw,",");
        account_name = st.nextToken();
        host = st.nextToken();
        port = Integer.parseInt(st.nextToken());
        login = st.nextToken();
        pass = st.nextToken();
        ftp_dir = st.nextToken();
        start_dir = st.nextToken();
        sort_files = Byte.parseByte(st.nextToken());        
    }
    public Account(){        
    }
    public String getRawData(){
        return account_name + ","+host+","+String.valueOf(port)+","+login+","+pass+","+ftp_dir+","+start_dir+","+String.valueOf(sort_files);
    }
}

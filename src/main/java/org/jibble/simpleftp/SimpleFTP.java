package org.jibble.simpleftp;

import com.zaldetec.AsciiReader;
import com.zaldetec.AsciiWriter;
import com.zaldetec.BufferedInputStream;
import com.zaldetec.BufferedOutputStream;
import com.zaldetec.StringTokenizer;
import com.zaldetec.UnixFileParser;
import com.zaldetec.WindowsFileParser;
import com.motorola.io.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import jalvavex.mftp;

/**
 * One control connection per instance. Every transfer asks for passive mode and opens a new data
 * connection to the port the server names. Public commands are synchronized so that the commands
 * and replies of two threads cannot interleave on the one connection.
 */
public class SimpleFTP {

    /**
     * holds the commands sent and the replies received.
     */
    Vector log;

    public SimpleFTP() {
        log = new Vector();
    }

    /**
     * Connects to the default port of an FTP server.
     */
    public synchronized void connect(String host) throws IOException {
        connect(host, 21);
    }

    /**
     * Connects to an FTP server and logs in as anonymous.
     */
    public synchronized void connect(String host, int port) throws IOException {
        connect(host, port, "anonymous", "anonymous");
    }

    /**
     * Connects to an FTP server and logs in with the supplied username and
     * password.
     */
    public synchronized void connect(String host, int port, String user, String pass)
            throws IOException {
        // A non-null socket means connected; a second connect must follow a disconnect.
        if (socket != null) {
            throw new IOException(
                    "JalvaVex is already connected. Disconnect first.");
        }
        socket = (SocketConnection) Connector.open("socket://" + host + ":" + port);
        // SimpleFTP opens a Socket which is connected to the host and port
        // specified in the method signature. It then opens the InputStream
        // and OutputStream from the socket and uses them to create the
        // reader and writer.
        try {
            reader = new AsciiReader();
            reader.openStream(socket.openInputStream());
            writer = new AsciiWriter();
            writer.openStream(socket.openOutputStream());

            // Read the server's response, which should be: "220 Service ready".
            String response = readMultiLineAnswer();
            if (!response.startsWith("220 ")) {
                throw new IOException(
                        "JalvaVex received an unknown response when connecting to the FTP server: " + response);
            }
            //Read response from USER
            sendLine("USER " + user);
            response = readMultiLineAnswer();
            // 230 means the server logged the user in without a password; 331 means it wants PASS
            // next.
            if (!response.startsWith("331 ") && !response.startsWith("230 ")) {
                throw new IOException("JalvaVex received an unknown response after sending the user: " + response);
            }
            if (!response.startsWith("230 ")) {
                //user is needed to send PASS
                sendLine("PASS " + pass);
                response = readMultiLineAnswer();
                if (!response.startsWith("230 ")) {
                    throw new IOException("JalvaVex was unable to log in with the supplied password: " + response);
                }
            }
            // send SYST command
            sendLine("SYST");
            response = readMultiLineAnswer();
            if (!response.startsWith("215 ")) {
                if (DEBUG) System.out.println("JalvaVex cannot collect OS Info (" + response + "). Falling back to UNIX");
                SYSTEM = "UNIX";
            } else {
                //keep the server's OS type
                SYSTEM = response.substring(4);
            }
        } catch (Exception e) {
            Handle(e);
            // not connected: close the socket, so that the next connect starts afresh
            if (socket != null) socket.close();
            socket = null;
            // Non-IO exceptions are wrapped so callers only see IOException.
            if (e instanceof IOException) throw (IOException) e;
            throw new IOException(e.toString());
        }
    }

    /**
     * Disconnects from the FTP server.
     */
    public synchronized void disconnect() throws IOException {
        // The socket is closed and cleared even when sending QUIT fails; the reply to QUIT is not
        // read.
        try {
            sendLine("QUIT");
        } finally {
            socket.close();
            socket = null;
        }
    }

    /**
     * Returns the current working directory.
     */
    public synchronized String pwd() throws IOException {
        sendLine("PWD");
        String dir = null;
        String response = readMultiLineAnswer();
        if (response.startsWith("257 ")) {
            // From `257 "/pub" is current directory` this gives /pub; any other reply, or a
            // missing closing quote, gives null.
            int firstQuote = response.indexOf('\"');
            int secondQuote = response.indexOf('\"', firstQuote + 1);
            if (secondQuote > 0) {
                dir = response.substring(firstQuote + 1, secondQuote);
            }
        }
        return dir;
    }

    /**
     * Changes working directory.
     */
    public synchronized boolean cwd(String dir) throws IOException {
        sendLine("CWD " + dir);
        String response = readMultiLineAnswer();
        return response.startsWith("250 ");
    }

    /**
     * This method allows you to get a piece of the URL
     * It may starts at beginning and ends up at the end.
     * Eg.
     *
     * @param URL         : http://java.sun.com/j2se/1.4.1/one.html
     * @param hasFinalSlash : determines if the URL has the last '/' . True means it does.
     * @returns : '1.4.1'        //if parameters equals 'http://java.sun.com/j2se/1.4.1/one.html' and true
     */
    public String getLastURLPart(String URL, boolean hasFinalSlash) {
        // "/a/b/c.txt" with false gives "c.txt"; "/a/b/" with true gives "b"; a string with no
        // slash and false comes back whole.
        int idxf = -1, pidxf = -1;
        idxf = URL.lastIndexOf('/');
        if (hasFinalSlash == true) {
            if (idxf != -1)
                pidxf = URL.lastIndexOf('/', idxf - 1);
            URL = URL.substring(pidxf + 1, idxf);
        } else
            URL = URL.substring(idxf + 1);
        return URL;
    }

    /**
     * Uploads a local file and creates a file of the same name on the server.
     */
    public synchronized boolean stor(String filename, mftp host, int timeout)
            throws IOException {
        // Only the last part of the local path names the file on the server.
        String fnam = getLastURLPart(filename, false);
        fc = (FileConnection) Connector.open("file://" + filename);
        InputStream in = fc.openInputStream();
        try {
            return stor(in, fnam, host, timeout);
        } finally {
            // let go of the file also when the transfer fails
            in.close();
            fc.close();
        }
    }

    /**
     * Requests the file list from the server. The result is returned as an
     * enumeration of parsed entries. The UNIX parser is used unless the
     * server reported a Windows system.
     */
    public synchronized Enumeration list() throws IOException {
        // Now the tricky part - opening the data connection. We must
        // first send a PASV command to the server to establish a
        // data connection.
        sendLine("PASV");
        String response = readMultiLineAnswer();
        if (!response.startsWith("227 ")) {
            throw new IOException("JalvaVex could not request passive mode: " + response);
        }
        // The data connection goes to the host of the control connection;
        // only the port is taken from the reply.
        String ip = socket.getAddress();
        int port = -1;
        // Get the string containing the data link information, which
        // is in brackets.
        int opening = response.indexOf('(');
        int closing = response.indexOf(')', opening + 1);
        if (closing > 0) {
            String dataLink = response.substring(opening + 1, closing);
            StringTokenizer tokenizer = new StringTokenizer(dataLink, ",");
            try {
                // skip the address fields
                for (int i = 0; i < 4; i++) {
                    tokenizer.nextToken();
                }
                // Port is the fifth field times 256 plus the sixth, e.g. (192,168,0,10,195,80)
                // gives 195*256+80 = 50000.
                port = Integer.parseInt(tokenizer.nextToken()) * 256 + Integer.parseInt(tokenizer.nextToken());
            } catch (Exception e) {
                throw new IOException("JalvaVex received bad data link information: " + response);
            }
        }
        // open data connection
        sendLine("LIST");
        // The data connection is opened before the reply is read, since a server may hold back its
        // 150 or 125 until the data connection is made.
        SocketConnection dSock = (SocketConnection) Connector.open("socket://" + ip + ":" + port);
        response = readMultiLineAnswer();
        if (!response.startsWith("150 ") && !response.startsWith("125 ")) {
            throw new IOException("JalvaVex was not allowed to download filelist: " + response);
        }
        AsciiReader list_read = new AsciiReader();
        Vector result = new Vector();
        String line = "";
        UnixFileParser up = new UnixFileParser();
        WindowsFileParser wp = new WindowsFileParser();
        // 1 selects the UNIX parser, 2 the Windows parser.
        byte parser = 1;
        //Determine which parser will be used
        if (SYSTEM.toUpperCase().startsWith("WINDOWS")) {
            parser = 2;
        }
        try {
            list_read.openStream(dSock.openInputStream());
            // One entry per line until the server ends the data stream.
            while (!list_read.eof()) {
                line = list_read.readLine();
                if (parser == 1) {
                    result.addElement(up.parse(line));
                } else {
                    result.addElement(wp.parse(line));
                }
            }
            list_read.close();
        } catch (Exception e) {
            // Other exceptions end the listing quietly; the entries parsed before it are still
            // returned.
            if (e instanceof IOException) throw (IOException) e;
        }
        dSock.close();
        // The closing reply is read so the next command does not get it as its own answer; its
        // code is not checked.
        response = readMultiLineAnswer();
        return result.elements();
    }

    /**
     * Downloads a file from the FTP server to a local file
     */
    public synchronized boolean retr(String filename, mftp host, int timeout)
            throws Exception {
        String fnam = getLastURLPart(filename, false);
        fc = (FileConnection) Connector.open("file://" + filename);
        // An existing local file is replaced rather than overwritten in place, so no bytes of the
        // old file are left behind a shorter download.
        if (fc.exists()) {
            fc.delete();
        }
        fc.create();
        OutputStream out = fc.openOutputStream();
        try {
            return retr(out, fnam, host, timeout);
        } finally {
            out.close();
            fc.close();
        }
    }

    /**
     * Downloads a file from the FTP server and saves it to an OutputStream.
     */
    public synchronized boolean retr(OutputStream output, String filename,
                                     mftp host, int timeout) throws IOException {
        // Now the tricky part - opening the data connection. We must
        // first send a PASV command to the server to establish a
        // data connection.
        sendLine("PASV");
        String response = readMultiLineAnswer();
        if (!response.startsWith("227 ")) {
            throw new IOException("JalvaVex could not request passive mode: " + response);
        }
        // The data connection goes to the host of the control connection;
        // only the port is taken from the reply.
        String ip = socket.getAddress();
        int port = -1;
        // Get the string containing the data link information, which
        // is in brackets.
        int opening = response.indexOf('(');
        int closing = response.indexOf(')', opening + 1);
        if (closing > 0) {
            String dataLink = response.substring(opening + 1, closing);
            StringTokenizer tokenizer = new StringTokenizer(dataLink, ",");
            try {
                // skip the address fields
                for (int i = 0; i < 4; i++) {
                    tokenizer.nextToken();
                }
                port = Integer.parseInt(tokenizer.nextToken()) * 256 + Integer.parseInt(tokenizer.nextToken());
            } catch (Exception e) {
                throw new IOException("JalvaVex received bad data link information: " + response);
            }

        }
        // now that the PASV has completed, request a file to be sent.
        sendLine("RETR " + filename);
        // open data connection
        SocketConnection dSock = (SocketConnection) Connector.open("socket://" + ip + ":" + port);
        // get response
        response = readMultiLineAnswer();
        // check if the server allowed
        if (!response.startsWith("150 ") && !response.startsWith("125 ")) {
            throw new IOException("JalvaVex was not allowed to download file: " + response);
        }
        BufferedInputStream input = new BufferedInputStream(dSock.openInputStream());
        byte[] buffer = new byte[4096];
        int bytesRead = 0;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
            // Each chunk read is reported to the host for the progress gauge.
            host.packet_downloaded(bytesRead);
        }
        output.flush();
        output.close();
        input.close();
        dSock.close();
        // The transfer is complete only when the server confirms with 226.
        response = readMultiLineAnswer();
        return response.startsWith("226 ");
    }

    /**
     * Uploads the contents of an InputStream and creates a file on the server.
     */
    public synchronized boolean stor(InputStream inputStream, String filename,
                                     mftp host, int timeout) throws IOException {
        BufferedInputStream input = new BufferedInputStream(inputStream);
        // Now the tricky part - opening the data connection. We must
        // first send a PASV command to the server to establish a
        // data connection.
        sendLine("PASV");
        String response = readMultiLineAnswer();
        if (!response.startsWith("227 ")) {
            throw new IOException("JalvaVex could not request passive mode: " + response);
        }
        // The data connection goes to the host of the control connection;
        // only the port is taken from the reply.
        String ip = socket.getAddress();
        int port = -1;
        // Get the string containing the data link information, which
        // is in brackets.
        int opening = response.indexOf('(');
        int closing = response.indexOf(')', opening + 1);
        if (closing > 0) {
            String dataLink = response.substring(opening + 1, closing);
            StringTokenizer tokenizer = new StringTokenizer(dataLink, ",");
            try {
                // skip the address fields
                for (int i = 0; i < 4; i++) {
                    tokenizer.nextToken();
                }
                port = Integer.parseInt(tokenizer.nextToken()) * 256 + Integer.parseInt(tokenizer.nextToken());
            } catch (Exception e) {
                throw new IOException("JalvaVex received bad data link information: " + response);
            }

        }
        // now that the PASV has completed, request a file to be sent.
        sendLine("STOR " + filename);
        SocketConnection dataSocket = (SocketConnection) Connector.open("socket://" + ip + ":" + port);
        response = readMultiLineAnswer();
        if (!response.startsWith("150 ") && !response.startsWith("125 ")) {
            throw new IOException("JalvaVex was not allowed to send the file: " + response);
        }
        BufferedOutputStream output = new BufferedOutputStream(dataSocket.openOutputStream());
        byte[] buffer = new byte[4096];
        int bytesRead = 0;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
            host.packet_uploaded(bytesRead);
        }
        // Closing the data connection tells the server the file has ended; its final reply comes
        // only after that, so the reply is read last.
        output.flush();
        output.close();
        input.close();
        dataSocket.close();
        response = readMultiLineAnswer();
        return response.startsWith("226");
    }

    /**
     * Sets the transfer mode to Binary.
     */
    public synchronized boolean bin() throws IOException {
        // Binary type sends bytes unchanged; in ASCII type line endings may be converted.
        sendLine("TYPE I");
        String response = readMultiLineAnswer();
        return response.startsWith("200 ");
    }

    /**
     * Creates a directory on the FTP server.
     */
    public synchronized boolean mkd(String name) throws IOException {
        sendLine("MKD " + name);
        String response = readMultiLineAnswer();
        return response.startsWith("257 ");
    }

    /**
     * Removes a directory on the FTP server.
     */
    public synchronized boolean rmd(String name) throws IOException {
        sendLine("RMD " + name);
        String response = readMultiLineAnswer();
        return response.startsWith("250 ");
    }

    /**
     * Delete a file on the FTP server.
     */
    public synchronized boolean dele(String name) throws IOException {
        sendLine("DELE " + name);
        String response = readMultiLineAnswer();
        return response.startsWith("250 ");
    }

    /**
     * Sets the transfer mode to ASCII. This is the default transfer mode.
     */
    public synchronized boolean ascii() throws IOException {
        sendLine("TYPE A");
        String response = readMultiLineAnswer();
        return response.startsWith("200 ");
    }

    /**
     * Returns a log of all commands sent to and replies received from the
     * server in the current session.
     */
    public Enumeration getLog() {
        return log.elements();
    }

    private void sendLine(String line) throws IOException {
        if (socket == null) {
            throw new IOException("JalvaVex is not connected.");
        }
        try {
            // Every FTP command line ends with CR LF.
            writer.writeLine(line + "\r\n");
            // never show the password in the console or the log
            String shown = line.startsWith("PASS ") ? "PASS ****" : line;
            if (DEBUG) System.out.println("> " + shown);
            log.addElement("> " + shown);
        } catch (Exception e) {
            // A failed write drops the connection, so later calls fail with "not connected" and
            // connect can start afresh.
            socket.close();
            socket = null;
            if (e instanceof IOException) throw (IOException) e;
            throw new IOException(e.toString());
        }
    }

    /**
     * Method to read a possibly multiline answer from server
     *
     * @return the last line of the response
     * @throws IOException if an error occurs
     */
    private String readMultiLineAnswer() throws IOException {
        String line = "";
        String first = null;
        do {
            line = readLine();
            // Only the first line decides whether the reply spans several lines; e.g.
            // "230-Welcome", "230-Hi", "230 OK" returns "230 OK".
            if (first == null) first = line;
        }
        // "123-" opens a reply of several lines, which goes on until a line starts with "123 "
        while (first.length() > 3 && first.charAt(3) == '-' && !line.startsWith(first.substring(0, 3) + " "));
        return line;
    }

    /**
     * Read a line from the reader.
     *
     * @return a line of text from the FTP server
     */
    private String readLine() throws IOException {
        try {
            String line = reader.readLine();
            if (DEBUG) System.out.println("< " + line);
            log.addElement("< " + line);
            return line;
        } catch (Exception e) {
            // not connected?, EOF incompleted, something else happened
            Handle(e);
            if (e instanceof IOException) throw (IOException) e;
            throw new IOException(e.toString());
        }
    }

    // Handle the exceptions
    void Handle(Exception e) {
        System.out.println(e.toString());
    }

    private SocketConnection socket = null;
    private AsciiReader reader = null;
    private AsciiWriter writer = null;
    FileConnection fc = null;
    /**
     * When set, every command and reply is printed to standard output, with the password masked.
     */
    private static boolean DEBUG = true;
    /**
     * Empty until connect stores the system type.
     */
    String SYSTEM = "";

}

package BelreNia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ApFtpConnection {

	private Socket socket = null;
	private PrintStream out = null;
	private BufferedReader in = null;
	
	private String host = null;
	private String user = null;
	private String password = null;

	private int port = 21;
	private int serverPortBase = 24365;

    private static int BLOCK_SIZE = 4096;
	
	/*
	 * 
	 * Constructors
	 * 
	 */
	
	public ApFtpConnection() {}
	
	public ApFtpConnection(String host, String user, String password) {
		this.host = host;
		this.user = user;
		this.password = password;
	}
	
	public ApFtpConnection(String host, int port, String user, String password) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}
	
	/*
	 * 
	 * Main methods (connect, disconnect, upload, download)
	 * 
	 */
	
	public void connect() throws IOException {
		socket = new Socket(host, port);
		out = new PrintStream(socket.getOutputStream());
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		
		login();
	}
	

	public void quit() throws IOException {
		if(out == null) throw new IOException("Connection dropped.");
		out.print("quit \r\n");
        // Socket and streams are cleared only after the server accepts QUIT; on an error reply
        // they stay open.
        if (!isGoodResponse(getResponseCode(getReply()))) {
            throw new IOException("Error loging out" + user);
        }
        
        //cleanup
        socket.close();
        socket = null;
        out = null;
        in = null;
	}
	
	public void download(String source, String destination) throws IOException, UnknownHostException {

        int amount;
        int trys;
        String portReply = null;
        Socket dataSocket = null;
        byte[] b;
        if(out == null) throw new IOException("Connection dropped.");
        out.print("type i\r\n");
	    int code = getResponseCode(getReply());
	    if(!isGoodResponse(code)) {
	    	throw new IOException("Error setting transfer type");
	    }
	    // open a socket on the server and the one on the client
	    // try 5 times
        trys = 5;
        while(dataSocket == null && trys > 0) {
        	if(out == null) throw new IOException("Connection dropped.");
        	out.print("pasv\r\n");
            portReply = getReply();
		    dataSocket = createDataSocket(portReply);
		    trys--;
        }
        if(dataSocket == null) throw new IOException("Error opening data connection");
        // The data socket is connected before RETR is sent, because in passive mode the server
        // waits for this connection to transfer the file.
        InputStream inStream = dataSocket.getInputStream();
        
		// request the file with RETR
        if(out == null) throw new IOException("Connection dropped.");
		out.print("retr " + source + "\r\n");
        code = getResponseCode(getReply());
        if(!isGoodResponse(code)) {
        	dataSocket.close();
        	throw new IOException("Error " + code + " downloading file " + source);
        }
		
        // write the bytes from one socket to the other
	    b = new byte[BLOCK_SIZE] ;
	    // The local file is created only after the server has accepted RETR, so a refused download
	    // leaves no empty file.
	    FileOutputStream outStream = new FileOutputStream(destination);
        // read returns -1 at end of stream, which ends the copy.
        while ((amount = inStream.read(b)) > 0) {
        	outStream.write(b, 0, amount);
        }
        // close the sockets
        inStream.close();
        outStream.close();
    	dataSocket.close();
    	dataSocket = null;
	}
	
	public void upload(String source, String destination) throws IOException {

        int amount;
        int trys;
        String portReply = null;
        Socket dataSocket = null;
        byte[] b;
        // temporary filename during upload
		int extStart = destination.indexOf('.');
		String tempFilename = destination + ".tmp";
		if(extStart >= 0) tempFilename = destination.substring(0, extStart) + ".tmp";

	    // set binary mode for all transfers
	    if(out == null) throw new IOException("Connection dropped.");
	    out.print("type i\r\n");
	    int code = getResponseCode(getReply());
	    if(!isGoodResponse(code)) {
	    	throw new IOException("Error setting transfer type");
	    }

	    // open a socket on the server and the one on the client
	    // try 5 times
        trys = 5;
        while(dataSocket == null && trys > 0) {
        	if(out == null) throw new IOException("Connection dropped.");
        	out.print("pasv\r\n");
            portReply = getReply();
		    dataSocket = createDataSocket(portReply);
		    trys--;
        }
        if(dataSocket == null) throw new IOException("Error opening data connection");
        // As with download, the data connection must exist before STOR is sent.
        OutputStream outStream = dataSocket.getOutputStream();
        
        // request the link with STOR
        if(out == null) throw new IOException("Connection dropped.");
        out.print("stor " + tempFilename + "\r\n");
        code = getResponseCode(getReply());
        if(!isGoodResponse(code)) {
        	dataSocket.close();
        	throw new IOException("Error uploading file " + source + " to " + destination);
        }
		
        // write the bytes from one socket to the other
	    b = new byte[BLOCK_SIZE] ;
	    FileInputStream inStream = new FileInputStream(source);
        while ((amount = inStream.read(b)) > 0) {
        	outStream.write(b, 0, amount);
        }
        
        // close the sockets
        inStream.close();
        outStream.close();
    	dataSocket.close();
    	dataSocket = null;
    	
        // The file is renamed only after the data socket is closed, so the server has the whole
        // upload under its final name. Any file already called destination is deleted first.
        renameFile(tempFilename, destination);
	}
	
	// 	uncompress file
	public void uncompress(String source, String folder) throws IOException {
		try{
			File sourceFile = new File(source);
	        ZipFile zipFile = new ZipFile(sourceFile, ZipFile.OPEN_READ);
	        Enumeration zipFileEntries = zipFile.entries();

	        while (zipFileEntries.hasMoreElements()) {
	            ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
	            String currentEntry = entry.getName();
	            // Entries with a ".." path segment are skipped so nothing is written outside
	            // folder.
	            if (hasParentReference(currentEntry)) continue;
	            // Entry names are joined with a backslash. Directory entries are skipped and no
	            // folders are created, so an entry in a subfolder needs that folder to exist
	            // already.
	            File destFile = new File(folder + "\\" + currentEntry);
	            
	            if (!entry.isDirectory()) {
	                BufferedInputStream is = new BufferedInputStream(zipFile
	                .getInputStream(entry));
	                int amount;
	                byte[] data = new byte[BLOCK_SIZE];
	                FileOutputStream fos = new FileOutputStream(destFile);
	                BufferedOutputStream dest = new BufferedOutputStream(fos,
	                BLOCK_SIZE);

	                while ((amount = is.read(data, 0, BLOCK_SIZE)) != -1) {
	                    dest.write(data, 0, amount);
	                }
	                dest.flush();
	                dest.close();
	                is.close();
	            }
	        }
	        zipFile.close();
		} catch(Exception e) {
			throw new IOException("Error uncompressing " + source, e);
		}

	}

	// true if the entry name steps up out of the folder it is extracted into
	private static boolean hasParentReference(String entryName) {
		for (String part : entryName.split("[/\\\\]")) {
			if (part.equals("..")) return true;
		}
		return false;
	}

	// compress and upload file to the server
	public void uploadCompressed(String source, String destination) throws IOException {
		
		int amount;
        int trys;
        String portReply = null;
        Socket dataSocket = null;
        byte[] b;
        // temporary filename during upload
		int extStart = destination.indexOf('.');
		String tempFilename = destination + ".tmp";
		if(extStart >= 0) tempFilename = destination.substring(0, extStart) + ".tmp";

	    // set binary mode for all transfers
	    if(out == null) throw new IOException("Connection dropped.");
	    out.print("type i\r\n");
	    int code = getResponseCode(getReply());
	    if(!isGoodResponse(code)) {
	    	throw new IOException("Error setting transfer type");
	    }

	    // open a socket on the server and the one on the client
	    // try 5 times
        trys = 5;
        while(dataSocket == null && trys > 0) {
        	if(out == null) throw new IOException("Connection dropped.");
        	out.print("pasv\r\n");
            portReply = getReply();
		    dataSocket = createDataSocket(portReply);
		    trys--;
        }
        if(dataSocket == null) throw new IOException("Error opening data connection");
        OutputStream outStream = dataSocket.getOutputStream();
        // The server receives a zip archive holding one entry named destination, stored under
        // destination itself once renamed.
        ZipOutputStream zout = new ZipOutputStream(outStream);
        ZipEntry e = new ZipEntry(destination);
		
        // request the link with STOR
        if(out == null) throw new IOException("Connection dropped.");
        out.print("stor " + tempFilename + "\r\n");
        code = getResponseCode(getReply());
        if(!isGoodResponse(code)) {
        	dataSocket.close();
        	throw new IOException("Error uploading file " + source + " to " + destination);
        }
		zout.putNextEntry(e);
		
        // write the bytes from one socket to the other
	    b = new byte[BLOCK_SIZE] ;
	    FileInputStream inStream = new FileInputStream(source);
        while ((amount = inStream.read(b)) > 0) {
        	zout.write(b, 0, amount);
        }
        
        zout.closeEntry();
        // Closing the zip stream writes the archive's end records; without it the uploaded archive
        // is incomplete.
        zout.close();
        // close the sockets
        inStream.close();
        outStream.close();
    	dataSocket.close();
    	dataSocket = null;
    	
        renameFile(tempFilename, destination);
	}
	
	/*
	 * 
	 * Helper methods
	 * 
	 */

	public void login() throws IOException {
		if(out == null) throw new IOException("Connection dropped.");
		out.print("user " + user + "\r\n");
        if (!isGoodResponse(getResponseCode(getReply()))) {
            throw new IOException("Error loging into ftp server with user" + user);
        }
        if(out == null) throw new IOException("Connection dropped.");
        out.print("pass " + password + "\r\n");
        if (!isGoodResponse(getResponseCode(getReply()))) {
            throw new IOException("Error with password while loging into ftp server");
        }
	}
	
	/**
	 * Each reply is read only after a fixed 500 ms wait, then up to ten more 500 ms polls, so
	 * about 5.5 s in all before "reply timed out". Every line waiting in the buffer is drained and
	 * only the last one longer than 4 characters is kept, so earlier lines such as the unread
	 * greeting after connect are thrown away.
	 */
	private String getReply() throws IOException {
		if(in == null) throw new IOException("Connection dropped.");
		String reply = ""; 
		// make sure it is ready because sometimes not on first try
		try {
	    	Thread.currentThread().sleep(500);
	    } catch(InterruptedException e) {
	    	e.printStackTrace();
	    }
	    int trys = 10;
	    if(in == null) throw new IOException("Connection dropped.");
	    while(trys > 0 && !in.ready()) {
	    	trys--;
	    	pause(500);
			if(in == null) throw new IOException("Connection dropped.");
	    }
	    if(in == null) throw new IOException("Connection dropped.");
		if(in.ready()) {
			do {
				if(in == null) throw new IOException("Connection dropped.");
				String temp = in.readLine();
				
	
				// try to make sure we get a real response from the server
				// want to skip the unfinished responses
				if(temp != null && temp.length() > 4) reply = temp;
				
				if(in == null) throw new IOException("Connection dropped.");
				if(!in.ready())
				{
					// wait for 500 milliseconds
					// threw this in to make sure that we don't have an extra
					// response left in the buffer
					try {
				    	Thread.currentThread().sleep(500);
				    } catch(InterruptedException e) {
				    	e.printStackTrace();
				    }
				}
				if(in == null) throw new IOException("Connection dropped.");
			} while(in.ready());
		}
		else
		{
			throw new IOException("reply timed out");
		}
		
		// Stays "" when no line longer than 4 characters arrived; getResponseCode then throws on
		// substring(0, 3).
		if(reply.length() < 5)
			System.out.print("problem");
        
        return reply;
	}

    /**
     * Checks to see if the response code is a successful completion code.
     * 
     * @param response the response returned from the server
     * 
	 * @return true if the response is a 200 level code, 
	 * i.e. a successful response
     */
    private boolean isGoodCompleteResponse(int response) {
        return response >= 200 && response < 300;
    }
    
    /**
     * Checks to see if the response code is a good response code.
     * 
     * @param response the response returned from the server
     * 
	 * @return true if the response is a good code, i.e. a response code under 400.
     */
    private boolean isGoodResponse(int response) {
        return response < 400;
    }
	
    /**
     * Checks to see if the response code is a preliminary response code.
     * 
     * @param response the response returned from the server
     * 
	 * @return true if the response is a 100 level code
     */
    private boolean isGoodPreliminaryResponse(int response) {
        return response >= 100 && response < 200;
    }
    
    /**
     * Grabs the response code from a given response string from the server.
     * 
     * @param response the string response returned from the server
     * 
     * @return the 3 digit response code found at the start of the response string
     */
    private int getResponseCode(String response) throws IOException {
        return Integer.parseInt(response.substring(0, 3));
    }

    // change to different folder
    public void changeFolder(String folder) throws IOException {
    	if(out == null) throw new IOException("Connection dropped.");
        out.print("cwd " + folder + "\r\n");
        if (!isGoodResponse(getResponseCode(getReply()))) {
            throw new IOException("change folder failed");
        }
	}

    // delete file given by filename
    public void deleteFile(String filename) throws IOException {
    	// if file doesn't exist there's no reason to delete
    	if(!fileExists(filename)) return;
    	if(out == null) throw new IOException("Connection dropped.");
        out.print("DELE " + filename + "\r\n");
        if (!isGoodResponse(getResponseCode(getReply()))) {
            throw new IOException("error deleting file " + filename);
        }
	}
    
    /**
     * Compares against the names in the current remote folder, ignoring case. Each call opens a
     * new data connection for NLST.
     */
    public boolean fileExists(String filename) throws IOException {
    	String[] listing = getDirectoryListing();
    	for(int i = 0; i < listing.length; i++) {
    		if(filename.compareToIgnoreCase(listing[i]) == 0) return true;
    	}
    	
    	return false;
    }
    
    // rename file to a new filename
    public void renameFile(String oldFilename, String newFilename) throws IOException {

    	// The target is removed first because the rename is done only after any file already at
    	// newFilename has been deleted.
    	if(fileExists(newFilename)) deleteFile(newFilename);
        
    	if(out == null) throw new IOException("Connection dropped.");
	    out.print("rnfr " + oldFilename + "\r\n");
	    if (!isGoodResponse(getResponseCode(getReply()))) {
	        throw new IOException("error renaming file from " + oldFilename + "\r\n");
	    }  
	    
	    out.print("rnto " + newFilename + "\r\n");
	    if (!isGoodResponse(getResponseCode(getReply()))) {
	        throw new IOException("error renaming file to " + newFilename + "\r\n");
	    }
	}
    
    /**
     * Given a server reply for entering a passive mode, creates and
     * returns a socket connection over which data can be transferred.
     *
     * @param reply the server reply, in the form of something like (a,b,c,d,p,q)
     *
     * @return the socket connection for the given reply string
     */
    private Socket createDataSocket(String reply) {
        int startIP = reply.indexOf('(');
        int endIP = reply.indexOf(')');
        
        // try looking for a mode string
        if(startIP < 0 && endIP < 0) {
            startIP = reply.toUpperCase().lastIndexOf("MODE") + 4;
            endIP = reply.length();
        }
        
        // extract the IP data portion of the reply
        String ipData = reply.substring(startIP + 1, endIP);
        int[] parts = new int[6];
        int len = ipData.length();
        int partCount = 0;
        StringBuffer buf = new StringBuffer();
        
        // loop thru and grab each number
        for (int i = 0; i < len && partCount <= 6; i++) {
            
            // get the next digit, if the partCount is 6 and we get here
            // then we are on the port data and its okay to have no commas 
            char ch = ipData.charAt(i);
            if (Character.isDigit(ch)) {
                buf.append(ch);
            }
            else if (ch != ',') {
                return null;
            }
            
            // if it has been a comma, or if its the last chunk
            // then try to read the current chunk as a number
            if (ch == ',' || (i + 1) == len) {
                try { 
                    parts[partCount++] = Integer.parseInt(buf.toString());
                    buf.setLength(0);
                }
                catch (NumberFormatException ex) {
                    return null;
                }
            }
        }
        
        // the ip address is the 4 first ints
        String ipAddress = parts[0] + "." 
            + parts[1] + "." 
            + parts[2] + "." 
            + parts[3];
        
        // the port is calculated from parts 5 and 6
        int port = (parts[4] << 8) + parts[5];

        try {
        	return new Socket(ipAddress, port);
        } catch(Exception e) {
        	e.printStackTrace();
        }

        return null;
    }
 
    // get server directory listing
    public String getDirectory() throws IOException {

        StringBuffer reply = new StringBuffer("");
        int amount;
        int trys;
        String portReply;
        Socket dataSocket = null;
        byte[] b;
        trys = 5;
        while(dataSocket == null && trys > 0) {
    		if(out == null) throw new IOException("Connection dropped.");
        	out.print("pasv\r\n");
	        portReply = getReply();
			try {
	        	dataSocket = createDataSocket(portReply);
			} catch(Exception e) {
				e.printStackTrace();
			}
		    trys--;
        }
        if(dataSocket == null) throw new IOException("Error opening data connection");
        InputStream inStream = dataSocket.getInputStream();
        
    	if(out == null) throw new IOException("Connection dropped.");
        out.print("nlst \r\n");
        // NLST is sent only after the data socket is connected, for the same reason as RETR.
        int code = getResponseCode(getReply());
        if(!isGoodResponse(code)) {
        	dataSocket.close();
        	throw new IOException("Error getting directory");
        }
		
        // write the bytes from one socket to the other
	    b = new byte[BLOCK_SIZE] ;
        while ((amount = inStream.read(b)) > 0) {
        	reply.append(new String(b, 0, amount));
        }
        inStream.close();
    	dataSocket.close();
    	dataSocket = null;
    	String replyString = reply.toString();
    	if(reply.length() > 0) return replyString.substring(0, reply.length() - 2);
    	else return replyString;

     }

     /**
      * Interruptions are printed and the wait simply ends early.
      */
     public void pause(long delay) {
        try {
           Thread.currentThread().sleep(delay);
        } catch(Exception e) {
           e.printStackTrace();
        }
        return;
     }

     // get server directory listing and put them in a string array
     public String[] getDirectoryListing() throws IOException {
    	 String directory = getDirectory();
    	 // An empty listing still yields one element, the empty string.
    	 return directory.split("\r\n");
     }
}

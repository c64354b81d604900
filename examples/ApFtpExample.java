import java.io.File;

import BelreNia.ApFtpConnection;

/**
 * Connects, uploads FILE, prints the remote listing, downloads the file back beside FILE under
 * another name, prints its size and quits.
 *
 * java -cp target/classes examples/ApFtpExample.java HOST PORT USER PASSWORD FILE
 */
public class ApFtpExample {
	public static void main(String[] args) throws Exception {
		File file = new File(args[4]);
		ApFtpConnection ftp = new ApFtpConnection(args[0], Integer.parseInt(args[1]), args[2], args[3]);
		ftp.connect();
		ftp.upload(file.getPath(), file.getName());
		System.out.println("Remote folder:");
		for (String name : ftp.getDirectoryListing()) {
			System.out.println("  " + name);
		}
		File copy = new File(file.getAbsoluteFile().getParentFile(), "downloaded-" + file.getName());
		ftp.download(file.getName(), copy.getPath());
		System.out.println("Downloaded " + copy.getPath() + ": " + copy.length() + " bytes");
		ftp.quit();
	}
}

/*
 * Runs ApFtpConnection against an in-process Apache FtpServer on loopback. Before each test a new
 * server starts on a port the OS chooses, serving user "user" with password "secret" from a fresh
 * home folder, and a separate local folder holds client-side files. Tests put files straight into
 * those folders, call the client, then check the folders on disk. An Ftplet can rewrite PASV
 * replies to name a closed port, so a test can make data connections fail. connected() depends on
 * port, which startServer sets.
 */
package BelreNia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives ApFtpConnection against Apache FtpServer on 127.0.0.1. Every server reply takes about a
 * second (getReply's fixed waits), so each test makes few calls.
 */
public class ApFtpConnectionTest {

	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so home and local
	 * start empty every time.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FtpServer server;
	private int port;
	/**
	 * Root the server gives the user, so files written here are what the client sees remotely.
	 */
	private File home;
	private File local;
	// when set, PASV replies name this port on 127.0.0.1, where nothing listens
	private volatile int closedDataPort;

	@Before
	public void startServer() throws Exception {
		home = tmp.newFolder("home");
		local = tmp.newFolder("local");
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		// Port 0 makes the OS pick a free port; the chosen number is read back only after start.
		listenerFactory.setPort(0);
		serverFactory.addListener("default", listenerFactory.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("secret");
		user.setHomeDirectory(home.getAbsolutePath());
		// Write permission lets the upload, delete and rename tests change files in home.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		users.save(user);
		serverFactory.setUserManager(users);
		serverFactory.setFtplets(new HashMap<String, Ftplet>(Collections.singletonMap("closedDataPort", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
				// Zero disables the override, and every command other than PASV passes through
				// unchanged.
				if (closedDataPort == 0 || !request.getCommand().equals("PASV")) return super.beforeCommand(session, request);
				// PASV encodes the port as high byte then low byte, e.g. 50000 becomes 195,80
				// because 195*256+80 = 50000.
				session.write(new DefaultFtpReply(227, "Entering Passive Mode (127,0,0,1," + (closedDataPort >> 8) + "," + (closedDataPort & 255) + ")"));
				// SKIP stops the server from running its own PASV handling, so only the fake reply
				// is sent and no data port opens.
				return FtpletResult.SKIP;
			}
		})));
		server = serverFactory.createServer();
		server.start();
		port = serverFactory.getListener("default").getPort();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Opens and logs in a client on the test server, so each test starts from an authenticated
	 * session.
	 */
	private ApFtpConnection connected() throws IOException {
		ApFtpConnection ftp = new ApFtpConnection("127.0.0.1", port, "user", "secret");
		ftp.connect();
		return ftp;
	}

	private File write(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Sorts in place, so the assertion does not depend on the order the server lists names.
	 */
	private String[] sorted(String[] names) {
		Arrays.sort(names);
		return names;
	}

	@Test
	public void connectLogsIn() throws IOException {
		ApFtpConnection ftp = connected();
		// Written after connecting, so the check passes only if fileExists asks the server when it
		// is called.
		write(home, "seen.txt", "x");
		assertTrue(ftp.fileExists("seen.txt"));
	}

	@Test(expected = IOException.class)
	public void connectWithWrongPasswordThrows() throws IOException {
		new ApFtpConnection("127.0.0.1", port, "user", "wrong").connect();
	}

	@Test
	public void uploadReplacesDestinationAndLeavesNoTemporaryFile() throws IOException {
		write(home, "report.txt", "old");
		File source = write(local, "source.txt", "new contents");
		connected().upload(source.getPath(), "report.txt");
		assertEquals("new contents", read(new File(home, "report.txt")));
		// Listing home on disk shows only the destination, proving nothing else is left behind.
		assertArrayEquals(new String[] {"report.txt"}, home.list());
	}

	@Test
	public void uploadToNameWithoutExtensionKeepsTheFile() throws IOException {
		File source = write(local, "source.txt", "plain");
		// A destination with no dot must still come out as exactly that name.
		connected().upload(source.getPath(), "README");
		assertArrayEquals(new String[] {"README"}, home.list());
		assertEquals("plain", read(new File(home, "README")));
	}

	@Test
	public void uploadCompressedStoresZipWithOneEntryNamedDestination() throws IOException {
		File source = write(local, "source.txt", "zip me");
		connected().uploadCompressed(source.getPath(), "packed.zip");
		assertArrayEquals(new String[] {"packed.zip"}, home.list());
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File(home, "packed.zip").toPath()))) {
			ZipEntry entry = zip.getNextEntry();
			assertEquals("packed.zip", entry.getName());
			byte[] data = new byte[64];
			int n = zip.read(data);
			assertEquals("zip me", new String(data, 0, n, StandardCharsets.UTF_8));
			zip.closeEntry();
			// Null here proves the archive holds a single entry.
			assertEquals(null, zip.getNextEntry());
		}
	}

	@Test
	public void downloadCopiesTheBytes() throws IOException {
		byte[] bytes = new byte[10000];
		// The cast wraps, e.g. i = 9 gives 279, stored as 23, so the file is not one repeated
		// byte.
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
		Files.write(new File(home, "data.bin").toPath(), bytes);
		File target = new File(local, "copy.bin");
		connected().download("data.bin", target.getPath());
		assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void downloadOfMissingFileThrowsAndLeavesNoLocalFile() {
		File target = new File(local, "copy.bin");
		try {
			connected().download("missing.bin", target.getPath());
			fail("download of a missing file returned");
		} catch (IOException expected) {
		}
		// A failed download must not leave an empty or partial local file.
		assertFalse(target.exists());
	}

	@Test(expected = IOException.class)
	public void downloadThrowsWhenNoDataConnectionOpens() throws IOException {
		// Binding and then closing yields a loopback port number with no listener behind it.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// Set before connecting, so every later PASV reply in this test points at the dead
			// port.
			closedDataPort = closed.getLocalPort();
		}
		connected().download("data.bin", new File(local, "copy.bin").getPath());
	}

	@Test
	public void listingNamesTheFilesOfTheFolder() throws IOException {
		write(home, "alpha.txt", "a");
		write(home, "beta.txt", "b");
		assertArrayEquals(new String[] {"alpha.txt", "beta.txt"}, sorted(connected().getDirectoryListing()));
	}

	@Test
	public void listingOfEmptyFolderIsOneEmptyString() throws IOException {
		// The test fixes the current result for an empty folder: one empty string rather than an
		// empty array.
		assertArrayEquals(new String[] {""}, connected().getDirectoryListing());
	}

	@Test
	public void fileExistsIgnoresCaseAndFindsTheLastNameOfTheListing() throws IOException {
		write(home, "alpha.txt", "a");
		ApFtpConnection ftp = connected();
		// Upper-case name still matches the lower-case file on the server.
		assertTrue(ftp.fileExists("ALPHA.txt"));
		assertFalse(ftp.fileExists("missing.txt"));
	}

	@Test
	public void deleteFileRemovesTheLastNameOfTheListingAndIgnoresMissingNames() throws IOException {
		write(home, "alpha.txt", "a");
		ApFtpConnection ftp = connected();
		ftp.deleteFile("alpha.txt");
		// A name that does not exist must not raise an exception.
		ftp.deleteFile("missing.txt");
		// An empty array shows the existing file was really removed from disk.
		assertArrayEquals(new String[0], home.list());
	}

	@Test
	public void renameFileOntoExistingNameReplacesIt() throws IOException {
		write(home, "old.txt", "moved");
		write(home, "taken.txt", "replaced");
		// Renaming onto an existing name must replace that file rather than fail.
		connected().renameFile("old.txt", "taken.txt");
		assertArrayEquals(new String[] {"taken.txt"}, home.list());
		assertEquals("moved", read(new File(home, "taken.txt")));
	}

	@Test
	public void changeFolderListsTheSubfolder() throws IOException {
		File sub = new File(home, "sub");
		assertTrue(sub.mkdir());
		write(sub, "inner.txt", "i");
		write(home, "outer.txt", "o");
		ApFtpConnection ftp = connected();
		ftp.changeFolder("sub");
		// Only the subfolder's file appears, so the listing follows the changed folder.
		assertArrayEquals(new String[] {"inner.txt"}, ftp.getDirectoryListing());
	}

	@Test(expected = IOException.class)
	public void changeFolderToMissingFolderThrows() throws IOException {
		connected().changeFolder("missing");
	}

	@Test
	public void uncompressJoinsWithBackslashAndSkipsParentReferences() throws IOException {
		File zip = new File(local, "in.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The "..\" prefix checks that uncompress skips entries pointing to a parent folder.
			out.putNextEntry(new ZipEntry("..\\evil.txt"));
			out.write("evil".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("data.txt"));
			out.write("data".getBytes(StandardCharsets.UTF_8));
		}
		String folder = new File(local, "out").getPath();
		// Uncompress works on local files only, so the no-argument constructor with no connection
		// is enough.
		new ApFtpConnection().uncompress(zip.getPath(), folder);
		// Paths are built with the same literal backslash join, so the checks hold whether or not
		// the platform treats backslash as a separator.
		assertEquals("data", read(new File(folder + "\\" + "data.txt")));
		assertFalse(new File(folder + "\\" + "..\\evil.txt").exists());
	}

	@Test(expected = IOException.class)
	public void uncompressOfCorruptArchiveThrows() throws IOException {
		// Plain text under a .zip name stands for a corrupt archive.
		new ApFtpConnection().uncompress(write(local, "bad.zip", "not a zip").getPath(), local.getPath());
	}

	@Test
	public void quitDropsTheConnection() throws IOException {
		ApFtpConnection ftp = connected();
		ftp.quit();
		try {
			ftp.changeFolder("sub");
			fail("call after quit returned");
		} catch (IOException e) {
			// Any call after quit must fail with this exact message.
			assertEquals("Connection dropped.", e.getMessage());
		}
	}
}

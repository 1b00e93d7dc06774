package standin;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the stand-in content and licence servers once for the test JVM, serving a books folder
 * under target/, trusts their certificate and points the licence-server setting at them.
 */
public final class Servers {
	public static ContentServer content;
	public static LicenceServer licence;
	public static File books;

	public static synchronized void start() throws Exception {
		if (content != null) return;
		books = Files.createTempDirectory(new File("target").toPath(), "books").toFile();
		content = ContentServer.start(books, 0, 0);
		licence = LicenceServer.start(0);
		Standin.trust(content.getKeystore());
		System.setProperty("bs.auth.url", licence.getAddress());
	}

	/** The launch parameter cgi for a book of cpid on the HTTPS port. */
	public static String cgi(String cpid) {
		return "127.0.0.1:" + content.getHttpsPort() + "/app/" + cpid + "/view.cgi";
	}

	/** Writes a file of the books folder. */
	public static File put(String path, byte[] data) throws Exception {
		File f = new File(books, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}
}

// Stand-in for the reader's content server (the host and path the `cgi` launch parameter names).
// It is a stand-in, not the real service: it serves a folder of books on 127.0.0.1 over HTTP and
// HTTPS and computes every reply from the request and the files.
//
// Books folder layout (text files in UTF-8; the server sends MS932 where the clients read MS932):
//   <root>/<cpid>/cpinfo.txt             the content provider's info text (cpinfo.php)
//   <root>/<cpid>/next.txt               next stories, lines "name,next[,text]": next is a book
//                                        name of the same cpid or an http(s) URL; text is shown
//                                        (default "#2", the client's own "next story" message)
//   <root>/<cpid>/<name>/<file>          any file by the name the client asks for: face.bin,
//                                        prog.bin, master.bin, extra.bin (the FASTBOOT parts),
//                                        faceNNNN.bin, kNNNN.bin, pageNNN.bin ...
//   <root>/<cpid>/<name>/<size>/<file>   files for the font size <size> (hybrid font_size option);
//                                        lorazepam.php counts the pageNNN.bin files here.
// Paths are matched by their last components: <any>/keygen.php, <any>/cpinfo.php,
// <any>/r0004/nextsearch.php, <any>/lorazepam.php; any other path is the cgi script itself.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ContentServer {
	private static final int LEGACY_REPLY_MAX = 200 * 1024; // the legacy client rejects longer replies
	private static final Charset MS932 = Charset.forName("MS932");

	private final File root;
	private final File keystore;
	private final HttpServer http;
	private final HttpServer https;
	private final SecureRandom random = new SecureRandom();
	/** "cpid/name" to the "vu key" pairs this server issued, or that opened a session, for it. */
	private final Map<String, Set<String>> sessions = new HashMap<>();

	private ContentServer(File root, int httpPort, int httpsPort, File tlsDir) throws Exception {
		this.root = root;
		this.keystore = Standin.keystore(tlsDir);
		this.http = Standin.http(httpPort, this::handle);
		this.https = Standin.https(httpsPort, keystore, this::handle);
	}

	/** Starts on 127.0.0.1 (port 0: any free port), keystore in Standin.dir(). */
	public static ContentServer start(File booksRoot, int httpPort, int httpsPort) throws Exception {
		return start(booksRoot, httpPort, httpsPort, Standin.dir());
	}

	public static ContentServer start(File booksRoot, int httpPort, int httpsPort, File tlsDir) throws Exception {
		return new ContentServer(booksRoot, httpPort, httpsPort, tlsDir);
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getHttpsPort() {
		return https.getAddress().getPort();
	}

	/** The PKCS12 keystore of the HTTPS certificate (password Standin.PASSWORD); see Standin.trust. */
	public File getKeystore() {
		return keystore;
	}

	public void stop() {
		Standin.stop(http);
		Standin.stop(https);
	}

	/** Issues a new {vu, key} pair for the book, as keygen.php does (e.g. for launch parameters). */
	public synchronized String[] issue(String cpid, String name) {
		String[] vuKey = { hex(), hex() };
		remember(cpid, name, vuKey[0], vuKey[1]);
		return vuKey;
	}

	/** Args: books folder, http port, https port (0 or missing: any free port). Runs until killed. */
	public static void main(String[] args) throws Exception {
		ContentServer s = start(new File(args[0]), port(args, 1), port(args, 2));
		System.out.println("content server (stand-in): books " + new File(args[0]).getAbsolutePath()
				+ ", http 127.0.0.1:" + s.getHttpPort() + ", https 127.0.0.1:" + s.getHttpsPort()
				+ ", keystore " + s.getKeystore().getAbsolutePath() + " (PKCS12, password " + Standin.PASSWORD + ")");
	}

	static int port(String[] args, int i) {
		return args.length > i ? Integer.parseInt(args[i]) : 0;
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = Standin.params(ex);
		String path = ex.getRequestURI().getPath();
		byte[] reply;
		if (path.endsWith("/keygen.php")) {
			reply = keygen(p);
		} else if (path.endsWith("/cpinfo.php")) {
			reply = cpinfo(p);
		} else if (path.endsWith("/r0004/nextsearch.php")) {
			reply = nextsearch(p);
		} else if (path.endsWith("/lorazepam.php")) {
			reply = lorazepam(p);
		} else if (p.containsKey("pos")) {
			reply = legacy(p); // the legacy client always ends its request with pos=<bytes so far>
		} else {
			reply = hybrid(p);
		}
		Standin.send(ex, reply);
	}

	// ---- legacy protocol: APDATA chunks ----

	private byte[] legacy(Map<String, String> p) {
		String cpid = p.get("cpid"), name = p.get("name"), file = p.getOrDefault("file", "");
		boolean fastboot = file.equals("FASTBOOT");
		// The session opens with the FASTBOOT pack, carrying the launch parameters' vu/key; every
		// later request sends back a pair from an earlier reply.
		if (fastboot) {
			remember(cpid, name, p.get("vu"), p.get("key"));
		} else if (!known(p)) {
			return ascii("error:vu/key not issued for this content");
		}
		File book = book(cpid, name);
		byte[] data = book == null ? null : fastboot ? fastboot(book, cpid, name) : read(book, file);
		int pos = number(p.get("pos"), 0);
		if (data == null) {
			return ascii("error:contents file not exist");
		} else if (pos < 0 || pos >= data.length) {
			return ascii("error:pos " + pos + " out of range");
		}
		String[] vuKey = issue(cpid, name);
		byte[] head = ascii("APDATA:" + data.length + "\r\nVU:" + vuKey[0] + "\r\nKEY:" + vuKey[1] + "\r\n\r\n\r\n");
		int n = Math.min(LEGACY_REPLY_MAX - head.length, data.length - pos);
		byte[] out = Arrays.copyOf(head, head.length + n);
		System.arraycopy(data, pos, out, head.length, n);
		if ("1".equals(p.get("renc"))) {
			// renc=1: every 16th byte after the header goes bit-scrambled; the client
			// (PageDownloader.permuteBits) puts bit map[i] at bit i, so bit i goes to map[i].
			for (int i = head.length; i < out.length; i += 16) {
				int b = 0;
				for (int bit = 0; bit < 8; bit++) {
					b |= ((out[i] >> bit) & 1) << ((0x07143526 >> (bit * 4)) & 15);
				}
				out[i] = (byte) b;
			}
		}
		return out;
	}

	/** 24-byte little-endian header (face, prog, master, extra sizes, next-story status, unused), then the parts. */
	private byte[] fastboot(File book, String cpid, String name) {
		byte[][] parts = { read(book, "face.bin"), read(book, "prog.bin"), read(book, "master.bin"), read(book, "extra.bin") };
		int size = 24;
		for (byte[] part : parts) {
			size += part == null ? 0 : part.length;
		}
		ByteBuffer out = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		for (byte[] part : parts) {
			out.putInt(part == null ? 0 : part.length);
		}
		out.putInt(next(cpid, name) != null ? 1 : 0).putInt(0);
		for (byte[] part : parts) {
			out.put(part == null ? new byte[0] : part);
		}
		return out.array();
	}

	// ---- hybrid protocol: DATA/KEY/VU ----

	private byte[] hybrid(Map<String, String> p) {
		String cpid = p.get("cpid"), name = p.get("name"), file = p.get("file");
		if (empty(cpid) || empty(name) || empty(file)) {
			int code = empty(cpid) ? 1 : empty(name) ? 2 : 3;
			return ascii("ERROR:" + code + "\r\nMESSAGE:" + new String[] { "cpid", "name", "file" }[code - 1] + " is missing");
		}
		// face.bin opens the session (launch parameters' vu/key); pages send back an issued pair.
		if (file.equals("face.bin")) {
			remember(cpid, name, p.get("vu"), p.get("key"));
		} else if (!known(p)) {
			return ascii("ERROR:5\r\nMESSAGE:vu/key not issued for this content");
		}
		File book = book(cpid, name);
		File sized = book == null || !safe(p.get("font_size")) ? null : new File(book, p.get("font_size"));
		byte[] data = book == null ? null : read(sized != null && sized.isDirectory() ? sized : book, file);
		if (data == null) {
			return ascii("ERROR:11\r\nMESSAGE:no such file " + file);
		}
		String[] vuKey = issue(cpid, name);
		byte[] head = ascii("DATA:" + data.length + "\r\nKEY:" + vuKey[1] + "\r\nVU:" + vuKey[0] + "\r\n\r\n\r\n");
		byte[] out = Arrays.copyOf(head, head.length + data.length);
		System.arraycopy(data, 0, out, head.length, data.length);
		return out;
	}

	// ---- scripts ----

	private byte[] keygen(Map<String, String> p) {
		if (book(p.get("cpid"), p.get("name")) == null) {
			return ascii("ERROR\nno such content");
		}
		String[] vuKey = issue(p.get("cpid"), p.get("name"));
		return ascii("VU:" + vuKey[0] + "\r\nKEY:" + vuKey[1] + "\r\n");
	}

	private byte[] cpinfo(Map<String, String> p) {
		String cpid = p.getOrDefault("cpid", p.get("cp"));
		String text = safe(cpid) ? text(new File(new File(root, cpid), "cpinfo.txt")) : null;
		return text == null ? new byte[0] : text.getBytes(MS932); // empty: no info
	}

	/**
	 * mode=1: "1" when the provider has any next story, else "0". mode=2: for the book "name" one
	 * reply both clients read: "text,next,aid,xid," (legacy: command,name,aid,xid,mixed; hybrid:
	 * title,url and the rest ignored), or "#1,none" when there is none.
	 */
	private byte[] nextsearch(Map<String, String> p) {
		String cp = p.get("cp"), mode = p.get("mode"), name = p.get("name");
		if (!safe(cp)) {
			return ascii("ERROR\ncp is missing");
		} else if ("1".equals(mode)) {
			return ascii(nextList(cp).isEmpty() ? "0" : "1");
		} else if (!"2".equals(mode) || empty(name)) {
			return ascii("ERROR\nmode or name is missing");
		}
		String[] next = next(cp, name);
		if (next == null) {
			return ascii("#1,none");
		}
		String text = next.length > 2 && !next[2].isEmpty() ? next[2] : "#2";
		return (text + "," + next[1] + "," + p.getOrDefault("aid", "") + "," + p.getOrDefault("xid", "") + ",").getBytes(MS932);
	}

	/**
	 * Maps page bpage (and s1page/s2page) from font size bsize to asize in proportion to the
	 * sizes' page counts (pageNNN.bin files in <book>/<size>/).
	 */
	private byte[] lorazepam(Map<String, String> p) {
		String[][] required = { { "cpid", "12008" }, { "name", "12009" }, { "key", "12011" }, { "vu", "12012" },
				{ "bsize", "12002" }, { "bpage", "12003" }, { "asize", "12005" } };
		int code = 0;
		for (String[] r : required) {
			if (code == 0 && empty(p.get(r[0]))) {
				code = Integer.parseInt(r[1]);
			}
		}
		File book = code == 0 ? book(p.get("cpid"), p.get("name")) : null;
		int before = pages(book, p.get("bsize")), after = pages(book, p.get("asize"));
		code = code != 0 ? code : book == null ? 12010 : !known(p) ? 12017 : before == 0 ? 12022 : after == 0 ? 12025 : 0;
		StringBuilder xml = new StringBuilder("<Result>");
		xml.append(mapped("Data", code, p.get("bpage"), 12023, before, after));
		if (p.containsKey("s1page")) {
			xml.append(mapped("Bookmark1Data", code, p.get("s1page"), 12013, before, after));
		}
		if (p.containsKey("s2page")) {
			xml.append(mapped("Bookmark2Data", code, p.get("s2page"), 12014, before, after));
		}
		return xml.append("</Result>").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String mapped(String tag, int code, String page, int badPage, int before, int after) {
		int n = number(page, -1);
		String body = code != 0 || n < 0 ? "<Code>" + (code != 0 ? code : badPage) + "</Code>"
				: "<Code>1000</Code><Content>" + (long) n * after / before + "</Content>";
		return "<" + tag + ">" + body + "</" + tag + ">";
	}

	private static int pages(File book, String size) {
		File[] files = book == null || !safe(size) ? null : new File(book, size).listFiles((d, f) -> f.matches("page\\d+\\.bin"));
		return files == null ? 0 : files.length;
	}

	// ---- session keys ----

	private synchronized void remember(String cpid, String name, String vu, String key) {
		Set<String> pairs = sessions.computeIfAbsent(cpid + "/" + name, k -> new LinkedHashSet<>());
		pairs.add(vu + " " + key);
		if (pairs.size() > 64) {
			pairs.remove(pairs.iterator().next()); // old pairs expire
		}
	}

	private synchronized boolean known(Map<String, String> p) {
		Set<String> pairs = sessions.get(p.get("cpid") + "/" + p.get("name"));
		return pairs != null && pairs.contains(p.get("vu") + " " + p.get("key"));
	}

	private String hex() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	// ---- files ----

	private File book(String cpid, String name) {
		File book = safe(cpid) && safe(name) ? new File(new File(root, cpid), name) : null;
		return book != null && book.isDirectory() ? book : null;
	}

	/** The file's bytes; null when it is missing, empty or its name leaves the folder. */
	private static byte[] read(File dir, String file) {
		try {
			byte[] b = safe(file) ? Files.readAllBytes(new File(dir, file).toPath()) : null;
			return b == null || b.length == 0 ? null : b;
		} catch (IOException e) {
			return null;
		}
	}

	private static String text(File f) {
		byte[] b = read(f.getParentFile(), f.getName());
		return b == null ? null : new String(b, StandardCharsets.UTF_8).trim();
	}

	/** Lines "name,next[,text]" of <root>/<cp>/next.txt. */
	private List<String[]> nextList(String cp) {
		List<String[]> list = new ArrayList<>();
		String text = safe(cp) ? text(new File(new File(root, cp), "next.txt")) : null;
		for (String line : text == null ? new String[0] : text.split("\r?\n")) {
			String[] f = line.trim().split(",", 3);
			if (f.length >= 2 && !f[0].isEmpty() && !f[1].isEmpty()) {
				list.add(f);
			}
		}
		return list;
	}

	private String[] next(String cp, String name) {
		for (String[] f : nextList(cp)) {
			if (f[0].equals(name)) {
				return f;
			}
		}
		return null;
	}

	private static boolean safe(String s) {
		return s != null && !s.isEmpty() && !s.startsWith(".") && s.indexOf('/') < 0 && s.indexOf('\\') < 0;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static int number(String s, int otherwise) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}
}

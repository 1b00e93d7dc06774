/*
 * Checks that PriorityDownloadManager in boost mode sends queued page requests by priority, not in
 * the order they were asked for. A loopback ServerSocket acts as the HTTP server. nextFile accepts
 * one connection, reads the whole request, answers 500 and extracts the page file name. The four
 * names recorded in arrival order are compared with the expected order.
 */
package jp.co.telteno.android.bsreader.download.queue;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.telteno.android.bsreader.download.Downloader;

/** The boost-mode request queue, driven as the hybrid reader and its preloader drive it. */
@RunWith(RobolectricTestRunner.class)
public class PriorityDownloadManagerTest {

	/** Takes the next request the server gets, answers it with an error and returns its file. */
	static String nextFile(ServerSocket server) throws Exception {
		// try-with-resources closes each connection after its single answer.
		try (Socket s = server.accept()) {
			// The 10 s read timeout makes a request that stalls fail the test instead of hanging
			// it.
			s.setSoTimeout(10000);
			InputStream in = s.getInputStream();
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			Matcher length = null;
			for (int b; (b = in.read()) >= 0; ) {
				got.write(b);
				// ISO-8859-1 maps each byte to exactly one char, so the length of the decoded text
				// equals the number of bytes read. The body-length check below relies on this.
				String text = got.toString("ISO-8859-1");
				int head = text.indexOf("\r\n\r\n");
				if (head < 0) continue;
				// The matcher is built once the header block is complete. find(0) searches again
				// from the start on every later byte.
				if (length == null) length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(text);
				// Reading stops when the request has no Content-Length, or once the bytes after
				// the four-byte blank line reach that length. For example, headers ending at index
				// 100 with length 20 stop at 124 chars.
				if (!length.find(0) || text.length() - head - 4 >= Integer.parseInt(length.group(1))) break;
			}
			// Content-Length 0 with Connection: close tells the client there is no body and no
			// reuse, so the next request arrives on a new connection.
			s.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
			Matcher file = Pattern.compile("file=(page\\d+\\.bin)").matcher(got.toString("ISO-8859-1"));
			// If no page file appears, the whole request is returned so that a failed assertion
			// shows what arrived.
			return file.find() ? file.group(1) : got.toString("ISO-8859-1");
		}
	}

	@Test
	public void queuedRequestsAreSentHighestPriorityFirst() throws Exception {
		// Port 0 lets the system choose a free port. The server listens only on loopback, with a
		// backlog of 10 waiting connections.
		try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			// If an expected request never comes, accept gives up after 15 s.
			server.setSoTimeout(15000);
			PriorityDownloadManager m = new PriorityDownloadManager();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("dl_cgi", "view.cgi");
			params.put("cpid", "cp01");
			params.put("name", "hybrid");
			params.put("key", "k");
			params.put("vu", "v");
			params.put("boost", "1");
			// The base passed to fetch points at the server's chosen port, so every page request
			// comes to nextFile.
			m.fetch("127.0.0.1:" + server.getLocalPort() + "/app/cp01/");
			m.request(params);
			// the page shown is fetched at once; while it loads the preloader's picks and a jump wait
			assertFalse(m.isReadable(0));
			assertFalse(m.prefetchPage(5, Downloader.Priority.LOW));
			assertFalse(m.prefetchPage(1, Downloader.Priority.MID));
			assertFalse(m.isReadable(3));
			List<String> sent = new ArrayList<String>();
			for (int i = 0; i < 4; i++) sent.add(nextFile(server));
			// Page 0 was requested first and is already on its way. The page asked for through
			// isReadable(3) then goes ahead of MID page 1, which goes ahead of LOW page 5.
			assertEquals("[page000.bin, page003.bin, page001.bin, page005.bin]", sent.toString());
			m.finish();
		}
	}
}

package jp.co.telteno.android.bsreader.nextstory;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.http.HttpRequest;
import jp.co.telteno.android.bsreader.bookinfo.BookInfoFetcher;
import standin.Servers;

/** The app's own clients against the stand-in content server over HTTPS on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ServerClientsTest {

	@Before
	public void books() throws Exception {
		Servers.start();
		Servers.put("cp01/book1/face.bin", new byte[] {1});
		Servers.put("cp01/book2/face.bin", new byte[] {2});
		// book1 is listed before book2, so the search from book1 expects book2 as the next story
		// to read.
		Servers.put("cp01/next.txt", "book1,book2\n".getBytes());
		// Ten M pages and twenty L pages: the font-size test below relies on L holding twice as
		// many pages as M.
		for (int i = 1; i <= 10; i++) Servers.put("cp01/book1/M/page" + String.format("%03d", i) + ".bin", new byte[] {3});
		for (int i = 1; i <= 20; i++) Servers.put("cp01/book1/L/page" + String.format("%03d", i) + ".bin", new byte[] {4});
	}

	private static void await(NextStoryClient c) throws InterruptedException {
		// Waits at most 200 × 25 ms = 5 s and never fails itself; the assertions that follow catch
		// a client still connecting.
		for (int i = 0; i < 200 && c.isConnecting(); i++) Thread.sleep(25);
	}

	@Test
	public void nextStoryKeyAvailabilityAndSearch() throws Exception {
		String cgi = Servers.cgi("cp01");
		// The base ends just before "cp01/", so script paths such as keygen.php are resolved
		// relative to it.
		String base = cgi.substring(0, cgi.indexOf("cp01/"));
		NextStoryClient client = new NextStoryClient(base);

		client.requestNextStoryKey("keygen.php", "cp01", "book2");
		await(client);
		assertEquals(HttpRequest.Result.SUCCESS, client.getStatus());
		Map<String, String> keys = client.getParams();
		assertTrue(keys.get("vu").length() > 0 && keys.get("key").length() > 0);

		client = new NextStoryClient(base); // a fresh client: HttpRequest frees itself only after its callback
		client.checkAvailability("r0004/nextsearch.php", "cp01", "x1");
		await(client);
		assertEquals(NextStoryInfo.CheckState.AVAILABLE, client.getAvailability());

		client = new NextStoryClient(base);
		client.searchNextStory("r0004/nextsearch.php", "cp01", "book1", "x1", "a1");
		await(client);
		NextStoryInfo next = client.getNextStory();
		assertEquals(NextStoryInfo.ActionType.READ, next.getType());
		assertEquals("book2", next.getUrl());

		client = new NextStoryClient(base);
		// A book the server does not hold yields SERVER_ERROR rather than keys.
		client.requestNextStoryKey("keygen.php", "cp01", "nosuchbook");
		await(client);
		assertEquals(HttpRequest.Result.SERVER_ERROR, client.getStatus());
	}

	@Test
	public void fontSizeChangeMapsPagesAndBookmarks() throws Exception {
		String[] keys = Servers.content.issue("cp01", "book1");
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("cpid", "cp01");
		config.put("name", "book1");
		config.put("vu", keys[0]);
		config.put("key", keys[1]);
		BookInfoFetcher fetcher = new BookInfoFetcher();
		// From M to L, data page 4 and bookmarks 2 and 7 double, so the asserts expect 8, 4 and
		// 14.
		assertTrue(fetcher.fetch(Servers.cgi("cp01"), "cp01", config, "M", "L", 4, 2, 7));
		for (int i = 0; i < 200 && fetcher.isRequesting(); i++) Thread.sleep(25);
		assertEquals(HttpRequest.Result.SUCCESS, fetcher.getStatus());
		assertEquals(8, fetcher.getDataPage());
		assertEquals(4, fetcher.getBookmark1Page());
		assertEquals(14, fetcher.getBookmark2Page());

		// With a key the server never issued, the fetch ends, but the data page stays -1.
		config.put("key", "notissued");
		fetcher = new BookInfoFetcher();
		fetcher.fetch(Servers.cgi("cp01"), "cp01", config, "M", "L", 4, -1, -1);
		for (int i = 0; i < 200 && fetcher.isRequesting(); i++) Thread.sleep(25);
		assertTrue(fetcher.isFailed() || fetcher.isComplete());
		assertEquals(-1, fetcher.getDataPage());
	}
}

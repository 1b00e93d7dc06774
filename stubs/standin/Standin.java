// Shared helper of the stand-in servers (ContentServer, LicenceServer), which stand in for the
// reader's content and licence servers in tests and local runs. It makes the run-time certificate
// (the JDK's keytool, a PKCS12 keystore that also serves as trust store), starts loopback HTTP and
// HTTPS servers, and parses and answers requests.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Standin {
	/** Password of the keystore (store and key). */
	public static final String PASSWORD = "standin";

	private Standin() {
	}

	/** Folder of the keystore: system property standin.dir, default target/standin. */
	public static File dir() {
		return new File(System.getProperty("standin.dir", "target/standin"));
	}

	/**
	 * The keystore standin.p12 in dir (key and self-signed certificate for localhost and
	 * 127.0.0.1), made with keytool when missing or older than 20 days (it is valid for 30).
	 */
	public static synchronized File keystore(File dir) throws IOException, InterruptedException {
		File ks = new File(dir, "standin.p12");
		dir.mkdirs();
		// The lock keeps a second process (the other server, a test) from making another one meanwhile.
		try (FileChannel lock = FileChannel.open(new File(dir, "standin.lock").toPath(),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
			lock.lock(); // released when the channel closes
			if (!ks.isFile() || System.currentTimeMillis() - ks.lastModified() > 20L * 24 * 3600 * 1000) {
				make(ks);
			}
		}
		return ks;
	}

	private static void make(File ks) throws IOException, InterruptedException {
		File tmp = new File(ks.getParentFile(), "standin-new.p12");
		tmp.delete();
		String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
				"-alias", "standin", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
				"-validity", "30", "-storetype", "PKCS12", "-keystore", tmp.getPath(),
				"-storepass", PASSWORD, "-keypass", PASSWORD)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (p.waitFor() != 0 || !tmp.isFile()) {
			throw new IOException("keytool failed to make " + tmp);
		}
		Files.move(tmp.toPath(), ks.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/**
	 * Makes this JVM trust the keystore's certificate. Call it before the JVM's first HTTPS
	 * connection: the default SSL context reads these properties only once.
	 */
	public static void trust(File keystore) {
		System.setProperty("javax.net.ssl.trustStore", keystore.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	static HttpServer http(int port, HttpHandler handler) throws IOException {
		return serve(HttpServer.create(loopback(port), 0), handler);
	}

	static HttpsServer https(int port, File keystore, HttpHandler handler) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			store.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(loopback(port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		return serve(server, handler);
	}

	static void stop(HttpServer server) {
		if (server != null) {
			server.stop(0);
			((ExecutorService) server.getExecutor()).shutdownNow();
		}
	}

	private static InetSocketAddress loopback(int port) throws IOException {
		return new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
	}

	private static <S extends HttpServer> S serve(S server, HttpHandler handler) {
		server.createContext("/", ex -> {
			try {
				handler.handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				ex.sendResponseHeaders(500, -1);
			} finally {
				ex.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/** The parameters of the query string and of a form body together (the body wins). */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> map = new HashMap<>();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				map.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
			}
		}
		return map;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s; // the legacy client sends its values as they are
		}
	}

	/** Answers 200 with the body, and logs the request when -Dstandin.log=true. */
	static void send(HttpExchange ex, byte[] body) throws IOException {
		if (Boolean.getBoolean("standin.log")) {
			System.err.println("standin: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + body.length + " bytes");
		}
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}

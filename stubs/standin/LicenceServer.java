// Stand-in for the licence server that bsreaderfors/auth/AuthClient asks whether a book may be
// opened (its address is the system property bs.auth.url, scheme-less, e.g.
// "127.0.0.1:<port>/api/auth.php"; AuthClient always uses https). It is a stand-in that ALWAYS
// refuses: every request is answered with the refusal AuthClient tests for, so the reader's
// licence check stays in force.
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.File;

public final class LicenceServer {
	/** The body AuthClient takes as a refusal, copied as it is written in AuthClient's comparison. */
	private static final String REFUSAL = "VCM9WRwAPA";

	private final HttpServer https;

	private LicenceServer(int httpsPort, File tlsDir) throws Exception {
		https = Standin.https(httpsPort, Standin.keystore(tlsDir), ex -> {
			Standin.params(ex); // reads the request; the answer does not depend on it
			Standin.send(ex, REFUSAL.getBytes("US-ASCII"));
		});
	}

	/** Starts on 127.0.0.1 (port 0: any free port), keystore in Standin.dir(). */
	public static LicenceServer start(int httpsPort) throws Exception {
		return start(httpsPort, Standin.dir());
	}

	public static LicenceServer start(int httpsPort, File tlsDir) throws Exception {
		return new LicenceServer(httpsPort, tlsDir);
	}

	public int getHttpsPort() {
		return https.getAddress().getPort();
	}

	/** The value for the system property bs.auth.url. */
	public String getAddress() {
		return "127.0.0.1:" + getHttpsPort() + "/api/auth.php";
	}

	public void stop() {
		Standin.stop(https);
	}

	/** Args: https port (0 or missing: any free port). Runs until killed. */
	public static void main(String[] args) throws Exception {
		LicenceServer s = start(ContentServer.port(args, 0));
		System.out.println("licence server (stand-in, always refuses): https " + s.getAddress()
				+ " (set -Dbs.auth.url=" + s.getAddress() + "), keystore "
				+ Standin.keystore(Standin.dir()).getAbsolutePath());
	}
}

/*
 * Starts a local HTTPS server that demands a client certificate and answers with that
 * certificate's subject and the Cookie header it received. The tests check that an accessor given
 * a client keystore gets through, that a cookie set by the server is stored and sent back, and
 * that an unknown keystore file makes the call fail with RemoteAccessorException. The server and
 * base URL are static: they are created once before all tests and stopped after them.
 */
package com.dornemex.remote;

import static org.junit.jupiter.api.Assertions.*;

import com.dornemex.api.client.ResponseData;
import com.dornemex.remote.util.HttpUtils;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 双向证书：服务器要求客户端证书（fixtures 见 README）
 */
class DoubleTrustTest {

	/**
	 * One password opens every keystore here: the server, trust and client stores.
	 */
	static final String PASSWORD = "changeit";
	/**
	 * Identity callback, so each assertion sees the raw response text.
	 */
	static final ResponseData<String> TEXT = data -> data;
	static HttpsServer server;
	static String base;

	static KeyStore load(String name) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		// The leading "/" looks the file up from the classpath root rather than this package. If
		// the resource is absent, the stream is null, and KeyStore.load with a null stream creates
		// an empty store instead of failing.
		try (InputStream in = DoubleTrustTest.class.getResourceAsStream("/" + name)) {
			store.load(in, PASSWORD.toCharArray());
		}
		return store;
	}

	@BeforeAll
	static void start() throws Exception {
		// Points the JVM default trust store at the same file the server trusts. Code that relies
		// on default SSL trust then accepts the server certificate issued there. It must run
		// before any request is made.
		System.setProperty("javax.net.ssl.trustStore", DoubleTrustTest.class.getResource("/trust.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load("server.p12"), PASSWORD.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(load("trust.p12"));
		SSLContext context = SSLContext.getInstance("TLS");
		// A null SecureRandom makes the context use its default source of randomness.
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		// Port 0 lets the system pick a free port; the real port is read back when base is built.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context) {
			public void configure(HttpsParameters params) {
				SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
				// Requiring client authentication makes the handshake fail without a certificate,
				// so the first test can only pass if the client certificate is sent.
				ssl.setNeedClientAuth(true);
				params.setSSLParameters(ssl);
			}
		});
		// 回答客户端证书的主题和收到的Cookie，并设置Cookie
		server.createContext("/who", ex -> {
			// The first entry of the peer chain is the client's own certificate, not an issuer.
			X509Certificate peer = (X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
			// getFirst returns null when no Cookie header arrives, and string concatenation turns
			// that into the text "null". The expected value "CN=client|null" depends on this.
			byte[] bytes = (peer.getSubjectX500Principal().getName() + "|" + ex.getRequestHeaders().getFirst("Cookie"))
					.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Set-Cookie", "sid=tls; Path=/");
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		base = "https://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	static DoubleTrust trust(String file) {
		DoubleTrust doubleTrust = new DoubleTrust();
		doubleTrust.setCerFilepath(file);
		doubleTrust.setPassword(PASSWORD);
		return doubleTrust;
	}

	@Test
	void clientCertificateReachesServerWithCookies() {
		// The base URL comes from the running server, with no content coder and only the client
		// certificate set.
		RemoteAccessor accessor = HttpUtils.getInstance().getNewRemoteAccessor(base, null, trust("client.p12"));
		// Without a cookie store, no Cookie header is sent, so the second field is "null".
		assertEquals("CN=client|null", accessor.requestSyncPost("/who", "{}", null, TEXT));

		BasicCookieStore store = new BasicCookieStore();
		// The first cookie call stores the server's sid cookie; the next call sends it back.
		accessor.requestTextSyncWithCookie("/who", null, null, TEXT, store);
		assertEquals("sid", store.getCookies().get(0).getName());
		assertEquals("CN=client|sid=tls", accessor.requestTextSyncWithCookie("/who", null, null, TEXT, store));
	}

	@Test
	void missingCertificateFileFails() {
		// The file name points to no classpath resource, so building the connection is expected to
		// fail before any request is answered.
		RemoteAccessor accessor = HttpUtils.getInstance().getNewRemoteAccessor(base, null, trust("nope.p12"));
		assertThrows(RemoteAccessorException.class, () -> accessor.requestTextSync("/who", null, null, TEXT));
	}
}

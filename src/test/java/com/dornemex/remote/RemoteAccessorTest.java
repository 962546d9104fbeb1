/*
 * Runs an in-process HTTP server whose handlers echo requests, delay, compress, or set status
 * codes and cookies, and checks each accessor entry point against it. It covers: choosing GET or a
 * form or JSON POST, extended-status text for non-200 answers, cookie round trips, explicit
 * methods and headers, Base64 coding of body and answer, a read timeout reported as a connection
 * error, gzip decoding, and JSON-to-form translation. The server and base URL are static, started
 * once before all tests and stopped after them. Each test makes fresh accessors through HttpUtils.
 */
package com.dornemex.remote;

import static org.junit.jupiter.api.Assertions.*;

import com.dornemex.api.client.ResponseData;
import com.dornemex.remote.support.HttpRemoteTask;
import com.dornemex.remote.util.HttpUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.util.Timeout;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * All tests share one server, so handlers keep no per-test state except lastBody, which only the
 * coder test reads.
 */
class RemoteAccessorTest {

	static HttpServer server;
	static String base;
	/**
	 * Written on a server pool thread and read on the test thread; volatile makes the handler's
	 * write visible to the assertion.
	 */
	static volatile String lastBody;
	static final ResponseData<String> TEXT = data -> data;

	/** 测试用加密器：Base64 */
	static final AbstractByteCoder BASE64 = new AbstractByteCoder() {
		public byte[] encrypt(byte[] content) {
			return Base64.getEncoder().encode(content);
		}

		public byte[] decrypt(byte[] content) {
			return Base64.getDecoder().decode(content);
		}
	};

	@BeforeAll
	static void start() throws Exception {
		// Port 0 picks a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The cached pool runs handlers off the dispatcher thread, so the sleeping /slow handler
		// does not hold up other exchanges.
		server.setExecutor(Executors.newCachedThreadPool());
		// 回显：方法|Content-Type|X-Token|Cookie|请求体
		server.createContext("/echo", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Missing headers come back from getFirst as null and are joined as the text "null",
			// which is what the expected strings spell out.
			reply(ex, 200, String.join("|", ex.getRequestMethod(), ex.getRequestHeaders().getFirst("Content-Type"),
					ex.getRequestHeaders().getFirst("X-Token"), ex.getRequestHeaders().getFirst("Cookie"), body));
		});
		// Answers 201 with an empty body and a Location header; this is used to check the
		// extended-status text.
		server.createContext("/created", ex -> {
			ex.getResponseHeaders().add("Location", "/items/7");
			reply(ex, 201, "");
		});
		server.createContext("/missing", ex -> reply(ex, 404, "no"));
		server.createContext("/cookie", ex -> {
			ex.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
			reply(ex, 200, "ok");
		});
		server.createContext("/coded", ex -> {
			lastBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			reply(ex, 200, lastBody);
		});
		server.createContext("/slow", ex -> {
			try {
				// Sleeps well past the 300 ms read timeout set in readTimeoutIsConnectionFailure.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
			reply(ex, 200, "late");
		});
		server.createContext("/gzip", ex -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The try block closes the gzip stream before out.size() is read, so the sent length
			// includes the gzip trailer.
			try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
				gz.write("hello gzip".getBytes(StandardCharsets.UTF_8));
			}
			ex.getResponseHeaders().add("Content-Encoding", "gzip");
			ex.sendResponseHeaders(200, out.size());
			ex.getResponseBody().write(out.toByteArray());
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	static void reply(HttpExchange ex, int code, String text) throws java.io.IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// A length of -1 tells HttpServer there is no body, while 0 would mean chunked. So the 201
		// reply sends no body, and "no" goes out with length 2.
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	static RemoteAccessor accessor() {
		return HttpUtils.getInstance().getNewRemoteAccessor(base, null, null);
	}

	@Test
	void requestTextSyncGetFormJsonAndExtendedStatus() {
		// With neither form data nor JSON, the call is a GET with no Content-Type and an empty
		// body.
		assertEquals("GET|null|null|null|", accessor().requestTextSync("/echo", null, null, TEXT));

		// LinkedHashMap keeps insertion order, so the encoded body has a then name in a fixed
		// order, and the non-ASCII value is percent-encoded as UTF-8.
		Map<String, String> form = new LinkedHashMap<>();
		form.put("a", "1");
		form.put("name", "张三");
		String posted = accessor().requestTextSync("/echo", form, null, TEXT);
		assertTrue(posted.startsWith("POST|application/x-www-form-urlencoded"), posted);
		assertTrue(posted.endsWith("|a=1&name=%E5%BC%A0%E4%B8%89"), posted);

		// JSON alone also switches to POST; the regex leaves the content type unchecked.
		assertTrue(accessor().requestTextSync("/echo", null, "{\"k\":1}", TEXT).matches("POST\\|.*\\|\\{\"k\":1}"));

		String ext = accessor().requestTextSync("/created", null, null, TEXT);
		// A non-200 status is not handed over as plain body text. The callback gets text starting
		// with RESPONSE_EXT_ID that carries the status code and, here, the Location value.
		assertTrue(ext.startsWith(RemoteAccessor.RESPONSE_EXT_ID), ext);
		assertTrue(ext.contains("\"code\":201") && ext.contains("/items/7"), ext);
		// 带响应体的错误状态须释放连接，否则连接池(每路由128)耗尽
		for (int i = 0; i < 130; i++) {
			// Each call also shows that a 404 with a body still yields extended-status text rather
			// than null.
			assertTrue(accessor().requestTextSync("/missing", null, null, TEXT).contains("\"code\":404"));
		}
	}

	@Test
	void requestTextSyncWithCookieKeepsServerCookies() {
		BasicCookieStore store = new BasicCookieStore();
		// The first call fills the store with the server's sid cookie; the echo call then shows it
		// in the Cookie field.
		assertEquals("ok", accessor().requestTextSyncWithCookie("/cookie", null, null, TEXT, store));
		assertEquals("sid", store.getCookies().get(0).getName());
		String echoed = accessor().requestTextSyncWithCookie("/echo", null, null, TEXT, store);
		assertTrue(echoed.contains("sid=abc"), echoed);
	}

	@Test
	void postPutDeleteSendJsonAndHeaders() {
		Map<String, String> header = Map.of("X-Token", "t1");
		String json = "{\"id\":3}";
		// Each shortcut fixes its method and the application/json content type, and the X-Token
		// entry from the header map reaches the server.
		assertEquals("POST|application/json|t1|null|" + json, accessor().requestSyncPost("/echo", json, header, TEXT));
		assertEquals("PUT|application/json|t1|null|" + json, accessor().requestSyncPut("/echo", json, header, TEXT));
		assertEquals("DELETE|application/json|t1|null|" + json,
				accessor().requestSyncDelete("/echo", json, header, TEXT));
	}

	@Test
	void requestSyncMethodsStatusesAndErrors() {
		// With a null base URL, the full address is passed through as given.
		RemoteAccessor noBase = HttpUtils.getInstance().getNewRemoteAccessor(null, null, null);
		// An explicit GET still sends the given content type, even with no body.
		assertEquals("GET|text/plain|t2|null|",
				noBase.requestSync(base + "/echo", null, null, "GET", "text/plain", Map.of("X-Token", "t2"), TEXT));
		// A null method is expected to be sent as POST.
		assertEquals("POST|application/json|null|null|{}",
				accessor().requestSyncWithoutGet("/echo", "{}", null, "application/json", null, TEXT));
		// Unlike requestTextSync, this path is expected to return null for the 404, so the
		// callback is skipped.
		assertNull(accessor().requestSyncWithoutGet("/missing", "{}", "POST", "application/json", null, TEXT));
		// An unsupported method such as PATCH is expected to throw, flagged as not a connection
		// error.
		RemoteAccessorException e = assertThrows(RemoteAccessorException.class,
				() -> accessor().requestSyncWithoutGet("/echo", "{}", "PATCH", "application/json", null, TEXT));
		assertFalse(e.isConnectError());
	}

	@Test
	void contentCoderEncryptsBodyAndDecryptsAnswer() {
		// The coder works in both directions: the body goes out as Base64, the server stores it
		// and echoes it back, and the client decodes the answer to the original JSON.
		RemoteAccessor coded = HttpUtils.getInstance().getNewRemoteAccessor(base, BASE64, null);
		String json = "{\"secret\":1}";
		assertEquals(json, coded.requestSyncPost("/coded", json, null, TEXT));
		assertEquals(Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)), lastBody);

		// The String overloads of the coder must agree with the byte overload, and decrypting a
		// null String must give null.
		assertEquals("YWI=", new String(BASE64.encrypt("ab"), StandardCharsets.UTF_8));
		assertEquals("YWI=", BASE64.encryptToString("ab".getBytes(StandardCharsets.UTF_8)));
		assertEquals("ab", new String(BASE64.decrypt("YWI="), StandardCharsets.UTF_8));
		assertNull(BASE64.decrypt((String) null));
	}

	@Test
	void readTimeoutIsConnectionFailure() {
		// A task is used directly, without an accessor, so its read timeout can be lowered to 300
		// ms.
		HttpRemoteTask<String> task = new HttpRemoteTask<>();
		task.setHttpReadTimeout(Timeout.ofMilliseconds(300));
		RemoteAccessorException e = assertThrows(RemoteAccessorException.class,
				() -> task.requestTextSync(base + "/slow", null, null, TEXT));
		// A read timeout counts as a connection error, unlike the PATCH failure in the test above.
		assertTrue(e.isConnectError());
	}

	@Test
	void gzipAnswerArrivesAsText() {
		// The client undoes the gzip Content-Encoding before the callback sees the text.
		assertEquals("hello gzip", accessor().requestTextSync("/gzip", null, null, TEXT));
	}

	@Test
	void translatePairs() {
		// A JSON string becomes a single form pair, named by DEFALUT_FORM_DATA_NAME, with the JSON
		// unchanged as its value.
		List<NameValuePair> pairs = HttpUtils.doTranslatePairs("{\"x\":1}");
		assertEquals(RemoteAccessor.DEFALUT_FORM_DATA_NAME, pairs.get(0).getName());
		assertEquals("{\"x\":1}", pairs.get(0).getValue());
	}
}

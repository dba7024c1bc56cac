/*
 * Runs GameSystemHttpRequest against a local JDK HttpServer. Register gives a request ID, and a
 * GET or POST on that ID runs in the background. The test polls HasResponse before reading the
 * status, content type, byte counts and body stored under the ID, and Unregister frees the ID for
 * reuse.
 */
package com.oblalor.gamesystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameSystemHttpRequestTest
{
	private HttpServer m_server;
	private String m_url;
	private GameSystemHttpRequest m_http;

	/** Answers with the request's method, its Content-type (or "none") and its body. */
	private static void Echo(HttpExchange exchange) throws java.io.IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		for (int b = in.read(); b >= 0; b = in.read())
			body.write(b);
		String type = exchange.getRequestHeaders().getFirst("Content-type");
		byte[] reply = (exchange.getRequestMethod() + " " + (type == null ? "none" : type) + " " + body).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(201, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back into m_url.
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", GameSystemHttpRequestTest::Echo);
		// The /bare context is matched before / for both /bare and /bare/empty. The empty path
		// answers 204 with length -1, meaning no body, and neither answer sets a Content-Type.
		m_server.createContext("/bare", exchange -> {
			boolean empty = exchange.getRequestURI().getPath().endsWith("empty");
			exchange.sendResponseHeaders(empty ? 204 : 200, empty ? -1 : 4);
			exchange.getResponseBody().write(empty ? new byte[0] : "bare".getBytes());
			exchange.close();
		});
		m_server.start();
		m_url = "http://127.0.0.1:" + m_server.getAddress().getPort() + "/echo";
		m_http = TestGame.Start().get().GetGameSystemHttpRequest();
	}

	@After
	public void tearDown()
	{
		m_server.stop(0);
	}

	private String AwaitBody(int id) throws Exception
	{
		TestGame.Await(() -> m_http.HasResponse(id));
		assertFalse(m_http.IsBusy(id));
		return new String(m_http.GetResponseData(id), "UTF-8");
	}

	@Test
	public void getEndsWithTheResponseAndItsProgress() throws Exception
	{
		int id = m_http.Register();
		m_http.Exec_GET(id, m_url);
		assertTrue(m_http.IsBusy(id));
		// No body was given, yet the request carries Content-type text/xml.
		assertEquals("GET text/xml ", AwaitBody(id));
		assertEquals(201, m_http.GetResponseStatusCode(id));
		assertEquals("Created", m_http.GetResponseStatusMsg(id));
		assertEquals("text/plain", m_http.GetResponseContentType(id));
		// "GET text/xml " is 13 bytes, and since the length is known, the downloaded and total
		// counts match.
		assertEquals(13, m_http.GetDownloadedBytes(id));
		assertEquals(13, m_http.GetTotalBytes(id));
	}

	@Test
	public void replyWithoutBodyOrContentTypeIsAResponse() throws Exception
	{
		int id = m_http.Register();
		m_http.Exec_GET(id, m_url.replace("echo", "bare"));
		assertEquals("bare", AwaitBody(id));
		// A reply without Content-Type reports "" rather than null. A 204 with no body gives empty
		// data that still reads as a response.
		assertEquals("", m_http.GetResponseContentType(id));
		m_http.Exec_GET(id, m_url.replace("echo", "bare/empty"));
		assertEquals("", AwaitBody(id));
		assertEquals(204, m_http.GetResponseStatusCode(id));
	}

	@Test
	public void postSendsItsBodyAndContentType() throws Exception
	{
		int id = m_http.Register();
		m_http.Exec_POST(id, m_url, "application/json", "{}".getBytes(), false);
		assertEquals("POST application/json {}", AwaitBody(id));
		// An empty content type falls back to text/xml. When the last argument is true, no
		// Content-type header is sent at all, so Echo prints none.
		m_http.Exec_POST(id, m_url, "", "a".getBytes(), false);
		assertEquals("POST text/xml a", AwaitBody(id));
		m_http.Exec_POST(id, m_url, "application/json", "b".getBytes(), true);
		assertEquals("POST none b", AwaitBody(id));
	}

	@Test
	public void cancelDiscardsTheReplyAndRefusedEndsWithStatusZero() throws Exception
	{
		int cancelled = m_http.Register();
		int refused = m_http.Register();
		m_http.Exec_GET(cancelled, m_url);
		m_http.Cancel(cancelled);
		// Cancel clears the busy flag at once, before the server has answered.
		assertFalse(m_http.IsBusy(cancelled));

		// Binding port 0 and then closing the socket leaves a port where nothing listens, so the
		// connection is refused.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		m_http.Exec_GET(refused, "http://127.0.0.1:" + closed.getLocalPort() + "/");
		TestGame.Await(() -> m_http.HasResponse(refused));
		assertEquals(0, m_http.GetResponseStatusCode(refused));
		// A failed connection reads as status 0 with null data, unlike the empty body of a 204.
		assertNull(m_http.GetResponseData(refused));
		// Requests run one after another, so the cancelled one has ended too.
		assertFalse(m_http.HasResponse(cancelled));

		m_http.Unregister(cancelled);
		// Register reuses the freed ID, and the next call gives refused + 1.
		assertEquals(cancelled, m_http.Register());
		assertEquals(refused + 1, m_http.Register());
	}
}

/*
 * One server on a free port serves all tests; requests don't follow redirects, and a sign-in
 * carries the session cookie from the redirect into the next request. The tests check that
 * redirects drop uid, a username field outweighs uid, an unknown uid goes to the failure URL and
 * without uid only the security-check URL is processed.
 */
package stubs.web;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 19: the uid sign-in through the project's filter in a running Jetty with Acegi, under the
 * context path /app.
 */
public class UidSignInTest {
	private static Server server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		server = WebHost.start(0, "/app");
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static HttpURLConnection get(String path, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setInstanceFollowRedirects(false);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		c.getResponseCode();
		return c;
	}

	private static String body(HttpURLConnection c) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(out);
		}
		return out.toString("UTF-8").trim();
	}

	/** Signs in through uid, follows the redirect with the session cookie and reads the page. */
	private static String signIn(String query, String expectedLocation) throws Exception {
		HttpURLConnection c = get("/app/map/view?" + query, null);
		assertEquals(302, c.getResponseCode());
		String location = c.getHeaderField("Location");
		if (expectedLocation != null) {
			assertEquals(base + expectedLocation, location);
		}
		return body(get(location.substring(base.length()), c.getHeaderField("Set-Cookie").split(";")[0]));
	}

	@Test
	public void uidSignsInAndRedirectsWithoutUid() throws Exception {
		HttpURLConnection c = get("/app/map/view?zoom=3&uid=alice&q=a%20b%26c", null);
		String location = c.getHeaderField("Location");
		String[] target = location.split("\\?");
		assertEquals(base + "/app/map/view", target[0]);
		assertEquals(new HashSet<>(Arrays.asList("zoom=3", "q=a+b%26c")), new HashSet<>(Arrays.asList(target[1].split("&"))));
		assertEquals("signed in: alice", signIn("uid=alice&zoom=3", "/app/map/view?zoom=3"));
		assertEquals("signed in: alice", signIn("uid=alice", "/app/map/view"));
		HttpURLConnection post = (HttpURLConnection) new URL(base + "/app/map/view?uid=alice&zoom=3").openConnection();
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		post.getOutputStream().write("j_username=bob&j_password=".getBytes("UTF-8"));
		assertEquals(base + "/app/map/view?zoom=3", post.getHeaderField("Location"));
	}

	@Test
	public void usernameFieldWinsOverUid() throws Exception {
		assertEquals("signed in: bob", signIn("uid=alice&j_username=bob", null));
	}

	@Test
	public void unknownUserGoesToFailureUrl() throws Exception {
		HttpURLConnection c = get("/app/map/view?uid=mallory&zoom=3", null);
		assertEquals(302, c.getResponseCode());
		assertEquals(base + "/app/failed", c.getHeaderField("Location"));
	}

	@Test
	public void withoutUidOnlyTheLoginUrlIsProcessed() throws Exception {
		HttpURLConnection c = get("/app/map/view?zoom=3&j_username=alice", null);
		assertEquals(200, c.getResponseCode());
		assertEquals("not signed in", body(c));
		c = get("/app/j_acegi_security_check?j_username=alice", null);
		assertEquals(302, c.getResponseCode());
		assertEquals(base + "/app/", c.getHeaderField("Location"));
	}
}

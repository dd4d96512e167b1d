/*
 * Tests small public pieces one by one: the month picker's ranges, the CustomList adapter,
 * NetTask's form posts to the exra endpoints, and HttpsTool's trust in a single given CA. The TLS
 * test generates key pairs with the JDK keytool in a temporary folder, runs a local HTTPS server
 * with one of them, and checks that only a client built from that same certificate can reach it.
 */
package com.telneno.beaconerp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.widget.FrameLayout;
import android.view.View;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Calendar;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.ConscryptMode;

import torlevex.HttpsTool;
import view.MonthPickerDialog;

public class PublicCallsTest extends ErpTestBase {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void monthPickerMonthsFollowTheChosenYear() {
		MonthPickerDialog d = new MonthPickerDialog(app(), 0, 0);
		Calendar now = Calendar.getInstance();
		int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH) + 1;
		// The picker covers a twelve-month window ending this month: this year offers months 1 to
		// m and last year m to 12; with m = 5, this year allows 1-5 and last year 5-12.
		assertEquals((y - 1) + "-" + y + " 1-" + m, range(d));
		d.year.findViewById(id("decrement")).performClick();
		assertEquals((y - 1) + "-" + y + " " + m + "-12", range(d));
		d.year.findViewById(id("increment")).performClick();
		assertEquals((y - 1) + "-" + y + " 1-" + m, range(d));
	}

	private static int id(String name) {
		// The year picker's step buttons carry ids of the android package, so they are looked up
		// in the system resources.
		return android.content.res.Resources.getSystem().getIdentifier(name, "id", "android");
	}

	private static String range(MonthPickerDialog d) {
		return d.year.getMinValue() + "-" + d.year.getMaxValue() + " " + d.month.getMinValue() + "-" + d.month.getMaxValue();
	}

	@Test
	public void customListShowsTitleAndInfoRows() {
		Activity a = start(Activity.class, null);
		CustomList list = new CustomList(a, new String[] {"姓名", "部門"}, new String[] {"王小明", "資訊部"});
		// The count follows the title array, and row 1 pairs the second title with the second
		// value.
		assertEquals(2, list.getCount());
		View row = list.getView(1, null, new FrameLayout(a));
		assertEquals("部門 資訊部", text(row, R.id.txt) + " " + text(row, R.id.txt2));
	}

	@Test
	public void netTaskPostsNameValuePairs() throws Exception {
		// Arguments alternate name and value, and they are posted in that order to exra plus the
		// path.
		String found = new NetTask(new DefaultHttpClient(), "search").execute("id", "101", "name", "陳", "edit", "false").get();
		assertEquals("{id=101, name=陳, edit=false}", server.posted("exra/search").get(0).toString());
		assertTrue(found.contains("陳大文"));
		// An odd number of arguments posts no fields at all, and the reply is an empty array.
		assertEquals("[]", new NetTask(new DefaultHttpClient(), "search").execute("id", "101", "name").get());
		assertEquals("{}", server.posted("exra/search").get(1).toString());
		// A path the server does not serve makes the task return "err".
		assertEquals("err", new NetTask(new DefaultHttpClient(), "nothing").execute().get());
	}

	@Test
	public void netTaskSendsValuesAsGiven() throws Exception {
		new NetTask(new DefaultHttpClient(), "search").execute("id", "101", "name", "林 美+玲&").get();
		assertEquals("林 美+玲&", server.posted("exra/search").get(0).get("name"));
	}

	/** A new key pair whose self-signed certificate is its own CA, for 127.0.0.1. */
	private KeyStore keys(String name) throws Exception {
		File file = new File(dir.getRoot(), name + ".p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "k",
				"-keyalg", "RSA", "-dname", "CN=" + name, "-ext", "bc:c", "-ext", "san=ip:127.0.0.1", "-validity", "2")
				.inheritIO().start();
		// A nonzero keytool exit fails here, before the store is read.
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(file)) {
			keys.load(in, "secret".toCharArray());
		}
		return keys;
	}

	private static HttpClient client(KeyStore ca) throws Exception {
		// The client trusts only the DER-encoded certificate of alias k that it is given.
		return new HttpsTool(new ByteArrayInputStream(ca.getCertificate("k").getEncoded())).createHttpClient();
	}

	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void httpsToolTrustsOnlyTheGivenCa() throws Exception {
		KeyStore own = keys("own");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(own, "secret".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system choose a free port, read back below to build the URL.
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", ex -> {
			byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		https.start();
		try {
			String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/";
			// Trusted case: the client's CA is the very certificate the server presents.
			assertEquals("hello", EntityUtils.toString(client(own).execute(new HttpGet(url)).getEntity()));
			try {
				// A freshly generated pair has a different self-signed certificate, so the
				// handshake must end in SSLException.
				client(keys("other")).execute(new HttpGet(url));
				fail("a server the given CA did not sign was trusted");
			} catch (SSLException expected) {
				// refused
			}
		} finally {
			// Stopping in the finally block frees the port even when an assertion fails.
			https.stop(0);
		}
	}
}

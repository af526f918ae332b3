/*
 * Static helpers used by all the tests: starting the backend, calling it over HTTP, creating
 * users, saving the login the app reads, reading server-side state by reflection, and polling
 * until background work is done. The address comes from the app's url string resource, so the
 * tests and the app talk to the same server.
 */
package com.miraro.newclient2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the backend stand-in, calls to it as another phone would make them,
 * the saved login, and waiting for the app's AsyncTasks. */
final class TestSupport {
	/**
	 * Counts users made in this JVM; it goes into the email so two users created within one
	 * nanoTime reading still differ.
	 */
	private static int seq;

	private TestSupport() {
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the backend stand-in once per JVM. */
	static void backend() {
		backend.Backend.startOnce();
	}

	/** POSTs a form to the backend (keys and values alternate) and parses its JSON answer. */
	static JSONObject post(String call, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		// Reads pairs two at a time, so form must have an even length. Keys and values are
		// URL-encoded in ISO-8859-1, and the body is written in the same charset.
		for (int i = 0; i < form.length; i += 2) {
			if (body.length() > 0) body.append('&');
			body.append(URLEncoder.encode(form[i], "ISO-8859-1")).append('=').append(URLEncoder.encode(form[i + 1], "ISO-8859-1"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(app().getString(R.string.url) + call).openConnection();
		// No pairs means a GET with no body; otherwise it is a form POST.
		c.setRequestMethod(form.length == 0 ? "GET" : "POST");
		if (form.length > 0) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(body.toString().getBytes("ISO-8859-1"));
			out.close();
		}
		// Codes of 400 and above are read from the error stream, so an error answer is still
		// parsed as JSON instead of throwing here.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// read returns -1 at the end of the stream, which ends the loop. The answer is decoded as
		// UTF-8 and must be a single JSON object.
		for (int n; (n = in.read(buf)) > 0;) bytes.write(buf, 0, n);
		return new JSONObject(bytes.toString("UTF-8"));
	}

	/** A new user on the backend (register.php, as the register screen sends it); returns its id. */
	static String newUser(String name, String gender, String password) throws Exception {
		// The email joins the lower-cased name, nanoTime and seq so every call registers a new
		// account. The result is that email, a space, then the id from the answer, and callers
		// split it on the space.
		String email = name.toLowerCase() + "." + System.nanoTime() + "." + (++seq) + "@example.com";
		JSONObject o = post("register.php", "email", email, "password", password, "name", name,
				"surname", "Test", "age", "30", "gender", gender);
		return email + " " + o.getInt("id");
	}

	/** Saves a login as the register and login screens do. */
	static void saveLogin(String email, String password, String id) {
		prefs().edit().putString("email", email).putString("password", password).putString("id", id).commit();
	}

	/** A field of a user as the running backend holds it (the server runs in the JVM's application
	 * class loader, outside Robolectric's). */
	static Object backendUserField(String id, String field) throws Exception {
		// Loading through the system class loader gets the server's own Backend class and its live
		// MODEL; Robolectric's loader would give a separate copy with separate statics.
		Class<?> b = ClassLoader.getSystemClassLoader().loadClass("backend.Backend");
		Object model = b.getField("MODEL").get(null);
		// The lookup runs while holding MODEL's monitor, so server code that synchronizes on it
		// cannot change the model mid-read. If byId finds nothing, reading the field throws.
		synchronized (model) {
			Object user = model.getClass().getMethod("byId", int.class).invoke(model, Integer.parseInt(id));
			return user.getClass().getField(field).get(user);
		}
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences("userdetails", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds (the app's AsyncTasks run on real threads). */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Gives up after 15 seconds. Each pass idles the main looper so results posted by finished
		// background threads reach the views, checks the condition with null counting as false,
		// then sleeps 20 ms; the condition gets one last check before the timeout throws.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}
}

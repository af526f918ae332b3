// Stand-in for the app's HTTP backend (the PHP server behind R.string.url, not in this repository):
// a small HTTP server on the JDK's com.sun.net.httpserver at 127.0.0.1:8321, data in memory.
// Calls ("login.php", ...) are looked up by name in a registry that the area classes fill
// (AccountCalls, MapsCalls, SearchCalls, MeetingCalls, ProfileCalls).
// Photos: GET /images/<id>.jpeg from the folder in -Dbackend.images (default stubs/backend/images).
// Run: java -cp <classes> backend.Backend; from tests: Backend.startOnce().
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** The backend server: a registry of calls by name, the model, photos. */
public final class Backend {
	public static final String HOST = "127.0.0.1";
	public static final int PORT = 8321;

	/** The data of the server started in this class loader. */
	public static final Model MODEL = new Model();
	/** Calls by name: the request path without its leading "/", e.g. "login.php". */
	static final Map<String, Call> CALLS = new LinkedHashMap<String, Call>();
	private static HttpServer server;
	private static final Object SERVER_LOCK = new Object();

	static {
		AccountCalls.install(CALLS);
		MapsCalls.install(CALLS);
		SearchCalls.install(CALLS);
		MeetingCalls.install(CALLS);
		ProfileCalls.install(CALLS);
	}

	private Backend() {
	}

	/** Runs the backend in the foreground. */
	public static void main(String[] args) throws IOException {
		start();
		System.out.println("backend: listening on http://" + HOST + ":" + PORT + "/ with " + CALLS.size()
				+ " calls " + CALLS.keySet() + "; photos from " + imagesDir().getAbsolutePath());
	}

	/**
	 * Starts the backend for tests, once per JVM: does nothing when 127.0.0.1:8321 already accepts
	 * connections. Robolectric may load this class in several class loaders, so the server is
	 * started in the JVM's application class loader when that one has the class (then it is
	 * neither instrumented nor on Robolectric's clock), and its threads are daemons.
	 */
	public static synchronized void startOnce() {
		if (listening()) {
			return;
		}
		ClassLoader app = ClassLoader.getSystemClassLoader();
		if (Backend.class.getClassLoader() != app) {
			try {
				Method m = app.loadClass(Backend.class.getName()).getMethod("startOnce");
				m.invoke(null);
				return;
			} catch (ClassNotFoundException e) {
				// Only this loader has it: start it here.
			} catch (Exception e) {
				throw new IllegalStateException("backend: cannot start", e);
			}
		}
		final Throwable[] failed = new Throwable[1];
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					start();
				} catch (Throwable e) {
					failed[0] = e;
				}
			}
		}, "backend-start");
		t.setDaemon(true); // the server's dispatcher thread inherits it
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failed[0] != null && !listening()) {
			throw new IllegalStateException("backend: cannot listen on " + HOST + ":" + PORT, failed[0]);
		}
	}

	/** Whether something accepts connections on 127.0.0.1:8321. */
	public static boolean listening() {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(HOST, PORT), 1000);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** Starts the server in this class loader; its threads are daemons when the calling thread is one. */
	static void start() throws IOException {
		synchronized (SERVER_LOCK) {
			if (server != null) {
				return;
			}
			HttpServer s = HttpServer.create(new InetSocketAddress(HOST, PORT), 50);
			final boolean daemon = Thread.currentThread().isDaemon();
			ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "backend");
					t.setDaemon(daemon);
					return t;
				}
			});
			s.setExecutor(pool);
			s.createContext("/", Backend::handle);
			s.start();
			server = s;
		}
	}

	/** The folder photos are served from: -Dbackend.images, default stubs/backend/images. */
	public static File imagesDir() {
		return new File(System.getProperty("backend.images", "stubs/backend/images"));
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String name = path.startsWith("/") ? path.substring(1) : path;
			if (name.startsWith("images/")) {
				image(ex, name.substring("images/".length()));
				return;
			}
			Map<String, String> params = new LinkedHashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1), params);
			Call call = CALLS.get(name);
			Json.Obj answer;
			int status = 200;
			if (call == null) {
				System.err.println("backend: no call " + name);
				status = 404;
				answer = Json.truefalse(false);
			} else {
				try {
					synchronized (MODEL) {
						answer = call.answer(new Req(name, params, MODEL));
					}
				} catch (Exception e) {
					System.err.println("backend: " + name + " failed");
					e.printStackTrace();
					status = 500;
					answer = Json.truefalse(false);
				}
			}
			byte[] body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(status, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		} finally {
			ex.close();
		}
	}

	/** GET /images/<id>.jpeg: the file of that name in imagesDir(), 404 when there is none. */
	private static void image(HttpExchange ex, String file) throws IOException {
		File f = new File(imagesDir(), file);
		if (!file.matches("[0-9]+\\.jpeg") || !f.isFile()) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		byte[] bytes = Files.readAllBytes(f.toPath());
		ex.getResponseHeaders().set("Content-Type", "image/jpeg");
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Adds the fields of a form-encoded string (ISO-8859-1, like the client's UrlEncodedFormEntity). */
	static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				into.put(URLDecoder.decode(k, "ISO-8859-1"), URLDecoder.decode(v, "ISO-8859-1"));
			} catch (Exception e) {
				into.put(k, v); // a malformed %-escape: keep it as sent
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}
}

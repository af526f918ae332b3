// Part of the stand-in for the app's HTTP backend (the PHP server behind R.string.url, not in this
// repository): makes accounts on the XMPP server stand-in (Prosody, stubs/xmpp) with prosodyctl.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Runs prosodyctl --config <config> adduser USER@DOMAIN (or passwd, when the account exists),
 * giving the password on standard input as UTF-8, so any password survives (an argument would
 * be re-encoded in the JVM's platform charset).
 */
public final class XmppAccounts {
	private XmppAccounts() {
	}

	/** The Prosody config stubs/xmpp/start.sh writes. */
	public static File config() {
		return new File("stubs/xmpp/run/prosody.cfg.lua");
	}

	/** The XMPP domain (R.string.chat_url). */
	public static String domain() {
		return "localhost";
	}

	/** Makes the account, or sets its password when it exists. False when prosodyctl fails. */
	public static boolean register(String user, String password) {
		File cfg = config();
		if (!cfg.isFile()) {
			System.err.println("backend: no XMPP config at " + cfg.getAbsolutePath() + " (run stubs/xmpp/start.sh)");
			return false;
		}
		if (password.isEmpty() || password.indexOf('\n') >= 0 || password.indexOf('\r') >= 0) {
			return false;
		}
		String jid = user + "@" + domain();
		String out = prosodyctl(cfg, "adduser", jid, password);
		if (out != null && out.contains("already exists")) {
			out = prosodyctl(cfg, "passwd", jid, password);
		}
		return out == null;
	}

	/**
	 * Removes what Prosody keeps for this name (account, roster, offline messages...): the files
	 * data/<domain>/<store>/<user>.* next to the config. register.php calls it for each new id,
	 * because every backend run counts ids from 1 again while Prosody keeps its data.
	 * A running Prosody also keeps the rosters it loaded in memory: an id may still have the contacts
	 * and pending subscription requests it had in an earlier run.
	 */
	public static void forget(String user) {
		StringBuilder host = new StringBuilder();
		for (char c : domain().toCharArray()) {
			host.append(Character.isLetterOrDigit(c) && c < 128 ? String.valueOf(c) : String.format("%%%02x", (int) c));
		}
		File[] stores = new File(config().getAbsoluteFile().getParentFile(), "data/" + host).listFiles();
		if (stores == null) {
			return;
		}
		for (File store : stores) {
			for (String ext : new String[] { ".dat", ".list" }) {
				new File(store, user + ext).delete();
			}
		}
	}

	/** Runs one prosodyctl command that asks for a password twice; null when it succeeded, else its output. */
	private static String prosodyctl(File cfg, String command, String jid, String password) {
		try {
			Process p = new ProcessBuilder("prosodyctl", "--config",
					cfg.getAbsolutePath(), command, jid).redirectErrorStream(true).start();
			OutputStream in = p.getOutputStream();
			in.write((password + "\n" + password + "\n").getBytes(StandardCharsets.UTF_8));
			in.close();
			String out = read(p.getInputStream());
			if (!p.waitFor(30, TimeUnit.SECONDS)) {
				p.destroy();
				return "timed out";
			}
			if (p.exitValue() != 0) {
				if (!out.contains("already exists")) {
					System.err.println("backend: prosodyctl " + command + " " + jid + " failed: " + out);
				}
				return out.isEmpty() ? "exit " + p.exitValue() : out;
			}
			return null;
		} catch (Exception e) {
			System.err.println("backend: cannot run prosodyctl: " + e);
			return e.toString();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) != -1;) {
			b.write(buf, 0, n);
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}
}

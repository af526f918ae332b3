// Part of the stand-in for the app's HTTP backend (the PHP server behind R.string.url, not in this
// repository). What a call gets: its parameters (the form body and the query string) and the model.
package backend;

import java.util.Map;

/** One request to a call. */
public final class Req {
	/** The call's name, e.g. "login.php". */
	public final String call;
	/** Form fields (decoded as ISO-8859-1, like the client's UrlEncodedFormEntity) and query parameters. */
	public final Map<String, String> params;
	public final Model model;

	Req(String call, Map<String, String> params, Model model) {
		this.call = call;
		this.params = params;
		this.model = model;
	}

	/** A parameter, "" when it was not sent. */
	public String p(String name) {
		String v = params.get(name);
		return v == null ? "" : v;
	}

	public boolean has(String name) {
		return params.containsKey(name);
	}

	public int pInt(String name, int otherwise) {
		try {
			return Integer.parseInt(p(name).trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** A number as the client sends it (Double.toString, e.g. "44.4268" or "1.0E-4"); NaN when not one. */
	public double pDouble(String name) {
		try {
			return Double.parseDouble(p(name).trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/** The caller, by the email and password parameters, or null when they are wrong. Marks the caller as seen now. */
	public User login() {
		User u = model.login(p("email"), p("password"));
		if (u != null) {
			u.lastSeen = System.currentTimeMillis();
		}
		return u;
	}

	/** The other user named by the oemail parameter (an id or an email), or null. */
	public User other() {
		return model.byOemail(p("oemail"));
	}
}

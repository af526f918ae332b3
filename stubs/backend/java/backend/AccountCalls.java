// Part of the stand-in for the app's HTTP backend (the PHP server behind R.string.url, not in this
// repository): accounts and profiles. register.php, login.php, postcoarselocation.php,
// otherprofile.php, forgotPassword.php, sendtoemail.php, registerxmpp.php, and stub/outbox (what
// the stand-in would have mailed and the feedback it got, for tests).
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Account calls. Every call that takes email + password answers false when they are wrong. */
public final class AccountCalls {
	private AccountCalls() {
	}

	static void install(Map<String, Call> calls) {
		calls.put("register.php", AccountCalls::register);
		calls.put("login.php", AccountCalls::login);
		calls.put("postcoarselocation.php", AccountCalls::postLocation);
		calls.put("otherprofile.php", AccountCalls::otherProfile);
		calls.put("forgotPassword.php", AccountCalls::forgotPassword);
		calls.put("sendtoemail.php", AccountCalls::sendToEmail);
		calls.put("registerxmpp.php", AccountCalls::registerXmpp);
		calls.put("stub/outbox", AccountCalls::outbox);
	}

	/** email, password, name, surname, age, gender ("m"/"f") -> {"truefalse":true,"id":N}; false when a field is empty or wrong, or the email is taken. */
	static Json.Obj register(Req r) {
		String email = r.p("email").trim(), password = r.p("password"), name = r.p("name").trim(),
				surname = r.p("surname").trim(), gender = r.p("gender").trim().toLowerCase();
		int age = r.pInt("age", -1);
		if (email.isEmpty() || password.isEmpty() || name.isEmpty() || surname.isEmpty() || age < 0
				|| !(gender.startsWith("m") || gender.startsWith("f")) || r.model.byEmail(email) != null) {
			return Json.truefalse(false);
		}
		User u = r.model.addUser(email, password, name, surname, age, gender.substring(0, 1));
		u.lastSeen = System.currentTimeMillis();
		XmppAccounts.forget(String.valueOf(u.id)); // an XMPP account of an earlier backend run with this id
		return Json.truefalse(true).put("id", u.id);
	}

	/** email, password -> {"truefalse":bool,"id":N} (id 0 when wrong). */
	static Json.Obj login(Req r) {
		User u = r.login();
		return Json.truefalse(u != null).put("id", u == null ? 0 : u.id);
	}

	/** email, password, longitude, latitude -> stores the caller's place; {"truefalse":bool}. */
	static Json.Obj postLocation(Req r) {
		User u = r.login();
		double lat = r.pDouble("latitude"), lng = r.pDouble("longitude");
		if (u == null || !(Math.abs(lat) <= 90) || !(Math.abs(lng) <= 180)) {
			return Json.truefalse(false);
		}
		u.latitude = lat;
		u.longitude = lng;
		u.locationTime = System.currentTimeMillis();
		return Json.truefalse(true);
	}

	/**
	 * email, password, oemail (the other user's id or email) -> surname, name, age, gender, id,
	 * onlineaway, rating, ratings_count, truefalse, iswatch, theoemail, in that order. A wrong
	 * login gives only {"truefalse":false}; an unknown other user gives every key, empty, with
	 * truefalse false (the chat screens then take the sender for spam, by its empty name).
	 */
	static Json.Obj otherProfile(Req r) {
		User me = r.login();
		if (me == null) {
			return Json.truefalse(false);
		}
		User o = r.other();
		if (o == null) {
			return Json.obj().put("surname", "").put("name", "").put("age", 0).put("gender", "").put("id", 0)
					.put("onlineaway", 0).put("rating", 0.0).put("ratings_count", 0).put("truefalse", false)
					.put("iswatch", false).put("theoemail", "");
		}
		return Json.obj().put("surname", o.surname).put("name", o.name).put("age", o.age).put("gender", o.gender)
				.put("id", o.id).put("onlineaway", o.onlineAway()).put("rating", o.rating())
				.put("ratings_count", o.ratingsCount()).put("truefalse", true)
				.put("iswatch", me.favourites.contains(o.id)).put("theoemail", o.email);
	}

	/** email -> {"truefalse":true} and a mail with the password kept in the model, when the email is known. */
	static Json.Obj forgotPassword(Req r) {
		User u = r.model.byEmail(r.p("email"));
		if (u == null) {
			return Json.truefalse(false);
		}
		r.model.mail(u.email, "Your password", "Hello " + u.name + ",\nyour password is: " + u.password + "\n");
		return Json.truefalse(true);
	}

	/** email, password, subject, message, type -> keeps the feedback; {"truefalse":bool} (false for an empty message). */
	static Json.Obj sendToEmail(Req r) {
		User u = r.login();
		if (u == null || r.p("message").trim().isEmpty()) {
			return Json.truefalse(false);
		}
		r.model.feedback(u, r.p("subject"), r.p("message"), r.p("type"));
		return Json.truefalse(true);
	}

	/** email, password -> makes (or resets) the XMPP account named by the user's id, with the same password; {"truefalse":bool}. */
	static Json.Obj registerXmpp(Req r) {
		User u = r.login();
		return Json.truefalse(u != null && XmppAccounts.register(String.valueOf(u.id), u.password));
	}

	/** GET stub/outbox -> {"mails":[{to,subject,body}...],"feedback":[{id,subject,message,type}...]}. Not an app call. */
	static Json.Obj outbox(Req r) {
		List<Json.Obj> mails = new ArrayList<Json.Obj>();
		for (Model.Mail m : r.model.mails) {
			mails.add(Json.obj().put("to", m.to).put("subject", m.subject).put("body", m.body));
		}
		List<Json.Obj> feedback = new ArrayList<Json.Obj>();
		for (Model.Feedback f : r.model.feedback) {
			feedback.add(Json.obj().put("id", f.userId).put("subject", f.subject).put("message", f.message).put("type", f.type));
		}
		return Json.obj().put("mails", mails).put("feedback", feedback);
	}
}

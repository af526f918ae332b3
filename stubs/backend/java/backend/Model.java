// Part of the stand-in for the app's HTTP backend (the PHP server behind R.string.url, not in this
// repository). Everything the backend knows, in memory: users, meeting requests, the mails it would
// send and the feedback it received. Calls use it under its lock (Backend synchronizes on it).
package backend;

import java.util.ArrayList;
import java.util.List;

/** The backend's data. One instance per server (Backend.MODEL). */
public final class Model {
	/** A mail the real backend would send (the stand-in only keeps it). */
	public static final class Mail {
		public final String to, subject, body;

		Mail(String to, String subject, String body) {
			this.to = to;
			this.subject = subject;
			this.body = body;
		}
	}

	/** A message sent with sendtoemail.php. */
	public static final class Feedback {
		public final int userId;
		public final String subject, message, type;

		Feedback(int userId, String subject, String message, String type) {
			this.userId = userId;
			this.subject = subject;
			this.message = message;
			this.type = type;
		}
	}

	/** Users by id: users.get(id - 1). Ids start at 1 and are never reused. */
	public final List<User> users = new ArrayList<User>();
	/** Meeting requests by id: meetings.get(id - 1), in the order made. */
	public final List<Meeting> meetings = new ArrayList<Meeting>();
	public final List<Mail> mails = new ArrayList<Mail>();
	public final List<Feedback> feedback = new ArrayList<Feedback>();

	/** Adds a user with the next id. The caller checks the fields (AccountCalls.register). */
	public User addUser(String email, String password, String name, String surname, int age, String gender) {
		User u = new User(users.size() + 1);
		u.email = email;
		u.password = password;
		u.name = name;
		u.surname = surname;
		u.age = age;
		u.gender = gender;
		users.add(u);
		return u;
	}

	public User byId(int id) {
		return id >= 1 && id <= users.size() ? users.get(id - 1) : null;
	}

	/** Emails compare without case and surrounding blanks. */
	public User byEmail(String email) {
		if (email == null) {
			return null;
		}
		String e = email.trim();
		for (User u : users) {
			if (u.email.equalsIgnoreCase(e)) {
				return u;
			}
		}
		return null;
	}

	/** The other user named by an `oemail` parameter: a numeric id, or else an email. */
	public User byOemail(String oemail) {
		if (oemail == null) {
			return null;
		}
		try {
			return byId(Integer.parseInt(oemail.trim()));
		} catch (NumberFormatException e) {
			return byEmail(oemail);
		}
	}

	/** The user with this email and password, or null. */
	public User login(String email, String password) {
		User u = byEmail(email);
		return u != null && password != null && u.password.equals(password) ? u : null;
	}

	/** Adds a PENDING meeting request from one user to another. */
	public Meeting addMeeting(User from, User to, String want) {
		Meeting m = new Meeting(meetings.size() + 1, from.id, to.id);
		m.want = want;
		meetings.add(m);
		return m;
	}

	/** The user's meetings in any of the given states (all states when none given), oldest first. */
	public List<Meeting> meetingsOf(User u, String... states) {
		List<Meeting> list = new ArrayList<Meeting>();
		for (Meeting m : meetings) {
			if (m.involves(u.id) && (states.length == 0 || m.is(states))) {
				list.add(m);
			}
		}
		return list;
	}

	/** The newest meeting between the two (either direction) in one of the states, or null. */
	public Meeting between(User a, User b, String... states) {
		for (int i = meetings.size() - 1; i >= 0; i--) {
			Meeting m = meetings.get(i);
			if (m.involves(a.id) && m.involves(b.id) && a.id != b.id && (states.length == 0 || m.is(states))) {
				return m;
			}
		}
		return null;
	}

	public void mail(String to, String subject, String body) {
		mails.add(new Mail(to, subject, body));
	}

	public void feedback(User from, String subject, String message, String type) {
		feedback.add(new Feedback(from.id, subject, message, type));
	}

	/** Great-circle distance in metres between two points, by the haversine formula. */
	public static double metres(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371000;
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}

// Part of the stand-in for the app's HTTP backend (the PHP server behind R.string.url, not in this
// repository). A meeting request between two users, held in memory by Model.
package backend;

/** A meeting request from one user to another, and what became of it. */
public final class Meeting {
	/** Sent, not yet answered. */
	public static final String PENDING = "pending";
	/** A place (and time) was offered for it. */
	public static final String OFFERED = "offered";
	/** Accepted: the two are meeting. */
	public static final String ACCEPTED = "accepted";
	/** Over: the two may rate each other (see fromMayRate / toMayRate). */
	public static final String FINISHED = "finished";
	/** Declined, cancelled or removed. */
	public static final String DELETED = "deleted";

	public final int id;
	/** The user who sent the request, and the one it was sent to. */
	public final int from, to;
	/** What they meet for (the sender's want when sent); the category of ratings given for it. */
	public String want = "other";
	/** The text sent with the request ("" when none). */
	public String text = "";
	/** The meeting place, User.NO_PLACE when none was chosen. */
	public double latitude = User.NO_PLACE, longitude = User.NO_PLACE;
	/** The meeting time as the client sends it ("HH:MM"), or its "Meeting Time" for none. */
	public String time = "Meeting Time";
	/** Who offered the place/time last (a user id), 0 when nobody. */
	public int offeredBy;
	public String state = PENDING;
	/** When it was made and when its state last changed (ms since the epoch). */
	public long created, changed;
	/** After FINISHED: whether the sender may still rate the receiver, and the other way round. */
	public boolean fromMayRate, toMayRate;
	/** The receiver's text when accepting ("at HH:MM. hi"), "" when none. */
	public String reply = "";
	/** Accepted with "also more people"; confirmed: the sender took the accepted place (or it was their own offer). */
	public boolean more, confirmed;
	/** Ids of the two who are "in action" (at the place) in this ACCEPTED meeting. */
	public final java.util.Set<Integer> inAction = new java.util.HashSet<Integer>();

	Meeting(int id, int from, int to) {
		this.id = id;
		this.from = from;
		this.to = to;
		this.created = this.changed = System.currentTimeMillis();
	}

	public boolean involves(int userId) {
		return from == userId || to == userId;
	}

	/** The other side of the meeting for one of its two users. */
	public int other(int userId) {
		return userId == from ? to : from;
	}

	public boolean is(String... states) {
		for (String s : states) {
			if (s.equals(state)) {
				return true;
			}
		}
		return false;
	}

	public void setState(String state) {
		this.state = state;
		this.changed = System.currentTimeMillis();
		if (FINISHED.equals(state)) {
			fromMayRate = true;
			toMayRate = true;
		}
	}

	public boolean hasPlace() {
		return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
	}

	/** Whether this user (one of the two) may still rate the other for this meeting. */
	public boolean mayRate(int raterId) {
		return is(FINISHED) && (raterId == from ? fromMayRate : raterId == to && toMayRate);
	}

	/** Records that the rater used (or gave up) the right to rate the other. */
	public void rated(int raterId) {
		if (raterId == from) {
			fromMayRate = false;
		} else if (raterId == to) {
			toMayRate = false;
		}
	}

	@Override
	public String toString() {
		return "Meeting " + id + " " + from + "->" + to + " " + state + " (" + want + ")";
	}
}

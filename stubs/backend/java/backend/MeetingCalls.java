// Part of the stand-in for the app's HTTP backend (the PHP server behind R.string.url, not in this
// repository): meeting requests, offers and accepted meetings. sendrequest.php, getrequests.php,
// responserequest.php, new_getaccepteds.php, getaccepteds.php, responseoffer.php, inaction.php,
// profile.php, and the chat's new_geto.php, new_sendrequest.php, new_accept.php, new_delreq.php,
// new_cancel_req.php, new_finish.php, new_get_meets.php.
//
// The story, all from Model's meetings: a Meeting goes from `from` (who asked or offered first) to
// `to`. PENDING = asked, OFFERED = a place/time offered by offeredBy, ACCEPTED = they meet,
// FINISHED = met (both may rate), DELETED = declined/cancelled. A user is busy while in an
// ACCEPTED meeting; a user's ACCEPTED meetings are one group at one place (its "hub" has several).
// Joining a busy user's group takes the group's place and time. On way: in an ACCEPTED meeting as
// its receiver, or as its sender once confirmed; in action: at the place (inaction.php).
package backend;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static backend.Meeting.ACCEPTED;
import static backend.Meeting.DELETED;
import static backend.Meeting.FINISHED;
import static backend.Meeting.OFFERED;
import static backend.Meeting.PENDING;

/** Meeting calls. A wrong login, an unknown or same other user gives each call's failure shape. */
public final class MeetingCalls {
	/** How near (metres, from the posted location) the meeting place must be for inaction.php. */
	static final double IN_ACTION_METRES = 300;

	private MeetingCalls() {
	}

	static void install(Map<String, Call> calls) {
		calls.put("sendrequest.php", MeetingCalls::sendRequest);
		calls.put("getrequests.php", MeetingCalls::getRequests);
		calls.put("responserequest.php", MeetingCalls::responseRequest);
		calls.put("new_getaccepteds.php", r -> accepteds(r, false));
		calls.put("getaccepteds.php", r -> accepteds(r, true));
		calls.put("responseoffer.php", MeetingCalls::responseOffer);
		calls.put("inaction.php", MeetingCalls::inAction);
		calls.put("profile.php", MeetingCalls::profile);
		calls.put("new_geto.php", MeetingCalls::geto);
		calls.put("new_sendrequest.php", MeetingCalls::offer);
		calls.put("new_accept.php", MeetingCalls::accept);
		calls.put("new_delreq.php", r -> drop(r, false));
		calls.put("new_cancel_req.php", r -> drop(r, true));
		calls.put("new_finish.php", MeetingCalls::finish);
		calls.put("new_get_meets.php", MeetingCalls::getMeets);
	}

	/**
	 * email, password, oemail, [responsetext] -> {"error":N}: 0 sent (PENDING, with my want); 3 wrong
	 * login or unknown user; 2388 I am blocked; 6 to myself, or they asked me (not sent); 73 they
	 * reported me as spam; 13 I already asked them (or we already meet); 40 sent to a user not
	 * active (DialogFragment1: "sent, but this user is not active").
	 */
	static Json.Obj sendRequest(Req r) {
		User me = r.login(), o = r.other();
		Meeting m = me == null || o == null ? null : r.model.between(me, o, PENDING, OFFERED, ACCEPTED);
		int e = me == null || o == null ? 3 : me.blocked ? 2388 : o == me ? 6
				: me.spamReportedBy.contains(o.id) ? 73 : m == null ? (o.active ? 0 : 40) : !m.is(ACCEPTED) && waitsFor(m, me) ? 6 : 13;
		if (e == 0 || e == 40) {
			r.model.addMeeting(me, o, me.want).text = r.p("responsetext");
		}
		return Json.obj("error", e);
	}

	/** email, password -> Json.rows of the requests and offers waiting for my answer, oldest first (the client shows them newest first). */
	static Json.Obj getRequests(Req r) {
		User me = r.login();
		if (me == null) {
			return Json.obj("1", Json.obj("error", 3));
		}
		List<Json.Obj> rows = new ArrayList<Json.Obj>();
		for (Meeting m : r.model.meetingsOf(me, PENDING, OFFERED)) {
			if (waitsFor(m, me)) {
				User o = r.model.byId(m.other(me.id));
				rows.add(o.row().put("mlat", m.latitude).put("mlong", m.longitude)
						.put("isbusy2", !o.active ? 2 : busy(r.model, o) ? 1 : 0).put("texts1", textOf(m, o.id))
						.put("search", m.want).put("case1", m.id));
			}
		}
		return Json.rows(rows);
	}

	/**
	 * email, password, oemail, response, ... -> {"truefalse":bool,"error":N}.
	 * 11 / 22 ("also more people"), meetlatitude/meetlongitude, [responsetext]: accept the request
	 * or offer from oemail that waits for me: 182 = the place they offered, else my posted place;
	 * 183 = their posted place; else the point sent; joining a busy side's group (22) takes the
	 * group's place. 0 accepted ("at HH:MM" sets the time); 2388 I am blocked; 431 both busy, or I
	 * am busy for another want without 22; 68 they are busy, without 22; 6 I am busy for the same
	 * want, without 22; 78 22 but another want than the busy side's; 3 nothing waits for me.
	 * 44: decline it (DELETED) -> 101, else 3.
	 * 33 (one meeting) / 55 (all mine): with inaction=1 finish (FINISHED, may rate) -> 0, else
	 * leave (DELETED) -> 100; 7 when I have no ACCEPTED meeting (with them, for 33).
	 */
	static Json.Obj responseRequest(Req r) {
		User me = r.login(), o = r.other();
		String resp = r.p("response");
		if (me == null || o == null || o == me) {
			return Json.truefalse(false).put("error", 3);
		}
		if (resp.equals("33") || resp.equals("55")) {
			List<Meeting> ms = r.model.meetingsOf(me, ACCEPTED);
			if (resp.equals("33")) {
				ms.retainAll(r.model.meetingsOf(o, ACCEPTED));
			}
			for (Meeting m : ms) {
				m.setState(r.p("inaction").equals("1") ? FINISHED : DELETED);
			}
			return Json.truefalse(!ms.isEmpty()).put("error", ms.isEmpty() ? 7 : r.p("inaction").equals("1") ? 0 : 100);
		}
		Meeting m = r.model.between(me, o, PENDING, OFFERED);
		if (m == null || !waitsFor(m, me) || !(resp.equals("11") || resp.equals("22") || resp.equals("44"))) {
			return Json.truefalse(false).put("error", 3);
		}
		if (resp.equals("44")) {
			m.setState(DELETED);
			return Json.truefalse(true).put("error", 101);
		}
		boolean more = resp.equals("22"), iBusy = busy(r.model, me), theyBusy = busy(r.model, o);
		Meeting g = iBusy ? group(r.model, me) : theyBusy ? group(r.model, o) : null;
		boolean same = g == null || !mismatch(g.want, m.want);
		int e = me.blocked ? 2388 : iBusy && theyBusy ? 431 : g == null ? 0 : !more ? (theyBusy ? 68 : same ? 6 : 431) : same ? 0 : 78;
		if (e != 0) {
			return Json.truefalse(false).put("error", e);
		}
		String lat = r.p("meetlatitude").trim();
		boolean theirs = m.is(OFFERED) && m.hasPlace() && lat.equals("182"); // their offer as it is
		if (g != null) {
			join(m, g);
		} else if (!theirs) {
			User at = lat.equals("182") ? me : lat.equals("183") ? o : null;
			double[] p = at != null ? point(at.latitude + ":" + at.longitude) : point(lat + ":" + r.p("meetlongitude"));
			m.latitude = p == null ? User.NO_PLACE : p[0];
			m.longitude = p == null ? User.NO_PLACE : p[1];
		}
		m.reply = r.p("responsetext");
		Matcher t = Pattern.compile("^at (\\d\\d:\\d\\d)").matcher(m.reply);
		if (t.find()) {
			m.time = t.group(1);
		}
		m.more = more;
		m.confirmed = theirs; // the sender chose that place: nothing to confirm
		m.setState(ACCEPTED);
		return Json.truefalse(true).put("error", 0);
	}

	/**
	 * email, password -> my ACCEPTED meetings, oldest first, one row per other person: several as
	 * Json.rows (getaccepteds shape A); one flat with "1":{"error":0} (shape B: case11 0 while I,
	 * the sender, have not confirmed the accepted place; count = the other's ACCEPTED meetings,
	 * and when more than one, "3" lists the other members of their group); none {"1":{"error":7}}.
	 */
	static Json.Obj accepteds(Req r, boolean map) {
		User me = r.login();
		if (me == null) {
			return Json.obj("1", Json.obj("error", 3));
		}
		List<Meeting> ms = r.model.meetingsOf(me, ACCEPTED);
		List<Json.Obj> rows = new ArrayList<Json.Obj>();
		for (Meeting m : ms) {
			User o = r.model.byId(m.other(me.id));
			List<Meeting> theirs = r.model.meetingsOf(o, ACCEPTED);
			Json.Obj row = o.row().put("mlat", m.latitude).put("mlong", m.longitude).put("cond2", cond(m, o.id))
					.put("isaccepter", m.to == me.id ? 1 : 0).put("isactive2", o.active ? 1 : 0).put("error2", 0)
					.put("texts1", textOf(m, o.id)).put("search", m.want).put("case1", m.id)
					.put("case11", m.confirmed ? 1 : 0).put("ismore", m.more || anyMore(theirs) ? 1 : 0).put("count", theirs.size());
			if (map && ms.size() == 1 && theirs.size() > 1) {
				Json.Obj three = Json.obj();
				for (Meeting t : theirs) {
					User u = r.model.byId(t.other(o.id));
					if (u != me) {
						three.put(String.valueOf(three.map.size()), Json.obj().put("name3", u.name).put("email3", u.email)
								.put("age3", u.age).put("rating3", u.rating()).put("surname3", u.surname).put("id3", u.id)
								.put("gender3", u.gender).put("cond3", cond(t, u.id)).put("isactive3", u.active ? 1 : 0)
								.put("error3", 0).put("onlineaway3", u.onlineAway()));
					}
				}
				row.put("3", three);
			}
			rows.add(row);
		}
		return Json.rows(rows);
	}

	/**
	 * email, password, oemail, responsetooffer -> {"truefalse":bool,"error":N}: as the sender of an
	 * ACCEPTED, unconfirmed meeting with oemail, 11 takes its place (confirmed: on way) -> 805, 10
	 * rejects it (DELETED) -> 200; 2388 I am blocked; 3 otherwise.
	 */
	static Json.Obj responseOffer(Req r) {
		User me = r.login(), o = r.other();
		Meeting m = me == null || o == null || o == me ? null : r.model.between(me, o, ACCEPTED);
		String resp = r.p("responsetooffer");
		if (me != null && me.blocked) {
			return Json.truefalse(false).put("error", 2388);
		}
		if (m == null || m.from != me.id || m.confirmed || !(resp.equals("11") || resp.equals("10"))) {
			return Json.truefalse(false).put("error", 3);
		}
		if (resp.equals("11")) {
			m.confirmed = true;
			return Json.truefalse(true).put("error", 805);
		}
		m.setState(DELETED);
		return Json.truefalse(true).put("error", 200);
	}

	/**
	 * email, password -> {"truefalse":true} when I get "in action" in my ACCEPTED meetings, my posted
	 * place within IN_ACTION_METRES of theirs; else {"truefalse":false,"case":N}: 1 already in
	 * action, 2 not on way (not confirmed yet), 3 no ACCEPTED meeting, 4 too far or no place; 0 wrong login.
	 */
	static Json.Obj inAction(Req r) {
		User me = r.login();
		if (me == null) {
			return Json.truefalse(false).put("case", 0);
		}
		List<Meeting> ms = r.model.meetingsOf(me, ACCEPTED);
		Meeting w = null;
		for (Meeting m : ms) {
			if (m.inAction.contains(me.id)) {
				return Json.truefalse(false).put("case", 1);
			}
			w = onWay(m, me.id) ? m : w;
		}
		int c = ms.isEmpty() ? 3 : w == null ? 2
				: !me.hasPlace() || !w.hasPlace() || me.metresTo(w.latitude, w.longitude) > IN_ACTION_METRES ? 4 : 0;
		if (c != 0) {
			return Json.truefalse(false).put("case", c);
		}
		for (Meeting m : ms) {
			if (onWay(m, me.id)) {
				m.inAction.add(me.id);
			}
		}
		return Json.truefalse(true);
	}

	/** email, password -> onway, inaction (0/1, from my ACCEPTED meetings), fullsearch1 (my want), truefalse, name, surname, age, gender, id. */
	static Json.Obj profile(Req r) {
		User me = r.login();
		if (me == null) {
			return Json.obj().put("onway", 0).put("inaction", 0).put("fullsearch1", "").put("truefalse", false);
		}
		int onway = 0, inaction = 0;
		for (Meeting m : r.model.meetingsOf(me, ACCEPTED)) {
			inaction |= m.inAction.contains(me.id) ? 1 : 0;
			onway |= onWay(m, me.id) ? 1 : 0;
		}
		return Json.obj().put("onway", inaction == 1 ? 0 : onway).put("inaction", inaction).put("fullsearch1", me.want)
				.put("truefalse", true).put("name", me.name).put("surname", me.surname).put("age", me.age)
				.put("gender", me.gender).put("id", me.id);
	}

	/**
	 * email, password, oemail -> name, case, want (their want), isactive, truefalse, lat, long (the
	 * meeting's place, 200 none), time, namesids (the others of the group concerned), req_want
	 * (the meeting's want, "" none). Cases (xmpp.getoProfile): 10 we meet (ACCEPTED); 11 both
	 * busy elsewhere; an offer by them: 12 to join my group, 13 to join theirs, 14 plain; an offer
	 * by me: 15 to join my group, 16 to join theirs, 17 plain; else (nothing or a request) I may
	 * offer: 18 to join my group, 19 to join theirs (both without a place), 20 plain (map).
	 */
	static Json.Obj geto(Req r) {
		User me = r.login(), o = r.other();
		Json.Obj a = Json.obj().put("name", "").put("case", 0).put("want", "").put("isactive", 0).put("truefalse", false)
				.put("lat", User.NO_PLACE).put("long", User.NO_PLACE).put("time", "Meeting Time").put("namesids", "").put("req_want", "");
		if (me == null || o == null || o == me) {
			return a;
		}
		Meeting m = r.model.between(me, o, ACCEPTED);
		boolean iBusy = busy(r.model, me), theyBusy = busy(r.model, o);
		int c;
		if (m != null) {
			c = 10;
		} else {
			m = r.model.between(me, o, PENDING, OFFERED);
			int side = iBusy ? 0 : theyBusy ? 1 : 2;
			c = iBusy && theyBusy ? 11 : m != null && m.is(OFFERED) ? (m.offeredBy == o.id ? 12 : 15) + side : 18 + side;
		}
		LinkedHashSet<User> people = new LinkedHashSet<User>();
		if (c == 10 || c == 12 || c == 15) {
			people.addAll(people(r.model, me));
		}
		if (c == 10 || c == 13 || c == 16) {
			people.addAll(people(r.model, o));
		}
		people.remove(me);
		StringBuilder names = new StringBuilder();
		for (User u : people) {
			names.append(names.length() == 0 ? "" : ", ").append(u.name);
		}
		boolean shown = m != null && c != 11 && c < 18;
		return a.put("name", o.name).put("case", c).put("want", o.want).put("isactive", o.active ? 1 : 0).put("truefalse", true)
				.put("lat", shown ? m.latitude : User.NO_PLACE).put("long", shown ? m.longitude : User.NO_PLACE)
				.put("time", shown ? m.time : "Meeting Time").put("namesids", names.toString()).put("req_want", m == null ? "" : m.want);
	}

	/**
	 * email, password, oemail, time ("HH:MM" or "Meeting Time"), meets ("lat:long", "200:200" none)
	 * -> {"truefalse":bool,"case":N}: offers oemail a place and time, as a new OFFERED meeting
	 * (with my want) or replacing the open request/offer between us. 11 plain offer (new or
	 * changed); 12 / 14 to join my group (new / replacing), 13 / 15 to join theirs (new /
	 * replacing): these take the group's place, time and want. False: 9 both busy, 93 wants do
	 * not match, 4 they reported me as spam, 0 wrong login, unknown user, blocked, or we already meet.
	 * Our ACCEPTED meeting without a place (offerDialog) takes the place (and an "HH:MM" time): 11.
	 */
	static Json.Obj offer(Req r) {
		User me = r.login(), o = r.other();
		Meeting a = me == null || o == null || o == me || me.blocked ? null : r.model.between(me, o, ACCEPTED);
		double[] at = point(r.p("meets"));
		if (a != null && !a.hasPlace() && at != null) {
			a.latitude = at[0];
			a.longitude = at[1];
			a.time = r.p("time").matches("\\d\\d:\\d\\d") ? r.p("time") : a.time;
			return Json.truefalse(true).put("case", 11);
		}
		if (me == null || o == null || o == me || me.blocked || r.model.between(me, o, ACCEPTED) != null) {
			return Json.truefalse(false).put("case", 0);
		}
		boolean iBusy = busy(r.model, me), theyBusy = busy(r.model, o);
		Meeting g = iBusy ? group(r.model, me) : theyBusy ? group(r.model, o) : null;
		String want = g != null ? g.want : me.want;
		int c = me.spamReportedBy.contains(o.id) ? 4 : iBusy && theyBusy ? 9 : mismatch(want, theyBusy ? me.want : o.want) ? 93 : 0;
		if (c != 0) {
			return Json.truefalse(false).put("case", c);
		}
		Meeting m = r.model.between(me, o, PENDING, OFFERED);
		c = g == null ? 11 : (iBusy ? 12 : 13) + (m != null ? 2 : 0);
		if (m == null) {
			m = r.model.addMeeting(me, o, want);
		} else if (g != null || !set(m.want)) {
			m.want = want; // a plain offer keeps the request's want
		}
		double[] p = point(r.p("meets"));
		if (g != null) {
			join(m, g);
		} else {
			if (p != null) {
				m.latitude = p[0];
				m.longitude = p[1];
			}
			m.time = r.p("time").trim().isEmpty() ? "Meeting Time" : r.p("time");
		}
		m.offeredBy = me.id;
		m.setState(OFFERED);
		return Json.truefalse(true).put("case", c);
	}

	/**
	 * email, password, oemail -> {"truefalse":true,"case":0}: accepts their offer (ACCEPTED,
	 * confirmed; joining a busy side's group takes its place). False: 6 no offer of theirs, 61
	 * both busy, 8 / 9 the offer's want does not match my / their group's want, 0 wrong login.
	 */
	static Json.Obj accept(Req r) {
		User me = r.login(), o = r.other();
		if (me == null || o == null || o == me) {
			return Json.truefalse(false).put("case", 0);
		}
		Meeting m = r.model.between(me, o, PENDING, OFFERED);
		boolean iBusy = busy(r.model, me), theyBusy = busy(r.model, o);
		Meeting g = iBusy ? group(r.model, me) : theyBusy ? group(r.model, o) : null;
		int c = m == null || !m.is(OFFERED) || m.offeredBy != o.id ? 6 : iBusy && theyBusy ? 61
				: g != null && mismatch(g.want, m.want) ? (iBusy ? 8 : 9) : 0;
		if (c != 0) {
			return Json.truefalse(false).put("case", c);
		}
		if (g != null) {
			join(m, g);
		}
		m.confirmed = true;
		m.setState(ACCEPTED);
		return Json.truefalse(true).put("case", 0);
	}

	/** email, password, oemail -> {"truefalse":bool}: deletes the open request/offer between us whose last step was theirs (new_delreq) or mine (new_cancel_req). */
	static Json.Obj drop(Req r, boolean mine) {
		User me = r.login(), o = r.other();
		Meeting m = me == null || o == null || o == me ? null : r.model.between(me, o, PENDING, OFFERED);
		if (m == null || waitsFor(m, me) == mine) {
			return Json.truefalse(false);
		}
		m.setState(DELETED);
		return Json.truefalse(true);
	}

	/** email, password, oemail -> {"truefalse":bool}: our ACCEPTED meeting becomes FINISHED (both may rate). */
	static Json.Obj finish(Req r) {
		User me = r.login(), o = r.other();
		Meeting m = me == null || o == null || o == me ? null : r.model.between(me, o, ACCEPTED);
		if (m != null) {
			m.setState(FINISHED);
		}
		return Json.truefalse(m != null);
	}

	/** email, password, oemail (always "200") -> {"truefalse":bool,"lat":..,"long":..}: the place of my newest ACCEPTED meeting (false, 200 when none or no place). */
	static Json.Obj getMeets(Req r) {
		User me = r.login();
		Meeting g = me == null ? null : group(r.model, me);
		boolean ok = g != null && g.hasPlace();
		return Json.truefalse(ok).put("lat", ok ? g.latitude : User.NO_PLACE).put("long", ok ? g.longitude : User.NO_PLACE);
	}

	/** Whether the open request/offer waits for this user's answer (the other took the last step). */
	static boolean waitsFor(Meeting m, User u) {
		return m.is(OFFERED) ? m.offeredBy != u.id : m.to == u.id;
	}

	static boolean busy(Model model, User u) {
		return !model.meetingsOf(u, ACCEPTED).isEmpty();
	}

	/** The user's newest ACCEPTED meeting (the place, time and want of their group), or null. */
	static Meeting group(Model model, User u) {
		List<Meeting> ms = model.meetingsOf(u, ACCEPTED);
		return ms.isEmpty() ? null : ms.get(ms.size() - 1);
	}

	/** The user and everyone in an ACCEPTED meeting with them. */
	static List<User> people(Model model, User hub) {
		List<User> list = new ArrayList<User>();
		list.add(hub);
		for (Meeting m : model.meetingsOf(hub, ACCEPTED)) {
			list.add(model.byId(m.other(hub.id)));
		}
		return list;
	}

	/** The meeting joins a group: same place and time. */
	static void join(Meeting m, Meeting g) {
		m.latitude = g.latitude;
		m.longitude = g.longitude;
		m.time = g.time;
	}

	static boolean anyMore(List<Meeting> ms) {
		for (Meeting m : ms) {
			if (m.more) {
				return true;
			}
		}
		return false;
	}

	static boolean onWay(Meeting m, int userId) {
		return m.is(ACCEPTED) && (userId == m.to || m.confirmed);
	}

	/** 2 in action, 1 on way, 0 pending (the client's cond2/cond3). */
	static int cond(Meeting m, int userId) {
		return m.inAction.contains(userId) ? 2 : onWay(m, userId) ? 1 : 0;
	}

	/** What this user of the two wrote: the sender's request text or the receiver's reply. */
	static String textOf(Meeting m, int userId) {
		return userId == m.from ? m.text : m.reply;
	}

	/** Two wants differ when both are set, neither is "other", and neither matches the other as a search would. */
	static boolean mismatch(String a, String b) {
		return set(a) && set(b) && !SearchCalls.matches(a, b.trim()) && !SearchCalls.matches(b, a.trim());
	}

	private static boolean set(String w) {
		return w != null && !w.trim().isEmpty() && !w.trim().equals("other") && !w.trim().equals("null");
	}

	/** "lat:long" -> {lat, long}, or null when it is no place (e.g. "200:200"). */
	static double[] point(String s) {
		String[] p = s.split(":");
		try {
			double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
			return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] { lat, lng } : null;
		} catch (RuntimeException e) {
			return null;
		}
	}
}

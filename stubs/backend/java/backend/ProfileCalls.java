// Part of the stand-in for the app's HTTP backend (the PHP server behind R.string.url, not in this
// repository): what one user does to another's profile (otherProfile, allowedRate).
// addfavourite.php, deletefavourite.php, spamuser.php, allowed_rate.php, rate.php, getrates.php.
// otherprofile.php is in AccountCalls.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Profile calls. The other user (oemail) may be named by id or by email (Model.byOemail). */
public final class ProfileCalls {
	private ProfileCalls() {
	}

	static void install(Map<String, Call> calls) {
		calls.put("addfavourite.php", ProfileCalls::addFavourite);
		calls.put("deletefavourite.php", ProfileCalls::deleteFavourite);
		calls.put("spamuser.php", ProfileCalls::spamUser);
		calls.put("allowed_rate.php", ProfileCalls::allowedRate);
		calls.put("rate.php", ProfileCalls::rate);
		calls.put("getrates.php", ProfileCalls::getRates);
	}

	/**
	 * email, password, oemail -> {"done","exist"}: added to my list {true,false}; already in it
	 * {false,true} (the client's "already_in_watch"); wrong login, unknown user or myself
	 * {false,false} ("just_error").
	 */
	static Json.Obj addFavourite(Req r) {
		User me = r.login(), o = r.other();
		if (me == null || o == null || o.id == me.id) {
			return Json.obj().put("done", false).put("exist", false);
		}
		boolean added = me.favourites.add(o.id);
		return Json.obj().put("done", added).put("exist", !added);
	}

	/**
	 * email, password, oemail -> {"done","exist"}: removed from my list {true,true}; not in it
	 * {false,true} (the client's "not_in_watch"); wrong login, unknown user or myself
	 * {false,false} ("just_error").
	 */
	static Json.Obj deleteFavourite(Req r) {
		User me = r.login(), o = r.other();
		if (me == null || o == null || o.id == me.id) {
			return Json.obj().put("done", false).put("exist", false);
		}
		return Json.obj().put("done", me.favourites.remove(o.id)).put("exist", true);
	}

	/** email, password, oemail -> records that I reported them (their spamReportedBy gets my id); {"truefalse":bool}. */
	static Json.Obj spamUser(Req r) {
		User me = r.login(), o = r.other();
		if (me == null || o == null || o.id == me.id) {
			return Json.truefalse(false);
		}
		o.spamReportedBy.add(me.id);
		return Json.truefalse(true);
	}

	/**
	 * password, email -> the other side of each of my FINISHED meetings I may still rate
	 * (Meeting.mayRate), oldest meeting first, as Json.rowsFrom1 of User.row() fields plus
	 * search (the meeting's want). Wrong login: {"1":{"error":3}}.
	 */
	static Json.Obj allowedRate(Req r) {
		User me = r.login();
		if (me == null) {
			return Json.obj("1", Json.obj("error", 3));
		}
		List<Json.Obj> rows = new ArrayList<Json.Obj>();
		for (Meeting m : r.model.meetingsOf(me, Meeting.FINISHED)) {
			User o = r.model.byId(m.other(me.id));
			if (o != null && m.mayRate(me.id)) {
				rows.add(o.row().put("search", m.want));
			}
		}
		return Json.rowsFrom1(rows);
	}

	/**
	 * email, password, oid (their id; else oemail, their email or id), response (stars 0..5, 0 =
	 * skip) -> uses up my right to rate them for our oldest FINISHED meeting I may still rate,
	 * recording the stars (unless 0) in their ratings under the meeting's want;
	 * {"truefalse":bool}, false when I may not rate them or the stars are not 0..5.
	 */
	static Json.Obj rate(Req r) {
		User me = r.login();
		User o = r.has("oid") && r.pInt("oid", 0) > 0 ? r.model.byId(r.pInt("oid", 0)) : r.other();
		int stars = r.pInt("response", -1);
		if (me == null || o == null || o.id == me.id || stars < 0 || stars > 5) {
			return Json.truefalse(false);
		}
		for (Meeting m : r.model.meetingsOf(me, Meeting.FINISHED)) {
			if (m.involves(o.id) && m.mayRate(me.id)) {
				if (stars > 0) {
					o.rate(m.want, stars);
				}
				m.rated(me.id);
				return Json.truefalse(true);
			}
		}
		return Json.truefalse(false);
	}

	/**
	 * email, password, oemail -> their ratings by category, in the order first rated: "1".."N",
	 * each {category, rating (mean), ratings_count, truefalse:true}; {} when they have none.
	 * Wrong login or unknown user: {"truefalse":false} (the client shows no list).
	 */
	static Json.Obj getRates(Req r) {
		User me = r.login(), o = r.other();
		if (me == null || o == null) {
			return Json.truefalse(false);
		}
		Json.Obj all = Json.obj();
		int n = 0;
		for (Map.Entry<String, List<Integer>> e : o.ratings.entrySet()) {
			if (e.getValue().isEmpty()) {
				continue;
			}
			n++;
			all.put(String.valueOf(n), Json.obj().put("category", e.getKey()).put("rating", o.rating(e.getKey()))
					.put("ratings_count", e.getValue().size()).put("truefalse", true));
		}
		return all;
	}
}

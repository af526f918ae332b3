// Part of the stand-in for the app's HTTP backend (the PHP server behind R.string.url, not in this
// repository): search and lists. onsearch2.php (search.postSearch, dashBoard.postSearch) and
// getfavourite.php (watchList.getFavourites).
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Search calls. Lists follow Json.rows; a wrong login gives {"1":{"error":3}} (the clients' "just_error"). */
public final class SearchCalls {
	private SearchCalls() {
	}

	static void install(Map<String, Call> calls) {
		calls.put("onsearch2.php", SearchCalls::search);
		calls.put("getfavourite.php", SearchCalls::favourites);
	}

	/**
	 * search, email, password -> rows of name, surname, email, age, rating, fullwant, id, gender,
	 * onlineaway, distance, is_total, ratings_count, isMy, also_likes, short_searches.
	 * A non-empty search (trimmed) becomes the caller's want and lists the other users whose want
	 * contains it, ignoring case ("other", the client's word for none, never matches), nearest
	 * first; those without a posted location come last, with distance "". An empty search
	 * (dashBoard's) lists every other user with a posted location, the caller's list (isMy 1)
	 * first, then the rest (isMy 2), each nearest first; the caller's want is kept.
	 * distance: from the caller's posted location, "1.2 km"; "" when either has none.
	 * rating: the mean in the category (the search, or on the empty search the row's own want)
	 * with is_total false; when the row's user has no stars there, the mean of all their stars with
	 * is_total true (false when they have none at all). ratings_count counts the stars shown.
	 * also_likes: their want is the caller's (ignoring case), and not "other".
	 */
	static Json.Obj search(Req r) {
		final User me = r.login();
		if (me == null) {
			return Json.obj("1", Json.obj("error", 3));
		}
		String search = r.p("search").trim();
		boolean near = search.isEmpty();
		if (!near) {
			me.want = search;
		}
		List<User> found = new ArrayList<User>();
		for (User u : r.model.users) {
			if (u.id == me.id) {
				continue;
			}
			if (near ? u.hasPlace() : matches(u.want, search)) {
				found.add(u);
			}
		}
		final boolean mineFirst = near;
		Collections.sort(found, new Comparator<User>() {
			public int compare(User a, User b) {
				if (mineFirst) {
					int c = Boolean.compare(!me.favourites.contains(a.id), !me.favourites.contains(b.id));
					if (c != 0) {
						return c;
					}
				}
				return Double.compare(metres(me, a), metres(me, b)); // unknown (+Infinity) last; ties keep id order
			}
		});
		List<Json.Obj> rows = new ArrayList<Json.Obj>();
		for (User u : found) {
			String category = near ? u.want : search;
			int inCategory = countIn(u, category);
			boolean total = inCategory == 0;
			double d = metres(me, u);
			rows.add(Json.obj().put("name", u.name).put("surname", u.surname).put("email", u.email).put("age", u.age)
					.put("rating", total ? u.rating() : ratingIn(u, category)).put("fullwant", u.want).put("id", u.id)
					.put("gender", u.gender).put("onlineaway", u.onlineAway())
					.put("distance", Double.isInfinite(d) ? "" : String.format(Locale.US, "%.1f km", d / 1000))
					.put("is_total", total && u.ratingsCount() > 0)
					.put("ratings_count", total ? u.ratingsCount() : inCategory)
					.put("isMy", me.favourites.contains(u.id) ? 1 : 2)
					.put("also_likes", !"other".equalsIgnoreCase(me.want) && me.want.equalsIgnoreCase(u.want))
					.put("short_searches", u.want));
		}
		return Json.rows(rows);
	}

	/** password, email -> the caller's list (favourites) in the order added: User.row() fields. */
	static Json.Obj favourites(Req r) {
		User me = r.login();
		if (me == null) {
			return Json.obj("1", Json.obj("error", 3));
		}
		List<Json.Obj> rows = new ArrayList<Json.Obj>();
		for (int id : me.favourites) {
			User u = r.model.byId(id);
			if (u != null) {
				rows.add(u.row());
			}
		}
		return Json.rows(rows);
	}

	/** Whether a want matches a search: it contains the search, ignoring case; "other" (none) never does. */
	static boolean matches(String want, String search) {
		return want != null && !"other".equalsIgnoreCase(want)
				&& want.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT));
	}

	/** Metres between the two users' posted locations, +Infinity when either has none. */
	static double metres(User a, User b) {
		return a.hasPlace() && b.hasPlace() ? a.metresTo(b.latitude, b.longitude) : Double.POSITIVE_INFINITY;
	}

	/** The number of stars the user got in a category (ignoring case). */
	static int countIn(User u, String category) {
		int n = 0;
		for (Map.Entry<String, List<Integer>> e : u.ratings.entrySet()) {
			if (e.getKey().equalsIgnoreCase(category)) {
				n += e.getValue().size();
			}
		}
		return n;
	}

	/** The mean of the user's stars in a category (ignoring case), 0 when none. */
	static double ratingIn(User u, String category) {
		int n = 0;
		double sum = 0;
		for (Map.Entry<String, List<Integer>> e : u.ratings.entrySet()) {
			if (e.getKey().equalsIgnoreCase(category)) {
				for (int s : e.getValue()) {
					sum += s;
					n++;
				}
			}
		}
		return n == 0 ? 0 : sum / n;
	}
}

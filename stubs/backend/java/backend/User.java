// Part of the stand-in for the app's HTTP backend (the PHP server behind R.string.url, not in this
// repository). One registered person, held in memory by Model.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/** A user. Fields are read and written by the calls under Model's lock. */
public final class User {
	/** The client's "no place" value for a latitude or longitude. */
	public static final double NO_PLACE = 200;
	/** How long after the last call a user counts as online (2), then as away (1); later offline (0). */
	public static final long ONLINE_MS = 5 * 60 * 1000L, AWAY_MS = 30 * 60 * 1000L;

	public final int id;
	public String email, password, name, surname;
	public int age;
	/** "m" or "f". */
	public String gender;
	/** The user's last search ("want"); "other" is the client's word for none. */
	public String want = "other";
	public double latitude = NO_PLACE, longitude = NO_PLACE;
	/** When the location was posted (ms since the epoch), 0 = never. */
	public long locationTime;
	/** When the user last made a call with a right login (ms), 0 = never. */
	public long lastSeen;
	/** The user's own status: false = not active (the client shows "user not active"). */
	public boolean active = true;
	/** Account blocked (by spam reports or by hand): sendrequest.php answers 2388. */
	public boolean blocked;
	/** Ids of the people in this user's list (favourites / watch list), in the order added. */
	public final LinkedHashSet<Integer> favourites = new LinkedHashSet<Integer>();
	/** Ids of the users who reported this user as spam. */
	public final LinkedHashSet<Integer> spamReportedBy = new LinkedHashSet<Integer>();
	/** Stars received, by category (the want of the meeting they were given for). */
	public final LinkedHashMap<String, List<Integer>> ratings = new LinkedHashMap<String, List<Integer>>();

	User(int id) {
		this.id = id;
	}

	public void rate(String category, int stars) {
		List<Integer> list = ratings.get(category);
		if (list == null) {
			list = new ArrayList<Integer>();
			ratings.put(category, list);
		}
		list.add(stars);
	}

	/** The mean of all stars received, 0 when none. */
	public double rating() {
		int n = 0;
		double sum = 0;
		for (List<Integer> list : ratings.values()) {
			for (int s : list) {
				sum += s;
				n++;
			}
		}
		return n == 0 ? 0 : sum / n;
	}

	public int ratingsCount() {
		int n = 0;
		for (List<Integer> list : ratings.values()) {
			n += list.size();
		}
		return n;
	}

	/** The mean of the stars in one category, 0 when none. */
	public double rating(String category) {
		List<Integer> list = ratings.get(category);
		if (list == null || list.isEmpty()) {
			return 0;
		}
		double sum = 0;
		for (int s : list) {
			sum += s;
		}
		return sum / list.size();
	}

	/** The client's "onlineaway": 2 online, 1 away, 0 offline, from the time of the last call. */
	public int onlineAway() {
		long ago = System.currentTimeMillis() - lastSeen;
		if (lastSeen > 0 && ago < ONLINE_MS) {
			return 2;
		}
		if (lastSeen > 0 && ago < AWAY_MS) {
			return 1;
		}
		return 0;
	}

	public boolean hasPlace() {
		return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
	}

	/** Great-circle distance in metres to a point, by the haversine formula. */
	public double metresTo(double lat, double lng) {
		return Model.metres(latitude, longitude, lat, lng);
	}

	@Override
	public String toString() {
		return "User " + id + " <" + email + ">";
	}

	/** Fields of the common row shape: name, surname, email, age, rating, ratings_count, id, gender, onlineaway. */
	public Json.Obj row() {
		return Json.obj().put("name", name).put("surname", surname).put("email", email).put("age", age)
				.put("rating", rating()).put("ratings_count", ratingsCount()).put("id", id)
				.put("gender", gender).put("onlineaway", onlineAway());
	}
}

// Part of the stand-in for the app's HTTP backend, here standing in for Google's Directions API
// (maps.google.com/maps/api/directions/json, which map2 and mapaccepteds reach through
// R.string.directions_url): the distance is the great-circle distance, not a route.
package backend;

import java.util.Map;

/** maps/api/directions/json?origin=LAT,LNG&destination=LAT,LNG -> {"routes":[{"legs":[{"distance":{"value":M}}]}]}. */
public final class MapsCalls {
	private MapsCalls() {
	}

	static void install(Map<String, Call> calls) {
		calls.put("maps/api/directions/json", MapsCalls::directions);
	}

	/** M = haversine metres between origin and destination; a malformed query -> {"routes":[]}. */
	static Json.Obj directions(Req r) {
		double[] from = point(r.p("origin")), to = point(r.p("destination"));
		if (from == null || to == null) {
			return Json.obj("routes", Json.array());
		}
		long m = Math.round(Model.metres(from[0], from[1], to[0], to[1]));
		Json.Obj leg = Json.obj("distance", Json.obj("value", m));
		// The Directions API also sends a "status" field and each leg's duration, text and steps;
		// this stub gives only distance.value.
		return Json.obj("routes", Json.array(Json.obj("legs", Json.array(leg))));
	}

	/** "LAT,LNG" -> {lat, lng}, or null when it is not a point on Earth. */
	private static double[] point(String s) {
		String[] parts = s.split(",");
		if (parts.length != 2) {
			return null;
		}
		try {
			double lat = Double.parseDouble(parts[0].trim()), lng = Double.parseDouble(parts[1].trim());
			return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] { lat, lng } : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}

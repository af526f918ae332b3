// Part of the stand-in for the app's HTTP backend (the PHP server behind R.string.url, not in this
// repository). A tiny JSON writer, so the stand-in needs no org.json and runs in a plain JVM.
package backend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Builds JSON text. Obj keeps its keys in insertion order, which is the order they are written. */
public final class Json {
	private Json() {
	}

	/** A JSON object; values may be null, String, Number, Boolean, Obj, Map or Collection. */
	public static final class Obj {
		final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

		public Obj put(String key, Object value) {
			map.put(key, value);
			return this;
		}

		/** Copies every key of other into this object, after the keys it already has. */
		public Obj putAll(Obj other) {
			map.putAll(other.map);
			return this;
		}

		public Object get(String key) {
			return map.get(key);
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			write(sb, this);
			return sb.toString();
		}
	}

	public static Obj obj() {
		return new Obj();
	}

	public static Obj obj(String key, Object value) {
		return new Obj().put(key, value);
	}

	/** {"truefalse": ok}, the answer of most calls. */
	public static Obj truefalse(boolean ok) {
		return obj("truefalse", ok);
	}

	/**
	 * The client's list convention (onsearch2, getrequests, getfavourite, ...): two or more rows
	 * as "0".."N-1" with "error":100 added to row "1"; one row flat plus "1":{"error":0};
	 * none as {"1":{"error":7}}.
	 */
	public static Obj rows(List<Obj> rows) {
		return rows(rows, 0);
	}

	/**
	 * The same convention with keys counted from "1" ("1".."N", "error":100 in row "1"), as
	 * allowed_rate.php is read.
	 */
	public static Obj rowsFrom1(List<Obj> rows) {
		return rows(rows, 1);
	}

	private static Obj rows(List<Obj> rows, int first) {
		if (rows.isEmpty()) {
			return obj("1", obj("error", 7));
		}
		if (rows.size() == 1) {
			return obj().putAll(rows.get(0)).put("1", obj("error", 0));
		}
		Obj all = obj();
		for (int i = 0; i < rows.size(); i++) {
			Obj row = obj().putAll(rows.get(i));
			if (first + i == 1) {
				row.put("error", 100);
			}
			all.put(String.valueOf(first + i), row);
		}
		return all;
	}

	public static List<Object> array(Object... values) {
		List<Object> list = new ArrayList<Object>();
		for (Object v : values) {
			list.add(v);
		}
		return list;
	}

	static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Obj) {
			write(sb, ((Obj) v).map);
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				string(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Object o : (Collection<?>) v) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else if (v instanceof Boolean) {
			sb.append(v.toString());
		} else if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : Double.toString(d));
		} else if (v instanceof Number) {
			sb.append(v.toString());
		} else {
			string(sb, v.toString());
		}
	}

	private static void string(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}
}

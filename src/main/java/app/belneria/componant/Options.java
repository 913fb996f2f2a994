/*
 * Reads and writes key/value options in the _OPTIONS table through the inherited DB select and
 * query calls. Update looks the key up first to choose between updating the existing row and
 * inserting a new one.
 */
package app.belneria.componant;

import app.belneria.graphics.DB;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Options de l'application gardées dans la table _OPTIONS (o_key, o_value).
 */
public class Options extends DB {

	public String get(String key) {
		// When a key has several rows, the one with the highest id wins. No row gives null, which
		// update reads as a new key.
		List<Map<String, String>> rows = select("_OPTIONS", new HashMap<String, String>() {{
			put("o_key", key);
		}}, "ORDER BY id DESC LIMIT 1");
		return (rows.size() > 0) ? rows.get(0).get("o_value") : null;
	}

	public boolean update(String key, String value) {
		Map<String, String> where = new HashMap<String, String>() {{
			put("o_key", key);
		}};
		if (get(key) != null) {
			return query("update", "_OPTIONS", new HashMap<String, String>() {{
				put("o_value", value);
			}}, where);
		}
		return query("insert", "_OPTIONS", new HashMap<String, String>() {{
			put("o_admin", "0");
			put("o_key", key);
			put("o_value", value);
			// o_created holds seconds since the epoch.
			put("o_created", System.currentTimeMillis() / 1000 + "");
		}});
	}
}

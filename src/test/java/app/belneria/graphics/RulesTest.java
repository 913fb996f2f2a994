/*
 * Checks the helpers that the screens build on. These cover stored-value encryption and key-suffix
 * operators in DB, AES round trips, and post codes and duration text from Componant. They also
 * cover the licence delay text of Gestion, the title of a Fieldset, and how Options replaces a
 * value on update. Only the licence test needs the logged-in session from Room.open. Inserted rows
 * carry their own markers, such as RULE01, rule-on and rule-off, which the lookups filter on.
 */
package app.belneria.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.belneria.componant.AES;
import app.belneria.componant.Componant;
import app.belneria.componant.Fieldset;
import app.belneria.componant.Options;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TitledPane;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: DB, AES, post codes, durations and options; and Fieldset, which no menu uses. */
class RulesTest {

	/**
	 * Builds a map from alternating keys and values: map("a", "1", "b", "2") gives a=1 and b=2; an
	 * odd count throws on the missing last value.
	 */
	private static Map<String, String> map(String... pairs) {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
		return map;
	}

	/**
	 * The pseudos of the ADMINS rows that match where, in id order.
	 */
	private static List<String> pseudos(DB db, Map<String, String> where) {
		return db.select("ADMINS", where, "ORDER BY id ASC").stream().map(r -> r.get("pseudoAdmin")).toList();
	}

	@Test
	void dbStoresValuesEncryptedAndComparesWhereValuesTheSameWay() throws Exception {
		Fx.start();
		DB db = new DB();
		db.query("insert", "BONS", map("b_type", "1", "b_client", "lea", "b_admin", "1", "b_console", "ps", "b_code", "RULE01", "b_reduc", "10", "b_use", "0", "b_expire", "1", "b_created", "1"));
		// Reads the row just inserted with a plain SQL statement, so the column is seen as it was
		// written.
		try (ResultSet raw = db.db.createStatement().executeQuery("SELECT b_client FROM BONS WHERE id = " + db.getLastId("BONS"))) {
			raw.next();
			assertNotEquals("lea", raw.getString(1));
			// The stored text equals a fresh AES.encrypt of the same value, so the same input
			// gives the same output; the where match below relies on that.
			assertEquals(AES.encrypt("lea"), raw.getString(1));
		}
		assertEquals("lea", db.select("BONS", map("b_code", "RULE01")).get(0).get("b_client"));
		assertEquals(1, db.select("BONS", map("b_code", "RULE01", "b_client", "lea")).size());
		// A different client value matches nothing, even with the right code.
		assertEquals(0, db.select("BONS", map("b_code", "RULE01", "b_client", "leo")).size());
	}

	@Test
	void whereKeysCarryTheirOperator() {
		// The operator is read from the end of the key; a key without one gets =.
		assertEquals(">=", DB.findOperators("HDate>="));
		assertEquals("<", DB.findOperators("age<"));
		assertEquals("=", DB.findOperators("name"));
		assertEquals("=", DB.findOperators("x"));

		Fx.start();
		DB db = new DB();
		db.query("insert", "ADMINS", map("typeAdmin", "2", "nameAdmin", "r", "pseudoAdmin", "rule-on", "passAdmin", "x", "timeAdd", "t"));
		db.query("insert", "ADMINS", map("typeAdmin", "2", "nameAdmin", "r", "pseudoAdmin", "rule-off", "passAdmin", "x", "timeAdd", "t", "statusAdmin", "0"));
		// statusAdmin != 0 leaves out rule-off, which is stored with status 0, and nameAdmin r
		// keeps other admins out.
		List<String> active = pseudos(db, map("statusAdmin!=", "0", "nameAdmin", "r"));
		assertEquals(List.of("rule-on"), active);
	}

	@Test
	void aesGivesBackTheTextAndLetsPlainValuesThrough() {
		assertNotEquals(AES.encrypt("a"), AES.encrypt("b"));
		assertEquals("Réduction 10 %", AES.decrypt(AES.encrypt("Réduction 10 %")));
		assertEquals("", AES.decrypt(AES.encrypt("")));
		// A value that is not AES output comes back unchanged, and null stays null.
		assertEquals("1", AES.decrypt("1"));
		assertNull(AES.decrypt(null));
	}

	@Test
	void postCodesAndDurations() {
		// By the rule quoted in SwitchBoard, post 25 is A plus letter 24, AY, and post 26 is
		// letter 26 / 26 = 1 plus letter 26 % 26 = 0, BA; 676 would need letter 26 first, past Z.
		assertEquals("AY", Componant.post_code(25));
		assertEquals("BA", Componant.post_code(26));
		assertNull(Componant.post_code(0));
		assertNull(Componant.post_code(676));

		// Seconds go in and text comes out: 0 gives empty text, under a minute gives two digits,
		// under an hour gives mm:ss (125 is 2 min 5 s), and above that h:mm:ss (3725 is 1 h 2 min
		// 5 s).
		assertEquals("", Componant.tmDisplay(0));
		assertEquals("07", Componant.tmDisplay(7));
		assertEquals("59", Componant.tmDisplay(59));
		assertEquals("01:00", Componant.tmDisplay(60));
		assertEquals("02:05", Componant.tmDisplay(125));
		assertEquals("1:02:05", Componant.tmDisplay(3725));
		assertEquals("1h:02m:05s", Componant.tmDisplay(3725, true));
	}

	@Test
	void theLicenceDelayShowsItsLargestUnit() {
		Gestion gestion = Room.open();
		// Only the largest unit shows: 90061 s is 1 day 1 h 1 min 1 s and 7500 s is 2 h 5 min; 30
		// s reads as 1 minute and 330 s as 5.
		assertEquals("1 jours", gestion.displayerDelay(90061));
		assertEquals("2 heures", gestion.displayerDelay(7500));
		assertEquals("1 minutes", gestion.displayerDelay(30));
		assertEquals("5 minutes", gestion.displayerDelay(330));
	}

	@Test
	void aFieldsetShowsItsTitle() {
		Fx.start();
		// The title is read from the TitledPane that is the first child.
		assertEquals("Infos", Fx.get(() -> ((TitledPane) new Fieldset("Infos").getChildren().get(0)).getText()));
	}

	@Test
	void optionsAreStoredThenReplaced() {
		Fx.start();
		Options options = new Options();
		// The key starts absent, and two updates leave a single row holding the second value.
		assertNull(options.get("RULE_OPTION"));
		options.update("RULE_OPTION", "premier");
		options.update("RULE_OPTION", "second");
		assertEquals("second", options.get("RULE_OPTION"));
		assertEquals(1, options.select("_OPTIONS", map("o_key", "RULE_OPTION")).size());
	}
}

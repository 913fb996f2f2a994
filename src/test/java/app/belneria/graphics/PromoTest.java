/*
 * Drives the promo-code window of Settings from a logged-in session. One test types a reduction
 * into the new-code form, first as text and then as a number, and checks the refusal, the
 * confirmation and the stored BONS row. The other test empties GROUPEPOSTES, checks that the
 * window still opens, then puts the groups back. Both tests find windows by their titles and
 * buttons by their labels.
 */
package app.belneria.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Settings.Open("bons"), which no menu reaches: best clients and the promo-code form. */
class PromoTest {

	@Test
	void aPromoCodeIsSavedOnlyWithANumericReduction() {
		Gestion gestion = Room.open();
		// A one-slot array, so that the lambda can hand the Settings it builds back out through an
		// effectively final variable.
		Settings[] settings = new Settings[1];
		Fx.run(() -> settings[0] = new Settings(gestion.fenetre, gestion, null));
		Fx.later(() -> {
			settings[0].Open("bons");
			return null;
		});
		Stage window = Fx.stage("Gestions des bons");
		Fx.mouse(Fx.labeled(window.getScene().getRoot(), Button.class, "Ajouter un code"), MouseEvent.MOUSE_PRESSED);
		Stage form = Fx.stage("Nouveau code promo");
		TextField reduction = Fx.field(form.getScene().getRoot(), "Réduction", TextField.class);
		Button save = Fx.labeled(form.getScene().getRoot(), Button.class, "Enregistrer");
		// Non-numeric text must keep the form open, and the test then waits for a label starting
		// with "Veuillez saisir".
		Fx.run(() -> reduction.setText("dix"));
		Fx.fire(save);
		Fx.until("the refusal", () -> Fx.nodes(form.getScene().getRoot()).stream().anyMatch(n -> n instanceof Label l && l.getText().startsWith("Veuillez saisir")));
		Fx.run(() -> reduction.setText("10"));
		Fx.fire(save);
		assertTrue(Fx.answer("Fermer").startsWith("Le code promo "));
		// The saved row is looked up by reduction and by the current admin id: exactly one must
		// exist, unused, with a code of at most 11 characters.
		List<Map<String, String>> bons = new DB().select("BONS", Map.of("b_reduc", "10", "b_admin", gestion.getAdmin().get("id")));
		assertEquals(1, bons.size());
		assertEquals("0", bons.get(0).get("b_use"));
		assertTrue(bons.get(0).get("b_code").length() <= 11);
		Fx.run(window::close);
	}

	@Test
	void theBestClientsOpenWhenNoGroupExists() {
		Gestion gestion = Room.open();
		DB db = new DB();
		List<Map<String, String>> groups = db.select("GROUPEPOSTES");
		// Every group is deleted so that the window opens with none; the copies taken just above
		// let the finally block restore them.
		db.delete("GROUPEPOSTES", List.of(), true);
		try {
			Fx.later(() -> {
				new Settings(gestion.fenetre, gestion, null).Open("bons");
				return null;
			});
			Stage window = Fx.stage("Gestions des bons");
			Fx.run(window::close);
		} finally {
			for (Map<String, String> group : groups) {
				Map<String, String> row = new HashMap<>(group);
				// The rows go back without their old id values.
				row.remove("id");
				db.query("insert", "GROUPEPOSTES", row);
			}
		}
	}
}

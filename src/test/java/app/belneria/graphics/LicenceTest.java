/*
 * Checks that licence keys which do not match are refused, both in the renewal window and in the
 * activation view. It also checks that Rapports and the reports stay closed without a licence, and
 * that a stored expiry one minute in the past makes Licence.check_licence return 0. None of the
 * tests creates a valid key, so each one expects a refusal.
 */
package app.belneria.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.belneria.componant.Options;

import java.util.function.Predicate;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;

/** Job 15 and the licence rule the reports and the posts rest on. No key is ever made. */
class LicenceTest {

	@Test
	void aLicenceKeyThatDoesNotMatchIsRefused() {
		Gestion gestion = Room.open();
		Fx.fire(Fx.labeled(gestion.root_parent, Button.class, "Nouvelle licence"));
		// its title is the main window's, so it is known by its heading
		Predicate<Window> licence = w -> w.isShowing() && w.getScene() != null
				&& Fx.nodes(w.getScene().getRoot()).stream().anyMatch(n -> n instanceof Label l && "Renouvellement licence".equals(l.getText()));
		Fx.until("the licence window", () -> Window.getWindows().stream().anyMatch(licence));
		Stage window = Fx.get(() -> (Stage) Window.getWindows().stream().filter(licence).findFirst().get());
		ChoiceBox<?> months = Fx.find(window.getScene().getRoot(), ChoiceBox.class, c -> true);
		// Picks the third entry in the months choice, so the form holds a complete request before
		// validation.
		Fx.run(() -> months.getSelectionModel().select(2));
		Label id = Fx.find(window.getScene().getRoot(), Label.class, l -> l.getStyleClass().contains("licence_label_ID"));
		// The regex needs four characters, then one or more groups of a dash and one to four
		// characters; the displayed id is the failure message.
		assertTrue(Fx.get(() -> id.getText().matches("[0-9A-Z]{4}(-[0-9A-Z]{1,4})+")), Fx.get(id::getText));
		TextField key = Fx.find(window.getScene().getRoot(), TextField.class, t -> true);
		Fx.run(() -> key.setText("ABCD1234EFGH5678"));
		// setText alone does not trigger the field's key handler, so a key press is fired after
		// it.
		Fx.run(() -> Event.fireEvent(key, new KeyEvent(KeyEvent.KEY_PRESSED, "8", "8", KeyCode.DIGIT8, false, false, false, false)));
		Fx.fire(Fx.labeled(window.getScene().getRoot(), Button.class, "Valider"));
		assertEquals("Licence invalide", Fx.answer("Fermer"));
		assertEquals(0, Licence.check_licence());
		// A close request goes through the window's close handler, unlike close(), and that
		// handler is what re-enables the main window.
		Fx.run(() -> window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST)));
		assertFalse(Fx.get(gestion.root_parent::isDisabled));
	}

	@Test
	void theActivationWindowRefusesAMadeUpKey() {
		Fx.start();
		// Set before the view starts, so the activation view uses this value.
		BelneRia.IP_MAC = "0242AC110002";
		Stage stage = Fx.get(() -> {
			Stage window = new Stage();
			new ActivatedView().start(window);
			return window;
		});
		TextField key = Fx.find(stage.getScene().getRoot(), TextField.class, t -> "Clé d'activation".equals(t.getPromptText()));
		Fx.run(() -> key.setText("a1b2c3d4e5f6"));
		Fx.fire(Fx.labeled(stage.getScene().getRoot(), Button.class, "Valider"));
		// The refusal appears as a label inside the same view, and the stage stays open.
		Fx.until("the refusal", () -> Fx.nodes(stage.getScene().getRoot()).stream().anyMatch(n -> n instanceof Label l && "Clé d'activation invalide".equals(l.getText())));
		assertTrue(Fx.get(stage::isShowing));
		Fx.run(stage::close);
	}

	@Test
	void rapportsIsRefusedWithoutLicenceAndAnExpiredLicenceCountsAsNone() {
		Gestion gestion = Room.open();
		Fx.mouse(Fx.labeled(gestion.root_parent, Button.class, "Rapports"), MouseEvent.MOUSE_CLICKED);
		assertEquals("Veuillez renouveler votre licence afin de pouvoir accéder à ce menu.", Fx.answer("D'accord"));
		assertFalse(Fx.get(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage stage && "Rapports".equals(stage.getTitle()))));
		// The stored value is an epoch time in seconds set 60 seconds ago, so the licence has
		// expired.
		new Options().update("APP_LICENCES", (System.currentTimeMillis() / 1000 - 60) + "");
		assertEquals(0, Licence.check_licence());
	}
}

/*
 * Drives the Configurations window, opened through the admin password, and checks that each change
 * is stored at once. Settings fields go to the preferences, and groups, penalties, tariffs and
 * posts go to GROUPEPOSTES. After the stage closes, the test checks the main window again: its
 * group tab, post 30's group, the currency, the Wi-Fi mode and socket, and the time list. It then
 * deletes the group and opens Configurations on its own stage. The finally block resets the report
 * and Wi-Fi preferences and reapplies the configuration, so later tests start from the earlier
 * settings.
 */
package app.belneria.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.belneria.componant.PreferencesApp;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Job 13: Configurations behind the password, then general settings, groups, tariffs and posts. */
class ConfigurationsTest {

	@Test
	void configurationsAreAppliedToTheMainWindowOnClosing() {
		Gestion gestion = Room.open();
		// ATARI starts with a 2H tariff of [120,800]; later this proves that saving on ATARI adds
		// its own row and does not overwrite SEGA's 2H.
		Room.group("ATARI", "atari", 0, "[]", "{\"2H\":\"[120,800]\"}");
		PreferencesApp prefs = new PreferencesApp();
		Stage stage = AccountsTest.menu("Configurations", Room.ADMIN_PASS);
		// The window is only ready once its "Configurations" heading label is somewhere in the
		// node tree.
		Fx.until("the configurations", () -> Fx.nodes(stage.getScene().getRoot()).stream().anyMatch(n -> n instanceof Label l && "Configurations".equals(l.getText())));
		var root = stage.getScene().getRoot();

		TextField devise = Fx.field(root, "Devise", TextField.class);
		ChoiceBox<?> reports = Fx.field(root, "Autorisation aux rapports", ChoiceBox.class);
		// The first CheckBox in depth-first order is taken as the Wi-Fi switch.
		CheckBox wifi = Fx.find(root, CheckBox.class, c -> true);
		TextField ip = Fx.find(root, TextField.class, t -> "IP SERIAL".equals(t.getPromptText()));
		Fx.run(() -> {
			devise.setText("FCFA");
			reports.getSelectionModel().select(1);
			wifi.setSelected(true);
			ip.setText("127.0.0.1");
		});
		// No save button is pressed, so these preferences are written as the fields change;
		// selecting index 1 is stored as the string "1".
		assertEquals("FCFA", prefs.get("deviseGC", ""));
		assertEquals("1", prefs.get("limiteRapportGC", ""));
		assertEquals("1", prefs.get("WiFiModeGC", ""));

		TextField name = Fx.find(root, TextField.class, t -> "Nouveau groupe".equals(t.getPromptText()));
		ComboBox<?> icon = Fx.find(root, ComboBox.class, c -> true);
		Fx.run(() -> {
			name.setText("Sega");
			icon.getSelectionModel().select(1);
		});
		Fx.mouse(Fx.labeled(root, Button.class, "Ajouter"), MouseEvent.MOUSE_PRESSED);
		Fx.until("the new group", () -> Room.row("GROUPEPOSTES", "labelGroupe", "SEGA") != null);
		// The label "Sega" is stored upper-cased as SEGA, and its id in lower case as "sega".
		assertEquals("sega", Room.row("GROUPEPOSTES", "labelGroupe", "SEGA").get("idGroupe"));
		TableView<?> groups = Fx.find(root, TableView.class, t -> "list_config_console".equals(t.getId()));
		// The table items are read inside Fx.get, so the JavaFX thread sees the list while it is
		// stable.
		ConsoleTableLine line = Fx.get(() -> (ConsoleTableLine) groups.getItems().stream().filter(l -> "SEGA".equals(((ConsoleTableLine) l).getTitle())).findFirst().get());
		// The penalty cell of a row is a Pane holding the one TextField that edits the group's
		// penalty.
		TextField penalty = Fx.find((Pane) line.getPunition(), TextField.class, t -> true);
		Fx.run(() -> penalty.setText("5"));
		assertEquals("5", Room.row("GROUPEPOSTES", "labelGroupe", "SEGA").get("punition"));

		// The label text must match exactly, trailing space included, or Fx.field finds nothing.
		ChoiceBox<String> tariffGroup = Fx.field(root, "Les tarifs ", ChoiceBox.class);
		Fx.run(() -> tariffGroup.getSelectionModel().select("SEGA"));
		TextField label = Fx.field(root, "Label", TextField.class), minutes = Fx.field(root, "Minutes", TextField.class), price = Fx.field(root, "Tarif (FCFA)", TextField.class);
		Fx.run(() -> {
			label.setText("2H");
			minutes.setText("120");
			price.setText("900");
		});
		Button save = Fx.labeled(root, Button.class, "◂ Ajouter");
		Fx.mouse(save, MouseEvent.MOUSE_CLICKED);
		// listTimeGroupe maps each tariff label to [minutes, price], so 2H at 120 minutes and 900
		// gives {"2H":"[120,900]"}.
		Fx.until("the tariff", () -> Room.row("GROUPEPOSTES", "labelGroupe", "SEGA").get("listTimeGroupe").equals("{\"2H\":\"[120,900]\"}"));

		// a tariff picked with "Modifier", then another group: saving there adds, and keeps its own 2H
		TableView<?> tariffs = Fx.find(root, TableView.class, t -> "tarifs".equals(t.getId()));
		Button modify = Fx.labeled(root, Button.class, "Modifier");
		// the row picked and "Modifier" pressed in one turn of the JavaFX thread: the selection counts at once
		Fx.run(() -> {
			tariffs.getSelectionModel().select(0);
			modify.fire();
		});
		// Filling the label field with "2H" shows that "Modifier" has loaded the picked tariff
		// into the form.
		Fx.until("the tariff in the form", () -> "2H".equals(label.getText()));
		Fx.run(() -> {
			tariffGroup.getSelectionModel().select("ATARI");
			label.setText("1H");
			minutes.setText("60");
			price.setText("500");
		});
		Fx.mouse(save, MouseEvent.MOUSE_CLICKED);
		Fx.until("the ATARI tariff", () -> Room.row("GROUPEPOSTES", "labelGroupe", "ATARI").get("listTimeGroupe").contains("1H"));
		// ATARI still holds its own 2H at 800, so the save after the group switch added 1H to
		// ATARI and left the existing rows alone.
		assertTrue(Room.row("GROUPEPOSTES", "labelGroupe", "ATARI").get("listTimeGroupe").contains("\"2H\":\"[120,800]\""));

		ChoiceBox<String> postGroup = Fx.field(root, "Postes ", ChoiceBox.class);
		Fx.run(() -> postGroup.getSelectionModel().select("SEGA"));
		// The button whose user data is "2-30" adds post 30 to the selected group, as the wait
		// below confirms with "[30]".
		Button add = Fx.find(root, Button.class, b -> "2-30".equals(b.getUserData()));
		Fx.mouse(add, MouseEvent.MOUSE_CLICKED);
		Fx.until("the post", () -> Room.row("GROUPEPOSTES", "labelGroupe", "SEGA").get("listPostesGroupe").equals("[30]"));

		Fx.run(stage::close);
		try {
			// Closing the Configurations stage re-enables the main window and applies the new
			// settings there.
			Fx.until("the main window", () -> !gestion.root_parent.isDisabled());
			// Fx.labeled throws if no SEGA button exists, so this line asserts that the group now
			// has a tab.
			Fx.labeled(gestion.root_menu, Button.class, "SEGA");
			assertEquals("sega", Fx.get(() -> gestion.allPostes.get(30).getGroup()));
			assertEquals("FCFA", Fx.get(() -> gestion.DEVISE));
			assertTrue(Fx.get(() -> gestion.WiFiMode));
			// With Wi-Fi on and an IP set, applying the configuration leaves the main window with
			// a client socket.
			assertNotNull(Fx.get(() -> gestion.clientSocket));
			Fx.run(() -> gestion.selectGroup.getSelectionModel().select("SEGA"));
			assertTrue(Fx.get(() -> gestion.selectTimes.getItems().contains("2H")));

			// a group deleted with "X" leaves the main window, its tab and its posts
			Stage again = AccountsTest.menu("Configurations", Room.ADMIN_PASS);
			Fx.until("the groups", () -> Fx.nodes(again.getScene().getRoot()).stream().anyMatch(n -> n instanceof TableView<?> t && "list_config_console".equals(t.getId())));
			TableView<?> list = Fx.find(again.getScene().getRoot(), TableView.class, t -> "list_config_console".equals(t.getId()));
			ConsoleTableLine sega = Fx.get(() -> (ConsoleTableLine) list.getItems().stream().filter(l -> "SEGA".equals(((ConsoleTableLine) l).getTitle())).findFirst().get());
			Fx.fire(Fx.labeled(sega.getBtns(), Button.class, "X"));
			Fx.until("the group deleted", () -> Room.row("GROUPEPOSTES", "labelGroupe", "SEGA") == null);
			Fx.run(again::close);
			// Both conditions must hold: no SEGA tab in the menu, and post 30's tile detached from
			// any scene.
			Fx.until("the main window without SEGA", () -> gestion.root_menu.getChildren().stream().noneMatch(b -> "SEGA".equals(((Button) b).getText()))
					&& gestion.allPostes.get(30).getPost().getScene() == null);

			// opened on a stage of its own, closing it enables the main window again
			Fx.later(() -> new Configurations(gestion, null));
			Stage own = Fx.stage("Configurations");
			Fx.until("the main window disabled", () -> gestion.root_parent.isDisabled());
			Fx.run(own::close);
			Fx.until("the main window enabled", () -> !gestion.root_parent.isDisabled());
		} finally {
			prefs.update("WiFiModeGC", "0");
			prefs.update("limiteRapportGC", "0");
			// Reapplying on the JavaFX thread pushes the restored preferences into the shared main
			// window.
			Fx.run(() -> gestion.updateConfiguration(true));
		}
	}
}

/*
 * Drives the running management window through its buttons and menus, and checks the database rows
 * each action leaves. It covers client accounts created, edited, reset and deleted; administrators
 * reached only after the password is asked again; and an administrator changing their own
 * password. All tests share one Gestion, so each test closes the windows it opens. The last test
 * puts the admin password back in a finally block so that later logins still use Room.ADMIN_PASS.
 */
package app.belneria.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.belneria.componant.Componant;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Jobs 11, 12 and 14: client accounts, administrators behind the password, and "Mon compte". */
class AccountsTest {

	/**
	 * Opened once when the class loads and shared by every test, so state left by one test is seen
	 * by the next.
	 */
	static Gestion gestion = Room.open();

	/** Selects the row that shows this text, as a click on it does: the row and the buttons follow at once. */
	private void select(Settings settings, String text) {
		// Resetting indexClient and the selection in a separate run makes the later select a real
		// change. The listener then fires even if that row was already selected, and the assertion
		// proves it set indexClient.
		Fx.run(() -> {
			settings.indexClient = -1;
			settings.tableClients.getSelectionModel().clearSelection();
		});
		Fx.run(() -> {
			TableView<?> table = settings.tableClients;
			for (int i = 0; i < table.getItems().size(); i++) {
				if (Arrays.asList((String[]) table.getItems().get(i)).contains(text)) {
					table.getSelectionModel().select(i);
					// The listener must update indexClient within the same call; otherwise the
					// buttons would act on a stale row.
					assertEquals(i, settings.indexClient);
					return;
				}
			}
			// Reached only when no row contains the text.
			throw new AssertionError(text + " is not listed");
		});
	}

	/** The rows of the table right after the list is read again, in the same turn of the JavaFX thread. */
	private List<String> reloaded(Settings settings, Runnable reload) {
		// Reloading and reading in one call lets no other queued JavaFX work change the table
		// between the two steps.
		return Fx.get(() -> {
			reload.run();
			return settings.tableClients.getItems().stream().map(row -> String.join(" ", (String[]) row)).toList();
		});
	}

	private void set(Stage stage, String label, String text) {
		TextField field = Fx.field(stage.getScene().getRoot(), label, TextField.class);
		Fx.run(() -> field.setText(text));
	}

	@Test
	void clientAccountsAreAddedChangedResetAndDeleted() {
		// ines starts with 1200 under ps, so the reset below has a nonzero value to clear.
		Room.client("ines", "{\"ps\":1200}");
		Fx.fire(Fx.labeled(gestion.root_parent, Button.class, "Gérer"));
		Stage window = Fx.stage("Gestion des comptes clients");
		Settings settings = gestion.setting;

		Fx.fire(Fx.labeled(window.getScene().getRoot(), Button.class, "Nouveau"));
		Stage form = Fx.stage("Nouveau client");
		set(form, "Nom & prénom", "Jules Martin");
		set(form, "Pseudo *", "jules");
		Fx.fire(Fx.labeled(form.getScene().getRoot(), Button.class, "Sauvegarder"));
		assertEquals("Le nouveau compte client a été bien ajouté.", Fx.answer("Fermer"));
		assertEquals("Jules Martin", Room.row("CLIENTS", "pseudoClient", "jules").get("nameClient"));
		// A new pseudo must also appear in the main window's client choice, not only in the table.
		assertTrue(Fx.get(() -> gestion.selectClient.getItems().contains("jules")));

		select(settings, "jules");
		Fx.fire(Fx.labeled(window.getScene().getRoot(), Button.class, "Modifier"));
		Stage edit = Fx.stage("Modification compte client");
		set(edit, "Nom & prénom", "Jules Petit");
		Fx.fire(Fx.labeled(edit.getScene().getRoot(), Button.class, "Sauvegarder"));
		assertEquals("Les modifications ont été bien enregistrées.", Fx.answer("Fermer"));
		assertEquals("Jules Petit", Room.row("CLIENTS", "pseudoClient", "jules").get("nameClient"));

		select(settings, "ines");
		Fx.fire(Fx.labeled(window.getScene().getRoot(), Button.class, "Remise à zéro"));
		Fx.answer("Je Confirme");
		// The reset keeps the key and writes the count as the string "0".
		assertEquals("{\"ps\":\"0\"}", Room.row("CLIENTS", "pseudoClient", "ines").get("timesClient"));
		// After the reset, the list read again still holds the jules row, matched by its text
		// starting with the pseudo.
		assertTrue(reloaded(settings, () -> settings.reload_client_list(settings.tableClients)).stream().anyMatch(row -> row.startsWith("jules ")));

		select(settings, "jules");
		Fx.fire(Fx.labeled(window.getScene().getRoot(), Button.class, "Supprimer"));
		assertEquals("Souhaitez-vous vraiment supprimer le compte \"jules\"?", Fx.answer("Supprimer"));
		assertNull(Room.row("CLIENTS", "pseudoClient", "jules"));
		Fx.run(window::close);
	}

	/** New password, its confirmation and, when editing, the old one, in the order of the form. */
	private void passwords(Stage form, String... values) {
		Fx.run(() -> {
			// Password fields are taken in scene-graph order: new, confirmation, then old on the
			// edit form. Passing fewer values leaves the remaining fields untouched.
			PasswordField[] fields = Fx.nodes(form.getScene().getRoot()).stream().filter(n -> n instanceof PasswordField).toArray(PasswordField[]::new);
			for (int i = 0; i < values.length; i++) fields[i].setText(values[i]);
		});
	}

	/** Opens a menu of the menu bar and types the administrator's password in the window it asks with. */
	static Stage menu(String name, String password) {
		// Menus carry their title as a Label graphic, so the click is sent to that label rather
		// than to the Menu.
		Label title = Fx.get(() -> (Label) gestion.menuBar.getMenus().stream().filter(m -> ((Label) m.getGraphic()).getText().equals(name)).findFirst().get().getGraphic());
		Fx.mouse(title, MouseEvent.MOUSE_CLICKED);
		Stage stage = Fx.stage("Accès administrateur");
		PasswordField field = Fx.find(stage.getScene().getRoot(), PasswordField.class, f -> true);
		Fx.run(() -> field.setText(password));
		Fx.fire(Fx.labeled(stage.getScene().getRoot(), Button.class, "Valider"));
		return stage;
	}

	@Test
	void theAdministrationMenuAsksThePasswordAgainThenManagesAdministrators() {
		Stage stage = menu("Administration", "mauvais-mot");
		Fx.until("the refusal", () -> Fx.nodes(stage.getScene().getRoot()).stream().anyMatch(n -> n instanceof Label l && "Mot de passe incorrect".equals(l.getText())));
		// While the password window is open the main window stays disabled, even after a wrong
		// password.
		assertTrue(Fx.get(() -> gestion.root_parent.isDisabled()));
		PasswordField field = Fx.find(stage.getScene().getRoot(), PasswordField.class, f -> true);
		Fx.run(() -> field.setText(Room.ADMIN_PASS));
		Fx.fire(Fx.labeled(stage.getScene().getRoot(), Button.class, "Valider"));
		// On success the administrators view is placed in the password window itself, so that
		// window's root becomes the settings parent.
		Fx.until("the administrators", () -> gestion.setting != null && "Gestion des comptes administrateurs".equals(gestion.setting.title) && stage.getScene().getRoot() == gestion.setting.parent);
		Settings settings = gestion.setting;

		Fx.fire(Fx.labeled(stage.getScene().getRoot(), Button.class, "Nouveau"));
		Stage form = Fx.stage("Nouveau administrateur");
		ChoiceBox<?> type = Fx.find(form.getScene().getRoot(), ChoiceBox.class, c -> true);
		// Index 2 of the type choice is stored as typeAdmin "2", as the assertion below checks.
		Fx.run(() -> type.getSelectionModel().select(2));
		set(form, "Nom & prénom", "Karim");
		set(form, "Identifiant", "karim");
		passwords(form, "karim-2026", "karim-2026");
		Fx.fire(Fx.labeled(form.getScene().getRoot(), Button.class, "Sauvegarder"));
		assertEquals("Le nouveau compte admin a été bien ajouté.", Fx.answer("Fermer"));
		Map<String, String> karim = Room.row("ADMINS", "pseudoAdmin", "karim");
		assertEquals("2", karim.get("typeAdmin"));
		// Passwords are stored as their MD5 digest.
		assertEquals(Componant.MD5("karim-2026"), karim.get("passAdmin"));

		select(settings, "karim");
		Fx.fire(Fx.labeled(stage.getScene().getRoot(), Button.class, "Modifier"));
		Stage edit = Fx.stage("Modification compte admin");
		// Editing another administrator takes the new password, its confirmation and the old
		// password.
		passwords(edit, "karim-2027", "karim-2027", "karim-2026");
		Fx.fire(Fx.labeled(edit.getScene().getRoot(), Button.class, "Sauvegarder"));
		assertEquals("Les modifications ont été bien enregistrées.", Fx.answer("Fermer"));
		assertEquals(Componant.MD5("karim-2027"), Room.row("ADMINS", "pseudoAdmin", "karim").get("passAdmin"));

		select(settings, "karim");
		Fx.fire(Fx.labeled(stage.getScene().getRoot(), Button.class, "Supprimer"));
		Fx.answer("Supprimer");
		// Deleting an administrator sets statusAdmin to "0" instead of removing the row, and the
		// login list then no longer offers that pseudo.
		Fx.until("karim disabled", () -> "0".equals(Room.row("ADMINS", "pseudoAdmin", "karim").get("statusAdmin")));
		assertFalse(Fx.get(() -> new Login(new Stage()).select.getItems().contains("karim")));
		Fx.run(stage::close);
		// Closing the password window enables the main window again.
		assertFalse(Fx.get(() -> gestion.root_parent.isDisabled()));
	}

	@Test
	void myAccountChangesOnesOwnPasswordOnlyWithTheOldOne() {
		Fx.fire(Fx.labeled(gestion.root_parent, Button.class, "Mon compte"));
		Stage edit = Fx.stage("Modification compte admin");
		// With a wrong old password the form shows exactly one refusal, and the stored digest
		// stays the same.
		passwords(edit, "nouveau-2026", "nouveau-2026", "pas-le-bon-1");
		Fx.fire(Fx.labeled(edit.getScene().getRoot(), Button.class, "Sauvegarder"));
		Fx.until("the refusal", () -> Fx.nodes(edit.getScene().getRoot()).stream().filter(n -> n instanceof Label l && "Mot de passe incorrect".equals(l.getText())).count() == 1);
		assertEquals(Componant.MD5(Room.ADMIN_PASS), Room.row("ADMINS", "pseudoAdmin", Room.ADMIN).get("passAdmin"));
		passwords(edit, "nouveau-2026", "nouveau-2026", Room.ADMIN_PASS);
		Fx.fire(Fx.labeled(edit.getScene().getRoot(), Button.class, "Sauvegarder"));
		assertEquals("Les modifications ont été bien enregistrées.", Fx.answer("Fermer"));
		try {
			assertEquals(Componant.MD5("nouveau-2026"), Room.row("ADMINS", "pseudoAdmin", Room.ADMIN).get("passAdmin"));
			// the password asked again before a menu is the new one
			Stage stage = menu("Administration", "nouveau-2026");
			// The new password opens the menu, which shows the check reads the current ADMINS row
			// rather than a value kept since login.
			Fx.until("the administrators", () -> gestion.setting != null && stage.getScene().getRoot() == gestion.setting.parent);
			Fx.run(stage::close);
		} finally {
			// Restores the shared admin's password even if an assertion fails, so later tests
			// still log in with Room.ADMIN_PASS.
			new DB().query("update", "ADMINS", new HashMap<>(Map.of("passAdmin", Componant.MD5(Room.ADMIN_PASS))), new HashMap<>(Map.of("pseudoAdmin", Room.ADMIN)));
		}
	}
}

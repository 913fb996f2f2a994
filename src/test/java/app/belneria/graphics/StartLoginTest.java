/*
 * Checks the start and login flow through the real Interface and Login windows. It covers the
 * session that Room opens, the refusals of the login form, the narrower menus of a
 * sub-administrator, and the date guard after the clock went back. Tests that change shared state
 * put it back: the report limit and the logged-in administrator in a finally block, and the stored
 * last date at the end. The clock test starts a second Interface, whose login waits on a Swing
 * message box and on a JavaFX date dialog; the helpers find and close these.
 */
package app.belneria.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.belneria.componant.Componant;
import app.belneria.componant.Options;
import app.belneria.componant.PreferencesApp;

import java.awt.EventQueue;
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** Jobs 1 and 2: start, splash, date guard, login. */
class StartLoginTest {

	@Test
	void theStartKeepsTheClockAndOpensTheMainWindowForTheAdministratorWhoLogsIn() {
		Gestion gestion = Room.open();
		assertNotNull(new Options().get("ladup"), "the date guard keeps the last known clock");
		assertFalse(Fx.get(() -> Room.app.login.frame.isShowing()));
		// The main window must show the racine scene with its root enabled and the general
		// administrator logged in.
		assertTrue(Fx.get(() -> gestion.fenetre.isShowing() && gestion.fenetre.getScene() == gestion.racine));
		assertFalse(Fx.get(() -> gestion.root_parent.isDisabled()));
		assertEquals(Room.ADMIN, gestion.getAdmin().get("pseudoAdmin"));
	}

	@Test
	void loginRefusesAMissingIdentifiantAMissingPasswordAndAWrongOne() {
		Room.open();
		// Set only when a login succeeds, through setOnLoginRun.
		AtomicBoolean done = new AtomicBoolean();
		Login login = Fx.get(() -> {
			// A separate Login on a stage of its own, so the session of Room stays as it is.
			Login window = new Login(new Stage());
			window.setOnLoginRun(() -> done.set(true));
			window.frame.show();
			return window;
		});
		// Each refusal writes its message in titleinput[0], in turn for no pseudo, an empty
		// password and a wrong password; none of them runs the callback.
		Room.logIn(login, null, "x");
		assertEquals("Veuillez choisir votre identifiant", Fx.get(() -> login.titleinput[0].getText()));
		Room.logIn(login, Room.ADMIN, "");
		assertEquals("Veuillez entrer votre mot de passe", Fx.get(() -> login.titleinput[0].getText()));
		Room.logIn(login, Room.ADMIN, "mauvais-mot");
		assertEquals("Mot de passe incorrect", Fx.get(() -> login.titleinput[0].getText()));
		assertFalse(done.get());
		// The right password runs the callback and hides the window.
		Room.logIn(login, Room.ADMIN, Room.ADMIN_PASS);
		assertTrue(done.get());
		assertFalse(Fx.get(() -> login.frame.isShowing()));
		// The pseudo list also holds the cashier that Room added.
		assertTrue(Fx.get(() -> login.select.getItems().contains(Room.CASHIER)));
	}

	private boolean visible(Gestion gestion, String button) {
		Button found = Fx.labeled(gestion.root_parent, Button.class, button);
		return Fx.get(found::isVisible);
	}

	@Test
	void aSubAdministratorGetsOnlyTheApplicationMenuAndNoRapportsWhenReportsAreForGeneralAdministrators() {
		Gestion gestion = Room.open();
		// Value 1 limits reports to general administrators; the finally block sets it back to 0.
		new PreferencesApp().update("limiteRapportGC", "1");
		try {
			Room.lockAndLogIn(Room.CASHIER, Room.CASHIER_PASS);
			assertEquals(Room.CASHIER, gestion.getAdmin().get("pseudoAdmin"));
			// A cashier sees a single menu and no Rapports button, but can still lock.
			assertEquals(1, Fx.get(() -> gestion.menuBar.getMenus().size()));
			assertFalse(visible(gestion, "Rapports"));
			assertTrue(visible(gestion, "Verrouiller"));
		} finally {
			new PreferencesApp().update("limiteRapportGC", "0");
			// Logs the general administrator back in, so later tests find the session of
			// Room.open.
			Room.lockAndLogIn(Room.ADMIN, Room.ADMIN_PASS);
		}
		// Back as general administrator, the four menus and Rapports return.
		assertEquals(4, Fx.get(() -> gestion.menuBar.getMenus().size()));
		assertTrue(visible(gestion, "Rapports"));
	}

	/** The refusal is a Swing message box that holds the JavaFX thread until it is closed. */
	private static String closeMessageBox() throws Exception {
		// Polls for up to 30 seconds, every 100 ms.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			for (java.awt.Window window : java.awt.Window.getWindows()) {
				if (window instanceof JDialog dialog && dialog.isShowing()) {
					// The first component of the dialog's content pane is taken as the JOptionPane
					// that holds the message.
					String message = String.valueOf(((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage());
					// Disposes the dialog on the AWT event thread and waits for it, so the waiting
					// login can go on before this returns.
					EventQueue.invokeAndWait(dialog::dispose);
					return message;
				}
			}
			Fx.sleep(100);
		}
		throw new AssertionError("no message box");
	}

	/** As Room.logIn, for a login that waits on a window of its own. */
	private static void logInLater(Login login, String pseudo, String pass) {
		Fx.later(() -> {
			login.select.setValue(pseudo);
			login.password.setText(pass);
			login.login();
			return null;
		});
	}

	@Test
	void afterTheClockWentBackTheStartHasAGeneralAdministratorConfirmDateAndTime() throws Exception {
		Room.open();
		// A last date one day ahead makes the clock look as if it went back.
		Componant.updateComputerLastDate(System.currentTimeMillis() + 86400000L);
		Interface app = Fx.get(() -> {
			Interface other = new Interface();
			other.start(new Stage());
			return other;
		});
		assertTrue(Fx.get(() -> app.load.frame.isShowing() && !app.login.frame.isShowing()), "the splash first");
		// The splash gives way to the login window on its own.
		Fx.until("the login after the splash", () -> app.login.frame.isShowing() && !app.load.frame.isShowing());

		logInLater(app.login, Room.CASHIER, Room.CASHIER_PASS);
		// The cashier is refused, and no administrator is set.
		assertTrue(closeMessageBox().contains("il faut un compte administrateur"));
		assertNull(Fx.get(() -> app.gestion.getAdmin()));

		logInLater(app.login, Room.ADMIN, Room.ADMIN_PASS);
		// The date dialog is told apart by a DialogPane with content, and the date picker in it
		// gets a fixed day.
		Fx.until("the date dialog", () -> Window.getWindows().stream().anyMatch(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane pane && pane.getContent() != null));
		Fx.run(() -> {
			for (Window window : Window.getWindows()) {
				if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane pane && pane.getContent() != null) {
					((DatePicker) Fx.nodes(pane.getContent()).stream().filter(n -> n instanceof DatePicker).findFirst().get()).setValue(LocalDate.of(2026, 12, 1));
				}
			}
		});
		Fx.answer("Confirmer");
		// Confirming asks once more, and the test checks that question.
		assertEquals("Souhaitez-vous vraiment valider cette date et heure?", Fx.answer("Oui"));
		Fx.until("the main window", () -> app.gestion.getAdmin() != null && app.parent.isShowing());
		assertEquals(Room.ADMIN, app.gestion.getAdmin().get("pseudoAdmin"));
		// The stored last date now falls on the day chosen in the dialog.
		assertEquals(LocalDate.of(2026, 12, 1), new java.sql.Timestamp(Componant.getComputerLastDate()).toLocalDateTime().toLocalDate());
		// The last date goes back to now, so later starts see no clock going back.
		Componant.updateComputerLastDate(System.currentTimeMillis());
		Fx.run(app.parent::hide);
	}
}

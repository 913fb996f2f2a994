/*
 * Pressing Verrouiller replaces the Gestion's Login with a new one shown over the disabled main
 * window. Logging in as the admin closes that login and re-enables the main window.
 */
package app.belneria.graphics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;

/** Job 9: Verrouiller puts the login over the disabled main window; logging in enables it again. */
class LockTest {

	@Test
	void lockingDisablesTheMainWindowUntilTheNextLogin() {
		Gestion gestion = Room.open();
		Login first = gestion.login;
		Fx.mouse(Fx.labeled(gestion.root_parent, Button.class, "Verrouiller"), MouseEvent.MOUSE_CLICKED);
		// Compares against the first Login object, so an already visible old login can't satisfy
		// the wait.
		Fx.until("the login window", () -> gestion.login != first && gestion.login.frame.isShowing());
		assertTrue(Fx.get(() -> gestion.root_parent.isDisabled()));
		Room.logIn(gestion.login, Room.ADMIN, Room.ADMIN_PASS);
		Fx.until("the main window enabled", () -> !gestion.root_parent.isDisabled());
		assertFalse(Fx.get(() -> gestion.login.frame.isShowing()));
	}
}

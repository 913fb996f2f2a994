/*
 * Starts LaunchApp on a new stage on the JavaFX thread. It checks that the stage shows, that
 * #space-root is visible, that #leftBar is 100 wide and that #login-root is hidden. The stage is
 * hidden in finally, even after a failed check, so no later test finds it on screen.
 */
package app.belneria.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.belneria.graphicstela.LaunchApp;

import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Job 17: LaunchApp opens the admin space with its 100 px left bar, the login layer hidden. */
class LaunchAppTest {

	@Test
	void launchAppOpensTheAdminSpace() {
		Fx.start();
		// Stages must be created on the JavaFX thread, so the window is made and started inside
		// Fx.get.
		Stage stage = Fx.get(() -> {
			Stage window = new Stage();
			new LaunchApp().start(window);
			return window;
		});
		try {
			assertTrue(Fx.get(stage::isShowing));
			Node space = Fx.get(() -> stage.getScene().getRoot().lookup("#space-root"));
			Region bar = Fx.get(() -> (Region) stage.getScene().getRoot().lookup("#leftBar"));
			assertTrue(Fx.get(space::isVisible));
			assertEquals(100, Fx.get(bar::getWidth));
			assertFalse(Fx.get(() -> stage.getScene().getRoot().lookup("#login-root").isVisible()));
		} finally {
			Fx.run(stage::hide);
		}
	}
}

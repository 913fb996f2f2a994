package app.belneria.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.layout.Region;

import org.junit.jupiter.api.Test;

/** Job 3: clock, licence panel, supplier marquee and the console tabs that filter the posts. */
class MainWindowTest {

	@Test
	void theMainWindowShowsClockLicenceSupplierAndFiltersPostsByConsoleTab() {
		Gestion gestion = Room.open();
		// a group whose post list cannot be read has no posts, and the groups after it keep theirs
		Room.group("RETRO", "retro", 0, "[10", "{}");
		Room.group("XBOX", "xbox", 0, "[10,11]", "{}");
		// a label stored in lower case shows upper-cased on its tab
		Room.group("Pc", "pc", 0, "[12]", "{}");
		Fx.until("the clock", () -> gestion.topTimeLabel.getText().matches("\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}"));
		assertEquals("License expirée", Fx.get(() -> gestion.textLicence.getText()));
		assertEquals("root_licence_off", Fx.get(() -> gestion.root_licence.getId()));
		Fx.until("the supplier marquee blinking", () -> gestion.contact.getOpacity() == 0);

		Button xbox = Fx.labeled(gestion.root_menu, Button.class, "XBOX");
		Fx.labeled(gestion.root_menu, Button.class, "TOUT");
		Fx.fire(xbox);
		Fx.until("the XBOX posts only", () -> !gestion.allPostes.get(12).getPost().isVisible());
		assertTrue(Fx.get(() -> gestion.allPostes.get(10).getPost().isVisible() && gestion.allPostes.get(11).getPost().isVisible()));
		assertEquals("XBOX", Fx.get(() -> gestion.selectGroup.getValue()));

		// the hidden tiles leave no gap: the only PC post takes the first place of the grid
		Fx.fire(Fx.labeled(gestion.root_menu, Button.class, "PC"));
		Fx.until("post 12 in the first place", () -> {
			Region tile = gestion.allPostes.get(12).getPost(), grid = (Region) tile.getParent();
			return !gestion.allPostes.get(10).getPost().isVisible() && tile.getLayoutX() == grid.getInsets().getLeft() && tile.getLayoutY() == grid.getInsets().getTop();
		});
		assertEquals("Pc", Fx.get(() -> gestion.selectGroup.getValue()));

		Fx.fire(Fx.labeled(gestion.root_menu, Button.class, "TOUT"));
		Fx.until("every post", () -> gestion.allPostes.get(10).getPost().isVisible() && gestion.allPostes.get(12).getPost().isVisible());
	}
}

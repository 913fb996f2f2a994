package app.belneria.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;

/** Job 3: clock, licence panel, supplier marquee and the console tabs that filter the posts. */
class MainWindowTest {

	@Test
	void theMainWindowShowsClockLicenceSupplierAndFiltersPostsByConsoleTab() {
		Gestion gestion = Room.open();
		Room.group("XBOX", "xbox", 0, "[10,11]", "{}");
		Room.group("PC", "pc", 0, "[12]", "{}");
		Fx.until("the clock", () -> gestion.topTimeLabel.getText().matches("\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}"));
		assertEquals("License expirée", Fx.get(() -> gestion.textLicence.getText()));
		assertEquals("root_licence_off", Fx.get(() -> gestion.root_licence.getId()));
		assertTrue(Fx.get(() -> gestion.contact.isVisible()));

		Button xbox = Fx.labeled(gestion.root_menu, Button.class, "XBOX");
		Fx.labeled(gestion.root_menu, Button.class, "TOUT");
		Fx.fire(xbox);
		Fx.until("the XBOX posts only", () -> !gestion.allPostes.get(12).getPost().isVisible());
		assertTrue(Fx.get(() -> gestion.allPostes.get(10).getPost().isVisible() && gestion.allPostes.get(11).getPost().isVisible()));
		assertEquals("XBOX", Fx.get(() -> gestion.selectGroup.getValue()));

		Fx.fire(Fx.labeled(gestion.root_menu, Button.class, "TOUT"));
		Fx.until("every post", () -> gestion.allPostes.get(12).getPost().isVisible());
		assertFalse(Fx.get(() -> gestion.allPostes.get(10).isOn()));
	}
}

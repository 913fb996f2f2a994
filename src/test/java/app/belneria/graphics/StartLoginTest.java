package app.belneria.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.belneria.componant.Componant;
import app.belneria.componant.Options;

import java.io.File;
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** Jobs 1 and 2: start, splash, database, login. */
class StartLoginTest {

	@Test
	void startCreatesTheDatabaseShowsTheSplashThenTheLoginAndOpensTheMainWindow() {
		Gestion gestion = Room.open();
		assertTrue(new File("../Win/exe/win.db").exists());
		assertNotNull(new Options().get("ladup"), "the date guard keeps the last known clock");
		assertFalse(Fx.get(() -> Room.app.load.frame.isShowing()), "the splash closes after 2 s");
		assertFalse(Fx.get(() -> Room.app.login.frame.isShowing()));
		assertTrue(Fx.get(() -> gestion.fenetre.isShowing() && gestion.fenetre.getScene() == gestion.racine));
		assertFalse(Fx.get(() -> gestion.root_parent.isDisabled()));
		assertEquals(Room.ADMIN, gestion.getAdmin().get("pseudoAdmin"));
	}

	private Login login(AtomicBoolean done) {
		Room.open();
		return Fx.get(() -> {
			Login login = new Login(new Stage());
			login.setOnLoginRun(() -> done.set(true));
			login.frame.show();
			return login;
		});
	}

	@Test
	void loginRefusesAMissingIdentifiantAMissingPasswordAndAWrongOne() {
		AtomicBoolean done = new AtomicBoolean();
		Login login = login(done);
		Room.logIn(login, null, "x");
		assertEquals("Veuillez choisir votre identifiant", Fx.get(() -> login.titleinput[0].getText()));
		Room.logIn(login, Room.ADMIN, "");
		assertEquals("Veuillez entrer votre mot de passe", Fx.get(() -> login.titleinput[0].getText()));
		Room.logIn(login, Room.ADMIN, "mauvais-mot");
		assertEquals("Mot de passe incorrect", Fx.get(() -> login.titleinput[0].getText()));
		assertFalse(done.get());
		Room.logIn(login, Room.ADMIN, Room.ADMIN_PASS);
		assertTrue(done.get());
		assertFalse(Fx.get(() -> login.frame.isShowing()));
		assertTrue(Fx.get(() -> login.select.getItems().contains(Room.CASHIER)));
	}

	@Test
	void aGeneralAdministratorGetsTheConfigurationAndAdministrationMenus() {
		Gestion gestion = Room.open();
		try {
			Fx.run(() -> gestion.setAdmin(Room.row("ADMINS", "pseudoAdmin", Room.CASHIER)));
			assertEquals(1, Fx.get(() -> gestion.menuBar.getMenus().size()));
		} finally {
			Fx.run(() -> gestion.setAdmin(Room.row("ADMINS", "pseudoAdmin", Room.ADMIN)));
		}
		assertEquals(4, Fx.get(() -> gestion.menuBar.getMenus().size()));
	}

	@Test
	void afterTheClockWentBackAGeneralAdministratorConfirmsDateAndTimeFirst() {
		AtomicBoolean done = new AtomicBoolean();
		Login login = login(done);
		Fx.run(() -> {
			login.topLevelOnly = true;
			login.select.setValue(Room.ADMIN);
			login.password.setText(Room.ADMIN_PASS);
		});
		Fx.later(() -> {
			login.login();
			return null;
		});
		Fx.until("the date dialog", () -> Window.getWindows().stream().anyMatch(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane pane && pane.getContent() != null));
		Fx.run(() -> {
			for (Window window : Window.getWindows()) {
				if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane pane && pane.getContent() != null) {
					((DatePicker) Fx.nodes(pane.getContent()).stream().filter(n -> n instanceof DatePicker).findFirst().get()).setValue(LocalDate.of(2026, 12, 1));
				}
			}
		});
		Fx.answer("Confirmer");
		assertEquals("Souhaitez-vous vraiment valider cette date et heure?", Fx.answer("Oui"));
		Fx.until("the login", done::get);
		long saved = Componant.getComputerLastDate();
		assertEquals(LocalDate.of(2026, 12, 1), new java.sql.Timestamp(saved).toLocalDateTime().toLocalDate());
		Componant.updateComputerLastDate(System.currentTimeMillis());
	}
}

package app.belneria.graphics;

import app.belneria.componant.Componant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/** The program started as a user starts it, with a general administrator logged in. */
final class Room {

	static final String ADMIN = "gerant", ADMIN_PASS = "motdepasse1";
	static final String CASHIER = "caissier", CASHIER_PASS = "caissier123";

	static Interface app;
	static Gestion gestion;

	static synchronized Gestion open() {
		if (gestion == null) {
			Fx.start();
			addAdmin("1", ADMIN, ADMIN_PASS);
			addAdmin("2", CASHIER, CASHIER_PASS);
			Fx.run(() -> {
				app = new Interface();
				try {
					app.start(new Stage());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			Fx.until("the login window", () -> app.gestion != null && app.login.frame.isShowing());
			logIn(app.login, ADMIN, ADMIN_PASS);
			gestion = app.gestion;
			// lets the switch-off that follows the start (after 500 ms) finish first
			Fx.sleep(1500);
		}
		return gestion;
	}

	/** As the README does for the first administrator: through DB, the password as Componant.MD5. */
	static void addAdmin(String type, String pseudo, String pass) {
		new DB().query("insert", "ADMINS", new HashMap<>(Map.of("typeAdmin", type, "nameAdmin", pseudo, "pseudoAdmin", pseudo,
				"passAdmin", Componant.MD5(pass), "timeAdd", "01/01/2026 00:00:00")));
	}

	static void logIn(Login login, String pseudo, String pass) {
		Fx.run(() -> {
			login.select.setValue(pseudo);
			login.password.setText(pass);
			login.login();
		});
	}

	/** "Verrouiller", then the login window that it shows, as a user does. */
	static void lockAndLogIn(String pseudo, String pass) {
		Login first = gestion.login;
		Fx.mouse(Fx.labeled(gestion.root_parent, Button.class, "Verrouiller"), MouseEvent.MOUSE_CLICKED);
		Fx.until("the login window", () -> gestion.login != first && gestion.login.frame.isShowing());
		logIn(gestion.login, pseudo, pass);
		Fx.until("the main window enabled", () -> !gestion.root_parent.isDisabled());
	}

	/** A console group with its posts and tariffs, shown on the main window as Configurations does on closing. */
	static void group(String label, String id, int penalty, String posts, String tariffs) {
		open();
		DB db = new DB();
		db.query("insert", "GROUPEPOSTES", new HashMap<>(Map.of("labelGroupe", label, "idGroupe", id, "punition", penalty + "",
				"listPostesGroupe", posts, "listTimeGroupe", tariffs, "iconGroup", "")));
		Fx.run(() -> {
			gestion.updateDisplayGroup(true);
			gestion.updateConfiguration(false);
		});
	}

	static void client(String pseudo, String times) {
		new DB().query("insert", "CLIENTS", new HashMap<>(Map.of("nameClient", pseudo, "pseudoClient", pseudo, "timesClient", times, "passClient", "")));
		Fx.run(() -> gestion.updateList());
	}

	static List<Map<String, String>> history(String client) {
		return new DB().select("HISTORYS", new HashMap<>(Map.of("HClient", client)), "ORDER BY id ASC");
	}

	static Map<String, String> row(String table, String column, String value) {
		List<Map<String, String>> rows = new DB().select(table, new HashMap<>(Map.of(column, value)));
		return rows.isEmpty() ? null : rows.get(0);
	}
}

package app.belneria.graphics;

import app.belneria.componant.Componant;
import app.belneria.componant.CustomRunnable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Redemande le mot de passe de l'administrateur connecté avant d'ouvrir un menu réservé; il est
 * comparé à celui de sa ligne actuelle dans ADMINS. Quand il est bon, la fenêtre est passée au
 * runnable qui y place son contenu.
 */
public class AccesDenyAdminPassword {

	Stage frame, parent;
	Map<String, String> admin;
	CustomRunnable run;
	PasswordField password = new PasswordField();
	Label message = new Label();

	AccesDenyAdminPassword(Stage parent, Map<String, String> admin, CustomRunnable run) {
		this.parent = parent;
		this.admin = admin;
		this.run = run;
		this.open();
	}

	private void open() {
		VBox root = new VBox();
		Label title = new Label("Veuillez entrer votre mot de passe");
		Button valid = new Button("Valider");

		title.setStyle("-fx-font-size: 14;-fx-font-weight : bold;");
		this.message.setStyle("-fx-text-fill : #fb0000;");
		this.password.setMinHeight(35);
		valid.setMinWidth(250);
		valid.setOnAction(e -> this.validate());
		this.password.setOnKeyPressed(e -> {
			if (e.getCode() == KeyCode.ENTER) this.validate();
		});

		root.getChildren().addAll(title, this.password, this.message, valid);
		root.setSpacing(10);
		root.setPadding(new Insets(20));

		this.frame = new CustomStage("Accès administrateur");
		this.frame.setScene(new Scene(root, 340, 180));
		this.frame.setResizable(false);
		this.frame.initOwner(this.parent);
		this.parent.getScene().getRoot().setDisable(true);
		this.frame.setOnHidden(e -> this.parent.getScene().getRoot().setDisable(false));
		this.frame.show();
	}

	/** Le mot de passe de la ligne actuelle de l'administrateur dans ADMINS, ou null. */
	private String currentPassword() {
		if (this.admin == null) return null;
		List<Map<String, String>> rows = new DB().select("ADMINS", new HashMap<String, String>() {{put("id", admin.getOrDefault("id", ""));}});
		return rows.isEmpty() ? null : rows.get(0).get("passAdmin");
	}

	public void validate() {
		String pass = this.password.getText();
		if (pass == null || pass.isEmpty()) {
			this.message.setText("Veuillez entrer votre mot de passe");
		} else if (!Componant.MD5(pass).equals(this.currentPassword())) {
			this.message.setText("Mot de passe incorrect");
		} else {
			this.run.setFrame(this.frame);
			this.run.run();
		}
	}
}

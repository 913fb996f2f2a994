/*
 * Shows the machine fingerprint BelneRia.IP_MAC read-only beside a key field. On Valider, the
 * trimmed key is checked against that fingerprint, and when it is accepted the same stage is
 * handed to a new Interface.
 */
package app.belneria.graphics;

import app.belneria.Strings.Strings;
import app.belneria.componant.Componant;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Fenêtre d'activation: l'empreinte de la machine et la clé d'activation. Le logiciel ne continue
 * que si Componant.checkSerialValid accepte la clé.
 */
public class ActivatedView extends Application {

	Label message = new Label();
	TextField key = new TextField();

	@Override
	public void start(Stage stage) throws Exception {
		VBox root = new VBox();
		TextField fingerprint = new TextField(BelneRia.IP_MAC);
		Button valid = new Button("Valider");

		fingerprint.setEditable(false);
		this.key.setPromptText("Clé d'activation");
		this.message.setStyle("-fx-text-fill : #fb0000;");
		valid.setOnAction(e -> this.activate(stage));

		root.getChildren().addAll(new Label("Identifiant de la machine"), fingerprint, new Label("Clé d'activation"), this.key, this.message, valid);
		root.setSpacing(8);
		root.setPadding(new Insets(20));

		stage.setTitle(Strings.appName + " - Activation");
		stage.setScene(new Scene(root, 400, 260));
		stage.show();
	}

	public void activate(Stage stage) {
		String value = this.key.getText();
		// A null fingerprint or null field text fails without calling the check, so the error
		// label is shown.
		if (BelneRia.IP_MAC != null && value != null && Componant.checkSerialValid(BelneRia.IP_MAC, value.trim())) {
			try {
				// The stage is hidden and passed on, so Interface.start builds its scene on it. An
				// exception there is only printed, which leaves the stage hidden.
				stage.hide();
				new Interface().start(stage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			this.message.setText("Clé d'activation invalide");
		}
	}
}

package app.belneria.graphics;

import app.belneria.componant.Componant;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Petite fenêtre sans bordure qui affiche un message au-dessus d'une fenêtre. Une durée de -1 la
 * garde jusqu'à dismiss(); une durée positive (millisecondes) la ferme toute seule.
 */
public class ProcessDialog {

	Stage frame = null;
	int duration = -1;

	public ProcessDialog makeText(Stage owner, String text, int duration) {
		this.dismiss();
		Label message = new Label(text);
		message.setPadding(new Insets(15));
		message.setStyle("-fx-font-size: 14;-fx-font-weight : bold;");
		this.duration = duration;
		this.frame = new Stage();
		this.frame.setScene(new Scene(new HBox(message)));
		this.frame.initStyle(StageStyle.UNDECORATED);
		if (owner != null) this.frame.initOwner(owner);
		return this;
	}

	public void show() {
		if (this.frame == null) return;
		Stage shown = this.frame;
		shown.show();
		shown.centerOnScreen();
		if (this.duration > 0) {
			Componant.setTimeout(() -> Platform.runLater(shown::close), this.duration);
		}
	}

	public void dismiss() {
		if (this.frame != null && this.frame.isShowing()) this.frame.close();
	}
}

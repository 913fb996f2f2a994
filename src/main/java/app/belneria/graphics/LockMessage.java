/*
 * Shows one bold message in a small undecorated window that stays on top of others; the message
 * can be read or replaced through getText and setText.
 */
package app.belneria.graphics;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class LockMessage extends Stage {

    HBox content = new HBox();
	Label text = new Label();
	String message = "";

	LockMessage(String message){
		this.text.setText(message);
		this.text.setPadding(new Insets(15)); 
		this.text.setStyle("-fx-font-size: 15;-fx-font-weight : bold;"); 

		this.content.getChildren().add(this.text);
		// Only the width is fixed, so the height follows the label's content.
		this.setScene(new Scene(this.content)); 
		this.centerOnScreen();
		this.setResizable(false);
		this.setAlwaysOnTop(true);
		this.setTitle("Avertissement");
		this.setWidth(300);
		// Without decorations the window has no title bar, so the "Avertissement" title is not
		// displayed.
		this.initStyle(StageStyle.UNDECORATED);

	} 

	/** Set message */
	public void setText(String text){
		this.text.setText(text);
	} 

	/** GET message */
	public String getText(){
		return this.text.getText();
	}
}

/*
 * Stage that sets the given title and adds the application icon from /resources/media.
 */
package app.belneria.graphics;

import app.belneria.Strings.Strings;

import javafx.scene.image.Image;
import javafx.stage.Stage;

public class CustomStage extends Stage{
	CustomStage(String title){
		this.setTitle(title);
		this.getIcons().add(new Image( this.getClass().getResourceAsStream("/resources/media/"+Strings.appIcon) ));
	}
}

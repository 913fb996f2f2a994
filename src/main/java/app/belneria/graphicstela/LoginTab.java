/*
 * Vertical pane sized at least to the given width and height, with no children.
 */
package app.belneria.graphicstela;

import javafx.scene.layout.VBox;

public class LoginTab extends VBox {

	LoginTab( LaunchApp LaunchApp, double Width, double Height) {
		
		this.setMinWidth(Width);
		this.setMinHeight(Height);
		
	}

}

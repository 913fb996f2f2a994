/*
 * Horizontal pane sized at least to the given width and height. It holds a fixed-width left bar
 * with the CSS id "leftBar"; the right-side setup adds nothing.
 */
package app.belneria.graphicstela;

import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class EspaceAdmin extends HBox {
	
	VBox	left_bar = null;
	int	left_bar_width = 100;

	EspaceAdmin( LaunchApp LaunchApp, double Width, double Height) {
		this.setMinWidth(Width);
		this.setMinHeight(Height);
		
		initLeftFront();
		initRightFront();
		
	}
	private void initLeftFront() {
		left_bar = new VBox();
		
		left_bar.setId("leftBar");
		// Equal min and max pin the bar at 100 pixels.
		left_bar.setMinWidth(left_bar_width);
		left_bar.setMaxWidth(left_bar_width);
		this.getChildren().add(left_bar);
	}
	private void initRightFront() {
	}
}

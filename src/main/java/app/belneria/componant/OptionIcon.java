/*
 * Renders one row of a group's icon choice list. The text is item[0], and a 20-pixel image is
 * added when item[1] is non-empty and Componant.getThisPath returns a stream for it.
 */
package app.belneria.componant;

import java.io.InputStream;

import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Ligne du choix d'icône d'un groupe: le nom (item[0]) et l'image du chemin item[1].
 */
public class OptionIcon extends ListCell<String[]> {

	@Override
	protected void updateItem(String[] item, boolean empty) {
		super.updateItem(item, empty);
		// Cells are reused, so the previous row's graphic is dropped first. A row whose path is
		// missing, empty or unopened shows text only.
		setGraphic(null);
		if (empty || item == null) {
			setText(null);
			return;
		}
		setText(item[0]);
		if (item.length > 1 && !item[1].isEmpty()) {
			InputStream icon = Componant.getThisPath(item[1]);
			if (icon != null) {
				ImageView view = new ImageView(new Image(icon));
				view.setFitWidth(20);
				view.setFitHeight(20);
				setGraphic(view);
			}
		}
	}
}

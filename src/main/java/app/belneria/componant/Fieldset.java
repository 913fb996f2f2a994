/*
 * A VBox whose single child is a TitledPane showing the given title above an empty StackPane used
 * as its content.
 */
package app.belneria.componant;

import javafx.scene.control.TitledPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class Fieldset extends VBox {

    private StackPane title_pane = new StackPane();
    private StackPane content = new StackPane();

    public Fieldset(String title) {
        setContent(title);
    }

    private void setContent(String title) {
        getChildren().add(new TitledPane(title, content));
    }

}

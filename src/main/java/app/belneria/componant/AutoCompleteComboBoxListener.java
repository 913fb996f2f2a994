package app.belneria.componant;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyEvent;

/**
 * Rend la liste éditable et ne garde, pendant la saisie, que les éléments qui contiennent le texte
 * tapé. Dès qu'un élément est choisi, la liste complète revient.
 */
public class AutoCompleteComboBoxListener<T> implements EventHandler<KeyEvent> {

	private ComboBox<T> comboBox;
	private ObservableList<T> data;

	public AutoCompleteComboBoxListener(ComboBox<T> comboBox) {
		this.comboBox = comboBox;
		this.comboBox.setEditable(true);
		this.comboBox.setOnKeyReleased(this);
		updateList();
		this.comboBox.valueProperty().addListener((observable, oldValue, value) -> {
			if (this.isChosen(value)) Platform.runLater(this::restoreList);
		});
	}

	private boolean isChosen(T value) {
		return value != null && this.data.contains(value);
	}

	private void restoreList() {
		if (!this.comboBox.getItems().equals(this.data)) this.comboBox.getItems().setAll(this.data);
	}

	/** La liste complète devient celle que la liste déroulante contient maintenant. */
	public void updateList() {
		this.data = FXCollections.observableArrayList(this.comboBox.getItems());
	}

	@Override
	public void handle(KeyEvent event) {
		if (event.getCode().isNavigationKey() || event.getCode().isFunctionKey()) return;
		String text = this.comboBox.getEditor().getText();
		// Le texte tapé est celui d'un élément choisi: la liste complète revient au lieu d'être filtrée.
		T value = this.comboBox.getValue();
		if (this.isChosen(value) && String.valueOf(value).equals(text)) {
			this.restoreList();
			return;
		}
		String search = (text == null) ? "" : text.toLowerCase();
		ObservableList<T> list = FXCollections.observableArrayList();
		for (T item : this.data) {
			if (String.valueOf(item).toLowerCase().contains(search)) list.add(item);
		}
		this.comboBox.getItems().setAll(list);
		this.comboBox.getEditor().setText(text);
		this.comboBox.getEditor().positionCaret(search.length());
		if (!list.isEmpty() && this.comboBox.isFocused()) this.comboBox.show();
	}
}

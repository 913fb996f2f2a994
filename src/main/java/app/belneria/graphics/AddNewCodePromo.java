/*
 * Builds a form from the CLIENTS and GROUPEPOSTES tables. On Enregistrer it validates the
 * reduction, draws a code that no BONS row uses yet and inserts one voucher row. The choice boxes
 * are read only in save, after open has filled them. The alert and the closing of the window
 * follow a successful insert; otherwise the error stays in the red label.
 */
package app.belneria.graphics;

import app.belneria.componant.Componant;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Formulaire d'un nouveau code promo, enregistré dans la table BONS.
 */
public class AddNewCodePromo {

	Stage frame, parent;
	Settings context;
	DB dataBase = new DB();
	ChoiceBox<String> client = new ChoiceBox<String>();
	ChoiceBox<String> console = new ChoiceBox<String>();
	ChoiceBox<String> type = new ChoiceBox<String>();
	TextField reduction = new TextField();
	DatePicker expire = new DatePicker(LocalDate.now().plusMonths(1));
	Label message = new Label();
	/**
	 * Maps each group label shown in the console box to its idGroupe so that save stores the id.
	 * Two groups with the same label keep only the last id.
	 */
	Map<String, String> consoles = new HashMap<String, String>();

	AddNewCodePromo(Stage frame, Settings context) {
		this.parent = frame;
		this.context = context;
		this.open();
	}

	private void open() {
		VBox root = new VBox();
		Button save = new Button("Enregistrer");

		// Index 0 is the all-clients entry, and save stores an empty b_client for it rather than
		// its text.
		this.client.getItems().add("Tous les clients");
		for (Map<String, String> current : this.dataBase.select("CLIENTS", null, "ORDER BY pseudoClient ASC")) {
			this.client.getItems().add(current.getOrDefault("pseudoClient", ""));
		}
		for (Map<String, String> current : this.dataBase.select("GROUPEPOSTES")) {
			this.consoles.put(current.get("labelGroupe"), current.get("idGroupe"));
			this.console.getItems().add(current.get("labelGroupe"));
		}
		this.type.getItems().addAll("Pourcentage (%)", "Montant");
		this.client.getSelectionModel().select(0);
		this.console.getSelectionModel().select(0);
		this.type.getSelectionModel().select(0);
		this.message.setStyle("-fx-text-fill : #fb0000;");
		save.setOnAction(e -> this.save());

		root.getChildren().addAll(new Label("Client"), this.client, new Label("Console"), this.console,
				new Label("Réduction"), this.reduction, this.type, new Label("Date d'expiration"), this.expire, this.message, save);
		root.setSpacing(5);
		root.setPadding(new Insets(15));

		this.frame = new CustomStage("Nouveau code promo");
		this.frame.setScene(new Scene(root, 320, 420));
		if (this.parent != null) this.frame.initOwner(this.parent);
		this.frame.show();
	}

	public void save() {
		String reduc = this.reduction.getText();
		// Only digits pass, so an empty field, a sign or a decimal point is refused before any
		// code is drawn.
		if (reduc == null || !reduc.matches("[0-9]+")) {
			this.message.setText("Veuillez saisir une réduction en chiffres");
			return;
		}
		String code = this.newCode();
		String clientName = this.client.getSelectionModel().getSelectedIndex() > 0 ? this.client.getValue() : "";
		String admin = (this.context != null && this.context.AdminConnect != null) ? this.context.AdminConnect.getOrDefault("id", "0") : "0";
		LocalDate date = (this.expire.getValue() != null) ? this.expire.getValue() : LocalDate.now();
		// Expiry is the last second of the chosen day in the system time zone. For day D, the
		// start of D+1 minus 1 second gives D at 23:59:59. With no date picked, today is used.
		long expireTime = date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond() - 1;
		Map<String, String> params = new HashMap<String, String>() {{
			// b_type 1 is a percentage and 2 a fixed amount, following the order of the type
			// choice box.
			put("b_type", type.getSelectionModel().getSelectedIndex() == 0 ? "1" : "2");
			put("b_client", clientName);
			put("b_admin", admin);
			// With no group in the table, the console box has no value and b_console is stored
			// empty.
			put("b_console", consoles.getOrDefault(console.getValue(), ""));
			put("b_code", code);
			put("b_reduc", reduc);
			put("b_use", "0");
			put("b_expire", expireTime + "");
			put("b_created", System.currentTimeMillis() / 1000 + "");
		}};
		if (this.dataBase.query("insert", "BONS", params)) {
			Componant.alert("Le code promo " + code + " a été bien ajouté.", "Fermer");
			this.frame.close();
		} else {
			this.message.setText("Nous avons rencontré un problème lors de l'ajout.");
		}
	}

	/** Un code de 8 caractères qu'aucun bon n'utilise encore. */
	private String newCode() {
		// The alphabet has 32 characters and leaves out I, O, 0 and 1.
		String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code;
		List<Map<String, String>> exists;
		do {
			code = "";
			// A fresh 8-character code is drawn until the LIMIT 1 lookup finds no BONS row with
			// it; each try costs one query.
			for (int i = 0; i < 8; i++) code += letters.charAt(Componant.rand(0, letters.length() - 1));
			String current = code;
			exists = this.dataBase.select("BONS", new HashMap<String, String>() {{
				put("b_code", current);
			}}, "LIMIT 1");
		} while (exists.size() > 0);
		return code;
	}
}

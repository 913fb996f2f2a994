/*
 * Builds a modal JavaFX form for adding or editing a client or admin account, chosen by typeForm
 * ("client" or "admin") and action ("add" or "edit"), and saves it to the CLIENTS or ADMINS table
 * through DB. Each constructor stores its arguments with setParams and then calls open. open
 * builds the fields, fills them from the old map when editing, attaches a submit handler for the
 * form type and shows the window. Whether old holds an "id" entry decides between INSERT and
 * UPDATE. When the window hides, the Settings list for the form type is refreshed and the parent
 * scene is re-enabled.
 */
package app.belneria.graphics;

import app.belneria.componant.Componant;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.json.simple.JSONObject;

public class AddNewUser {
	//window to add or edit a client or admin account
	String typeForm = null;
	/**
	 * Compared against "add" and "edit": any other value gives the edit title but skips the
	 * edit-only prefill.
	 */
	String action = null;
	/**
	 * Label text of the chosen admin type, written by the ChoiceBox listener or the edit prefill
	 * and read on submit; null until a choice exists.
	 */
	String user_type = null;
	int Id = 0;
	/**
	 * Created in open only when the form type is accepted; submit handlers close it after a
	 * successful save, which fires the onHidden refresh.
	 */
	Stage frame;
	Settings settings;
	/**
	 * Lets the anonymous handlers reach this instance's fields and alert method.
	 */
	AddNewUser context;
	ScrollPane scroll;
	/**
	 * Current values of the record being edited, keyed by column name and including "id"; an empty
	 * map means the form creates a new record.
	 */
	Map<String, String> old = null;
	/**
	 * Every constructor opens the window right away, so it returns only after the window closes.
	 */
	AddNewUser(Stage parent_frame, String type, String action, Settings settings, int Id){
		setParams(type, action, Id, settings, new HashMap<String,String>());
		open(parent_frame);
	}
	/**
	 * With an empty old map the submit handlers always insert a new record.
	 */
	AddNewUser(Stage parent_frame, String type, String action, Settings settings){
		setParams(type, action, 0, settings, new HashMap<String,String>());
		open(parent_frame);
	}
	/**
	 * The editing entry point: old supplies the prefilled values and the id used in the UPDATE
	 * where clause.
	 */
	AddNewUser(Stage parent_frame, String type, String action, Settings settings, Map<String,String> old){
		setParams(type, action, 0, settings, old);
		open(parent_frame);
	}
	private void setParams(String type, String action, int Id, Settings settings, Map<String,String> old){
		this.typeForm = type;
		this.action = action;
		this.Id = Id;
		this.settings = settings;
		this.old = old;
		// A fresh ScrollPane per instance becomes the scene content that wraps the form root.
		this.scroll = new ScrollPane();
	}
	/**
	 * Nothing is built unless typeForm and action are both set, and the window is shown only when
	 * typeForm is one of the four names in the accepted list.
	 */
	private void open(Stage parent_frame){
		this.context = this;
		if(this.typeForm != null && this.action != null){
			VBox root = new VBox();
			Label form_title= new Label(),
					title_userType= new Label("Type admin"),
					title_userName= new Label("Nom & prénom"),
					title_userIdentifiant= new Label("Identifiant"),
					title_userPseudo = new Label("Pseudo *"),
					title_userPassword = new Label("Mot de passe "),
					title_oldPassword = new Label("Ancien mot de passe *"),
					title_newPassword = new Label("Nouveau mot de passe *"),
					title_confirmPassword = new Label("Retaper le mot de passe *");
			// Inline error labels, filled only by the admin form: indexes 0 to 3 follow name,
			// identifier, new password and confirmation, 4 is the admin type and 5 the old
			// password.
			Label[] errors = new Label[6];
			Button submit = new Button("Sauvegarder");
			String title = "";
			TextField userName = new TextField(),
					userPseudo = new TextField(),
					userPassword = new TextField();
			PasswordField oldPassword = new PasswordField(),
							newPassword = new PasswordField(),
							confirmPassword = new PasswordField();
			ChoiceBox<String> selectTypeAccount = new ChoiceBox<String>();
			int WW = 350;
			// Item positions matter: the stored typeAdmin number is used directly as an index, so
			// 1 selects "Admin général" and 2 "Sous-admin", while 0, "--", counts as no choice.
			selectTypeAccount.getItems().addAll("--", "Admin général","Sous-admin");
			selectTypeAccount.setMinWidth(WW);selectTypeAccount.setMinHeight(40);selectTypeAccount.getStyleClass().add("input");
			userName.setMinWidth(WW);userName.setMinHeight(40);userName.getStyleClass().add("input");
			userPseudo.setMinWidth(WW);userPseudo.setMinHeight(40);userPseudo.getStyleClass().add("input");
			userPassword.setMinWidth(WW);userPassword.setMinHeight(40);userPassword.getStyleClass().add("input");
			oldPassword.setMinWidth(WW);oldPassword.setMinHeight(40);oldPassword.getStyleClass().add("input");
			newPassword.setMinWidth(WW);newPassword.setMinHeight(40);newPassword.getStyleClass().add("input");
			confirmPassword.setMinWidth(WW);confirmPassword.setMinHeight(40);confirmPassword.getStyleClass().add("input");
			/*start control type form*/
			List<String> list = Arrays.asList("client","admin", "profil", "editPassword");
			boolean contin = list.contains(this.typeForm);/* control list of type */
			/*end control type form*/
			form_title.getStyleClass().add("form_title");
			form_title.setMinWidth(WW);
			submit.getStyleClass().add("btn_submit");
			submit.setMinWidth(WW);
			// The stylesheet is looked up on the classpath; if it is missing, getResource returns
			// null and this line throws.
			root.getStylesheets().add(getClass().getResource("/resources/css/settings_min.css").toExternalForm());
			root.getStyleClass().add("racine");
			root.setPadding(new Insets(10));
			root.getChildren().add(form_title);
			// Local copy of the map that the anonymous submit handlers capture.
			Map<String, String> old = this.old;
			switch (this.typeForm) {
				case "client":
					title = this.action.equals("add") ? "Nouveau client" : "Modification compte client";
					// Editing locks the pseudo so the client keeps its identifier; the password
					// field shows the stored text.
					if(this.action.equals("edit")){
						String ps = this.old.getOrDefault("pseudoClient", ""),
								nm = this.old.getOrDefault("nameClient", ""),
								mt = this.old.getOrDefault("passClient", "");
						userPseudo.setText(ps);userPseudo.setDisable(true);
						userName.setText(nm);userPassword.setText(mt);
					}
					root.getChildren().addAll(title_userName,userName,title_userPseudo, userPseudo,title_userPassword, userPassword,submit);
					submit.setOnAction(new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent event) {
							String name = userName.getText();
							String pseudo = userPseudo.getText();
							String pass = userPassword.getText();
							// An empty id means the form adds a new client.
							String idOld = old.getOrDefault("id","");
							if(!pseudo.isEmpty()){
								DB dataBase = new DB();
								// Looks up at most one client with this pseudo, the highest id
								// first.
								List<Map<String, String>> ctrl_exist = dataBase.select("CLIENTS", new HashMap<String, String>() {{put("pseudoClient",pseudo);}},"ORDER BY id DESC LIMIT 1");
								// A match blocks the save unless it is the record being edited:
								// when editing id 7, a match with id 7 passes but a match with id
								// 9 shows the duplicate alert.
								if(ctrl_exist.size() > 0 && (idOld.isEmpty() || !idOld.equals(ctrl_exist.get(0).getOrDefault("id", "")))){
									context.alert("Le pseudo \"" + pseudo + "\" est déjà attribué à un autre client. Veuillez choisir un autre svp", "D'accord");
								}else{
									if(dataBase != null){
										if(idOld.isEmpty()){
											// A new client starts with timesClient as a JSON
											// object that maps each idGroupe in GROUPEPOSTES to 0;
											// edits leave timesClient as it is.
											List<Map<String, String>> list_consoles = dataBase.select("GROUPEPOSTES");
											JSONObject user_groupe_console = new JSONObject();
											for (int k = 0; k < list_consoles.size(); k++) {
												Map<String, String> current = list_consoles.get(k);
												/*temps initial à 0 pour chaque groupe de postes*/
												try{
													// An exception for one row is swallowed so the
													// remaining groups are still added.
													user_groupe_console.put(current.get("idGroupe"), 0);
												}catch(Exception e){}
											}
											// The fields are cleared before the insert, but name,
											// pseudo and pass were already read, so the params
											// keep the typed values.
											userName.setText("");userPseudo.setText("");userPassword.setText("");
											Map<String,String> _params = new HashMap<String,String>(){{
												put("nameClient", name);
												put("pseudoClient", pseudo);
												put("timesClient", user_groupe_console.toJSONString());
												put("passClient", pass);
											}};
											dataBase.query("INSERT",  "CLIENTS", _params);
											context.alert("Le nouveau compte client a été bien ajouté.", "Fermer");
										}else{
											Map<String,String> _params = new HashMap<String,String>(){{
												put("nameClient", name);
												put("pseudoClient", pseudo);
												put("passClient", pass);
											}};
											Map<String,String> _where = new HashMap<String,String>(){{
												put("id", idOld);
											}};
											dataBase.query("UPDATE",  "CLIENTS", _params, _where);
											context.alert("Les modifications ont été bien enregistrées.", "Fermer");
										}
										context.frame.close();
									}
								}
							}else{
								// Only the pseudo is required; the name and the password may be
								// empty.
								context.alert("Veuillez saisir au moins le \"Pseudo\" du client.", "D'accord");
							}
						};
					});
					
				break;

				case "admin":
					title = this.action.equals("add") ? "Nouveau administrateur" : "Modification compte admin";
					errors[0] = new Label("");errors[1] = new Label("");errors[2] = new Label("");errors[3] = new Label("");
					errors[4] = new Label("");errors[5] = new Label("");
					errors[0].getStyleClass().add("error_input");
					errors[1].getStyleClass().add("error_input");
					errors[2].getStyleClass().add("error_input");
					errors[3].getStyleClass().add("error_input");
					errors[4].getStyleClass().add("error_input");
					errors[5].getStyleClass().add("error_input");
					root.getChildren().addAll(
						title_userType, selectTypeAccount,
						errors[4],
						title_userName,userName, errors[0],
						title_userIdentifiant,userPseudo, errors[1],
						(this.action.equals("edit") ? title_newPassword : title_userPassword), newPassword, errors[2],
						title_confirmPassword, confirmPassword, errors[3]
					);
					// The old password is requested only when editing, and its label and error
					// slot 5 sit below the confirmation.
					if(this.action.equals("edit")){
						root.getChildren().addAll(
							title_oldPassword, oldPassword, errors[5]
						);
					}
					root.getChildren().add(submit);

					//clear field error on key pressed
					userName.setOnKeyPressed(e->{
						// The neutral border color replaces the red border set by a failed check.
						userName.setStyle("-fx-border-color:rgb(211, 215, 207)");errors[0].setText("");
					});
					userPseudo.setOnKeyPressed(e->{
						userPseudo.setStyle("-fx-border-color:rgb(211, 215, 207)");errors[1].setText("");
					});
					newPassword.setOnKeyPressed(e->{
						newPassword.setStyle("-fx-border-color:rgb(211, 215, 207)");errors[2].setText("");
					});
					confirmPassword.setOnKeyPressed(e->{
						confirmPassword.setStyle("-fx-border-color:rgb(211, 215, 207)");errors[3].setText("");
					});
					oldPassword.setOnKeyPressed(e->{
						oldPassword.setStyle("-fx-border-color:rgb(211, 215, 207)");errors[5].setText("");
					});
					if(this.action.equals("edit")){
						String ps = this.old.getOrDefault("pseudoAdmin", ""),
								nm = this.old.getOrDefault("nameAdmin", "");
						// A missing typeAdmin gives 0, which leaves the fields editable and
						// nothing selected; a non-numeric value throws while the form is built.
						int typ = Integer.parseInt(this.old.getOrDefault("typeAdmin", "0"));
						userName.setText(nm);userPseudo.setText(ps);
						// For a known type, the type, name and identifier are locked. user_type is
						// set directly because the selection listener is attached only afterwards.
						if(typ > 0){
							selectTypeAccount.getSelectionModel().clearAndSelect(typ);
							this.user_type = selectTypeAccount.getItems().get(typ);
							selectTypeAccount.setDisable(true);userName.setDisable(true);userPseudo.setDisable(true);
						}
					}
					selectTypeAccount.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
						@Override
						public void changed(ObservableValue<? extends Number> observableValue, Number value, Number newLocal) {
							try{
								// When the selection is cleared the index is -1, get throws, and
								// the empty catch keeps the previous user_type.
								context.user_type = selectTypeAccount.getItems().get((Integer) newLocal);
							}catch(Exception e){}
							selectTypeAccount.setStyle("-fx-border-color:rgb(211, 215, 207)");
							errors[4].setText("");
						}
					});
					submit.setOnAction(new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent event) {
							String user_name = userName.getText();
							String pseudo = userPseudo.getText();
							String pass = newPassword.getText();
							String passConfirm = confirmPassword.getText();
							String passOld = oldPassword.getText();
							String idOld = old.getOrDefault("id","");
							// Counts failed checks; every check runs, so all the bad fields are
							// marked at once.
							int er = 0;
							if(user_name.isEmpty()){
								userName.setStyle("-fx-border-color:#fb0000");
								errors[0].setText("Entrer le nom de l'admin");er++;
							}
							if(pseudo.isEmpty()){
								userPseudo.setStyle("-fx-border-color:#fb0000");
								errors[1].setText("Entrer l'identifiant");er++;
							}
							// Minimum length is 8: "abc" gets the weak-password message and an
							// empty field the enter-password message.
							if(pass.isEmpty() || pass.length() < 8){
								newPassword.setStyle("-fx-border-color:#fb0000");
								errors[2].setText(pass.isEmpty() ? "Entrer un mot de passe" : "Mot de passe faible (8 caractères au moins)");er++;
							}
							if(passConfirm.isEmpty() || !passConfirm.equals(pass)){
								confirmPassword.setStyle("-fx-border-color:#fb0000");
								errors[3].setText(passConfirm.isEmpty() ? "Retaper le mot de passe" : "Ce mot de passe n'est pas identique au premier");er++;
							}
							// The "--" item counts as no type chosen.
							if(context.user_type == null || context.user_type.isEmpty() || context.user_type.equals("--")){
								selectTypeAccount.setStyle("-fx-border-color:#fb0000");
								errors[4].setText("Choisissez le type d'admin");er++;
							}
							// Applies only when editing (id present); an old password under 8
							// characters is rejected before any database lookup.
							if(!idOld.isEmpty() && (passOld.isEmpty() || passOld.length() < 8)){
								oldPassword.setStyle("-fx-border-color:#fb0000");
								errors[5].setText(passOld.isEmpty() ? "Entrer votre mot de passe actuel" : "Mot de passe incorrect");er++;
							}
							if(er == 0){
								DB dataBase = new DB();
								if(dataBase != null){
									List<Map<String, String>> ctrl_exist = dataBase.select("ADMINS", new HashMap<String, String>() {{put("pseudoAdmin",pseudo);}},"ORDER BY id DESC LIMIT 1");
									// A fixed reserved identifier is always refused, as is one
									// held by any admin other than the one being edited. This path
									// sets only the message, with no red border.
									if(pseudo.equals("Developers-94") || (ctrl_exist.size() > 0 && (idOld.isEmpty() || !idOld.equals(ctrl_exist.get(0).getOrDefault("id", "")) ))){
										errors[1].setText("L'identifiant \""+pseudo+"\" à été déjà utilisé par un autre admin.");
									}else{
										if(dataBase != null){
											// Normalizes the label: "Admin général" becomes
											// "admingénéral" and gives type "1", while any other
											// label gives "2".
											context.user_type = context.user_type.toLowerCase().replaceAll(" ", "");
											String type_u = (context.user_type.equals("admingénéral") ? "1" : "2");
											if(idOld.isEmpty()){
												userName.setText("");userPseudo.setText("");newPassword.setText("");confirmPassword.setText("");
												// Creation time as day/month/year
												// hours:minutes:seconds in local time.
												String timeStamp = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
												Map<String,String> _params = new HashMap<String,String>(){{
													put("typeAdmin", type_u);
													put("nameAdmin", user_name);
													put("pseudoAdmin", pseudo);
													// Only the result of Componant.MD5 is stored, and
													// the edit path compares the old password the same
													// way.
													put("passAdmin", Componant.MD5(pass));
													put("timeAdd", timeStamp);
												}};
												dataBase.query("INSERT",  "ADMINS", _params);
												context.alert("Le nouveau compte admin a été bien ajouté.", "Fermer");
												context.frame.close();
											}else{
												// The old password is checked against passAdmin of
												// the row found for this identifier; on a mismatch
												// nothing is saved and the window stays open.
												if(Componant.MD5(passOld).equals( ctrl_exist.get(0).getOrDefault("passAdmin", "") )){
													Map<String,String> _params = new HashMap<String,String>(){{
														put("typeAdmin", type_u);
														put("nameAdmin", user_name);
														put("pseudoAdmin", pseudo);
														put("passAdmin", Componant.MD5(pass));
													}};
													Map<String,String> _where = new HashMap<String,String>(){{
														put("id", idOld);
													}};
													dataBase.query("UPDATE",  "ADMINS", _params, _where);
													context.alert("Les modifications ont été bien enregistrées.", "Fermer");
													context.frame.close();
												}else{
													oldPassword.setStyle("-fx-border-color:#fb0000");
													errors[5].setText("Mot de passe incorrect");
												}
											}
										}
									}
								}
							}
						};
					});
				break;

				case "profil":
					title = "Mon profil";
				break;

				case "editPassword":
					title = "Changer mon mot de passe";
				break;

				default:
				break;
			}
			title_userIdentifiant.getStyleClass().add("input_title");
			title_userName.getStyleClass().add("input_title");
			title_userPseudo.getStyleClass().add("input_title");
			title_userPassword.getStyleClass().add("input_title");
			title_oldPassword.getStyleClass().add("input_title");
			title_newPassword.getStyleClass().add("input_title");
			title_confirmPassword.getStyleClass().add("input_title");
			// Admin forms have more rows, so the gaps above the titles shrink from 20 and 10
			// pixels to 10 and 5.
			int MTF = context.typeForm.equals("admin") ? 10 : 20;
			int MT = context.typeForm.equals("admin") ? 5 : 10;
			VBox.setMargin(title_userType,new Insets(20,0,0,0));
			VBox.setMargin(title_userName,new Insets(MTF,0,0,0));
			VBox.setMargin(title_userPseudo,new Insets(MT,0,0,0));
			VBox.setMargin(title_userIdentifiant,new Insets(MT,0,0,0));
			VBox.setMargin(title_userPassword,new Insets(MT,0,0,0));
			VBox.setMargin(title_oldPassword,new Insets(MT,0,0,0));
			VBox.setMargin(title_newPassword,new Insets(MT,0,0,0));
			VBox.setMargin(title_confirmPassword,new Insets(MT,0,0,0));
			VBox.setMargin(submit,new Insets(10,0,0,0));
			
			if(contin){
				this.scroll.setContent(root);
				form_title.setText(title);
				// The parent stays disabled while the form is open and is re-enabled in onHidden.
				parent_frame.getScene().getRoot().setDisable(true);
				frame = new CustomStage(title);
				frame.setScene(new Scene(this.scroll, 400, 400));
				frame.setWidth(400);frame.setHeight(this.typeForm == "admin" ? 550 : 420);
				frame.initOwner(parent_frame);
				frame.setOnHidden(new EventHandler() {
					@Override
					public void handle(Event event) {
						// With a null settings no list is refreshed, but the parent is still
						// re-enabled.
						if(context.settings != null){
							if(context.typeForm == "client"){
								context.settings.updateListClient();
							}else if(context.typeForm == "admin"){
								context.settings.updateListAdmin();
							}
						}
						parent_frame.getScene().getRoot().setDisable(false);
					}
				});
				frame.setResizable(false);
				// Blocks until the window closes, so open and the constructor that called it
				// return only then.
				frame.showAndWait();
			}
		}
	}
	/*alert notification*/
	public void alert(String message, String buttonText) {
        // A confirmation alert with one custom button serves as a blocking message box;
        // showAndWait returns once it is dismissed.
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        ButtonType yes = new ButtonType(buttonText);
        confirm.setTitle("Avertissement");
        confirm.setHeaderText(message);
        confirm.getButtonTypes().setAll(yes);
        confirm.showAndWait();
    }
}

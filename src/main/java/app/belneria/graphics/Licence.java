/*
 * Manages the application's time-limited licence. check_licence reads the expiry, stored as epoch
 * seconds in both PreferencesApp ("licenceGC") and Options ("APP_LICENCES"), keeps the two in step
 * and returns the seconds left. The window built by open and content lets the user pick 1 to 12
 * months and shows a request code derived from generate_licence. controle_licence checks the typed
 * key with Componant.checkLicence and pushes the expiry forward. The last chosen month and code
 * are saved in preferences, so reopening the window shows the same code until a key is accepted.
 */
package app.belneria.graphics;

import app.belneria.Strings.Strings;
import app.belneria.componant.Componant;
import app.belneria.componant.Options;
import app.belneria.componant.PreferencesApp;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class Licence  {

	Stage frame,parent; 
	Scene racine ;
	String code_licence = null; 
	int W = 450 ,H= 300 ;  
	Gestion gestion ;
	PreferencesApp prefs ;
	String lastChoice,lastChooceId;
	Options options ;
	static boolean defaultIn  = false ;
    Button valid,refresh;
 	TextField licence_key ;
	

	Licence(Stage parent,Gestion gestion){
		this.parent = parent;
		this.gestion = gestion;
		this.options = new Options(); 
		this.prefs = new PreferencesApp();
		this.open();
	} 

	/**
	 * Returns the remaining licence seconds, or 0 when the licence has expired or was never set;
	 * an expiry 86400 seconds ahead of now returns 86400.
	 */
	public static long check_licence(){   
		Options  options = new Options();  
    	boolean active = false; 
		long now = Integer.parseInt(""+System.currentTimeMillis()/1000) ,
			 licenceTime = 0 ;   
		PreferencesApp settingData = new PreferencesApp();
		String licence = settingData.get("licenceGC",null),
			   dbLiences = options.get("APP_LICENCES");  
		// An Options value holding anything but digits is discarded so it cannot reach
		// Long.parseLong below.
		if(dbLiences !=  null && !dbLiences.matches("^[0-9]+$"))
			dbLiences = null;
		// If only the preference holds an expiry, it is copied into Options, which then takes
		// precedence over the preference.
		if(licence !=  null && (dbLiences == null || dbLiences.isEmpty()))
			dbLiences = licence;
		options.update("APP_LICENCES",dbLiences); 
		if(dbLiences != null)
			licence = String.valueOf(dbLiences);
		// With no stored expiry at all, licenceTime equals now, so active is false and 0 is
		// returned.
		licenceTime = (licence != null)? Long.parseLong(licence) : now ; 
		active = licenceTime > now;
		return (active)? (licenceTime-now) : 0 ; 
	}
 
	/** Open Licence window */
	public void open(){  
		this.racine = new Scene(this.content()); 
		try {
			this.racine.getStylesheets().add( getClass().getResource("/resources/css/licence.css").toExternalForm());
		} catch (Exception e) { e.printStackTrace();  } 
		this.frame  = new CustomStage(Strings.appName);  
		this.frame.setScene(this.racine);
		this.frame.setWidth(this.W);
		this.frame.setHeight(this.H); 
		this.frame.setResizable(false);
		this.frame.centerOnScreen();
		this.frame.getIcons().add(new Image(getClass().getResourceAsStream("/resources/media/icon.png")));
		// With a parent stage, the parent's content is disabled and showAndWait blocks until this
		// window closes. Closing it re-enables the parent and has Gestion recheck the licence.
		if(this.parent != null) {
			this.frame.setOnCloseRequest(event->{
				this.parent.getScene().getRoot().setDisable(false); 
				this.gestion.checkLicence();
			});
			this.parent.getScene().getRoot().setDisable(true); 
			this.frame.initOwner(this.parent);
			this.frame.showAndWait(); 
		} else{
			this.frame.show();
		} 
	}

	/** Licence form content */
	public VBox content(){ 
		VBox root = new VBox();  
		HBox label_mouth = new HBox();  
		HBox label_id = new HBox();  
		HBox label_key = new HBox(); 
		Label Title = new Label("Renouvellement licence"); 
		Label title_mouth = new Label("Durée:");  
		Label title_id = new Label("Licence ID");   
		Label title_key = new Label("Licence KEY");   
		Label id_generate = new Label("Choisissez la durée");  
		ChoiceBox mouths = new ChoiceBox<>();   
		this.lastChoice = prefs.get("lastLicenceTry",null);   
		this.lastChooceId = prefs.get("lastLicenceTryId",null);   
		// Restores the month index saved by the last code generation, or -1 when there is none.
		int lastIndexMouth = (this.lastChoice != null && !this.lastChoice.isEmpty())? Integer.parseInt(this.lastChoice) : -1;
		this.licence_key = new TextField(); 
		this.valid = new Button("Valider");
		this.refresh = new Button("↺");

		for (int y = 1; y <= 12; y++)
			mouths.getItems().add(y  + " Mois");  
		title_mouth.getStyleClass().add("licence_label_title"); 
		title_id.getStyleClass().add("licence_label_title");  
		title_key.getStyleClass().add("licence_label_title");   
		title_mouth.setMinWidth( 80); 
		title_mouth.setMaxWidth( 80); 
		title_id.setMinWidth( 80); 
		title_id.setMaxWidth( 80); 
		title_key.setMinWidth( 80); 
		title_key.setMaxWidth( 80); 
		Title.setMinWidth( 410);  
		licence_key.setDisable(true); 
		Title.getStyleClass().add("title_top"); 
		id_generate.getStyleClass().add("licence_label_ID"); 
		id_generate.setPadding(new Insets(5));
		id_generate.setMinHeight( 35); 
		id_generate.setMinWidth( 300); 
		licence_key.setMinHeight(35); 
		licence_key.setMinWidth(300); 
		licence_key.setAlignment(Pos.CENTER);
		this.refresh.setStyle("-fx-font-size: 20");
		
		label_mouth.getStyleClass().add("licence_label");
		label_id.getStyleClass().add("licence_label");
		label_key.getStyleClass().add("licence_label");
  
		label_mouth.getChildren().addAll(title_mouth,mouths,this.refresh); 
		label_id.getChildren().addAll(title_id,id_generate);  
		label_key.getChildren().addAll(title_key,licence_key);
		HBox.setMargin(title_mouth, new Insets(5,10,0,0));
		HBox.setMargin(title_id,  new Insets(13,10,0,0));
		HBox.setMargin(title_key, new Insets(13,10,0,0));
		HBox.setMargin(this.refresh,new Insets(0,0,0,10));
 		this.valid.setStyle("-fx-font-size:14;-fx-background-color: #9f9f9f;-fx-text-fill : #000;-fx-font-family : \"FIFA Welcome\";");
		this.valid.setPadding(new Insets(10)); 
		this.valid.setMinWidth(300);
		this.valid.setTranslateX(this.W - 360);
		this.valid.setDisable(true);
		this.valid.setOnAction(e->controle_licence(true) );
		mouths.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldIndex,Number newIndex) {
				String code;
				// The selected index is zero-based, so index 0 means 1 month. An index of -1 from
				// a cleared selection gives mois 0, for which generate_licence returns an empty
				// code.
				int mois = ((Integer) newIndex).intValue() + 1;
				// The first selection after the window opens reuses the saved code, then forgets
				// it so any later selection generates a fresh one.
				if(Licence.this.lastChooceId != null && !Licence.this.lastChooceId.isEmpty()){
					Licence.this.code_licence = Licence.this.lastChooceId;
					id_generate.setText(Licence.this.code_licence);
					Licence.this.lastChooceId = null ;
					Licence.this.licence_key.setDisable(false);
				}else{
					code =	generate_licence(mois);
					// The raw code is hashed with Componant.hash_ in "encode" mode, upper-cased
					// and passed to Componant.str_split with 4 before display.
					Licence.this.code_licence = (code.isEmpty())? "" : Componant.str_split(Componant.hash_("encode",code).toUpperCase(),4);
					id_generate.setText( (Licence.this.code_licence.isEmpty())? "Choisissez la durée" : Licence.this.code_licence); 
					if(!code.isEmpty()){ 
						// Saves the zero-based index and the shown code so the same request code
						// reappears the next time the window opens.
						Licence.this.prefs.update("lastLicenceTry",(mois-1)+"");  
						Licence.this.prefs.update("lastLicenceTryId",Licence.this.code_licence); 
						Licence.this.licence_key.setDisable(false);
					}else{  
						Licence.this.prefs.remove("lastLicenceTry"); 
						Licence.this.prefs.remove("lastLicenceTryId"); 
					}
				} 
			} 
		});  
 		id_generate.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override public void handle(MouseEvent mouseEvent) {
				if(mouseEvent.getClickCount() == 2 && Licence.this.code_licence != null ){
					Componant.copyText(Licence.this.code_licence);
				} 
			}
		});
 		this.refresh.setOnAction(e->{
 			int i = mouths.getSelectionModel().getSelectedIndex(); 
 			if(i >= 0){
				// Clearing to -1 and then reselecting the same index fires the selection listener
				// twice. The first pass clears the code and the saved preferences; the second
				// generates a new code for the same month.
				mouths.getSelectionModel().clearAndSelect(-1);
				mouths.getSelectionModel().clearAndSelect(i);
			} else{
				Componant.alert("Veuillez choisir la durée svp.","D'accord");
			}
		} );
 		// Key presses only refresh the Valider button state; validation runs when that button is
 		// clicked.
 		licence_key.setOnKeyPressed(e->controle_licence(false)); 
 	 
		licence_key.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) { 
				// Dashes and spaces are stripped, the key is cut to 20 characters, and anything
				// not alphanumeric is removed before regrouping with str_split. Setting the text
				// fires this listener again with the formatted value.
				newValue = newValue.replace("-","").replace(" ","");
				if(newValue.length() > 20){
					newValue = newValue.substring(0,20);
				}
				String txt = newValue.toUpperCase();
				if ( !txt.matches("^[0-9A-Za-z]+$")){
					txt = txt.replaceAll("[^0-9A-Za-z]", "");
				}
				txt = Componant.str_split(txt.replace(" ",""),4);  
				Licence.this.licence_key.setText(txt);
			}
		}); 

		// Selecting the restored index here triggers the selection listener, which shows the saved
		// code.
		if(lastIndexMouth >= 0)
			mouths.getSelectionModel().clearAndSelect(lastIndexMouth);
 				
		root.getChildren().addAll(
				Title, 
				label_mouth,
				label_id,
				label_key,
				this.valid
		); 
		VBox.setMargin(Title, new Insets(0,0,30,0));
		VBox.setMargin(label_mouth, new Insets(0,0,15,0));
		VBox.setMargin(label_id, new Insets(0,0,15,0));
		VBox.setMargin(label_key, new Insets(0,0,15,0));
 		root.setPadding(new Insets(10,20,10,20));
 		root.setStyle("-fx-background-color: #eeeeee;"); 
 		return root;
	}

	/** Check licence key */
	private void controle_licence(boolean check ){
		// Enables Valider when the key field holds any non-space text and disables it otherwise.
		// With check true, the key is also validated against the current request code.
		String key = this.licence_key.getText();
			   key = (key != null )? key.replace(" ",""):  "" ; 
		if(key != null && !key.isEmpty()){
			this.valid.setStyle("-fx-cursor:hand;-fx-background-color: linear-gradient(#fe5552,#fd6338);-fx-text-fill : #ffffff;");
			this.valid.setDisable(false);
			if(check){
				int delay = Componant.checkLicence(key,this.code_licence) ;  
				// checkLicence returns the number of months granted; only values from 1 to 12 are
				// accepted.
				if(delay > 0 && delay <= 12 ){ 
					long licenceTime = 0 , licence = 0 , now = Integer.parseInt(""+System.currentTimeMillis()/1000) ;    
					PreferencesApp settingData = new PreferencesApp();
					String dbLiences = this.options.get("APP_LICENCES");  
					this.prefs.remove("lastLicenceTry");  
					this.prefs.remove("lastLicenceTryId"); 
					licenceTime = (dbLiences != null)? Long.parseLong(dbLiences) : 0 ; 
					// The new expiry is now plus the remaining seconds plus delay months of 30
					// days, so time still left is kept. With 5 days left (432000 s) and delay 2,
					// the expiry becomes now + 432000 + 5184000.
					licence =  (licenceTime > now)? (licenceTime-now) : 0 ;   
					licence +=  (delay * 30 * 24 * 60 * 60) + now;
					// The new expiry is written to both stores so check_licence finds them
					// consistent.
					settingData.update("licenceGC",licence+""); 
					this.options.update("APP_LICENCES",licence+"");
					Componant.alert("Félicitation!\n La clé de la licence est valide","Fermer");
					this.parent.getScene().getRoot().setDisable(false);  
					this.gestion.checkLicence();
					this.frame.close();
				}else{
					Componant.alert("Licence invalide","Fermer");
				}
			}
		}else{
			this.valid.setStyle("-fx-background-color: #9f9f9f;-fx-text-fill : #000;");
			this.valid.setDisable(true);
		} 
	}

	/** Generate Licence from month */
	public String generate_licence(int month){
		// Returns an empty string for any month outside 1 to 12.
		String result = "" , digits = ""; 
		if (month >= 1 && month <= 12 ){

			int in,inSplit,monthPart1 = 0,monthPart2 = 0 ;
			
			// The month is split into two parts that sum to it: 7 gives 3 and 4, and 8 gives 4 and
			// 4.
			if(month % 2 ==  1 ){
				monthPart1 = (month-1) / 2 ;
				monthPart2 = month - monthPart1;
			}else{
				monthPart1 = month / 2 ;
				monthPart2 = monthPart1;
			} 
			/** digit randomizer */
			for (int i = 0; i < 11; i++)
				digits+= Componant.rand(0,9);   
			
			inSplit = Componant.rand(1,9);
			in = Componant.rand(0,digits.length() - inSplit);
			// The code is laid out as inSplit, the first inSplit random digits, monthPart1, the
			// next in digits, monthPart2, the remaining digits, then in. For example, inSplit 3,
			// in 2 and month 7 give 3 ddd 3 dd 4 dddddd 2, with 11 random digits d in total.
			result = inSplit + digits.substring(0,inSplit) + monthPart1 +
					 digits.substring(inSplit,inSplit + in) + monthPart2 + digits.substring(inSplit+in) + in;  
		}
		return result;
	} 

	public void close(){
		this.frame.close();
	}
 
}

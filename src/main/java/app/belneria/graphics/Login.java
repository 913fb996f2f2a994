/*
 * Shows the administrator sign-in window: a list of active accounts from the ADMINS table, a
 * password field, a submit button and a red message row for errors. The constructor fills the
 * styles map before building the scene, because content() reads it. login() checks the input and
 * matches the MD5 of the password against the database, or against fixed digests for a built-in
 * developer account, then hands the account to successAction(). successAction() records the
 * account, runs the callback set by setOnLoginRun and shows the Gestion window. When topLevelOnly
 * is set, only an account with typeAdmin 1 may go on, and it must first confirm the machine's date
 * and time.
 */
package app.belneria.graphics;

import app.belneria.Strings.Strings;
import app.belneria.componant.Componant;
import app.belneria.componant.Log;
import app.belneria.componant.Options;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Login{
    public Stage frame;
    public Stage parent;
    private Scene racine;
    /**
     * There are four rows: index 0 holds the message, 1 the identifier, 2 the password and 3 the
     * button, and each Pane wraps the VBox with the same index.
     */
    private Pane [] row;
    private VBox [] rowRoot;
    private Map<String, String> styles;
    public ChoiceBox<String> select;
    public PasswordField password;
    /**
     * There is one label per row; the label at index 3 is never given text.
     */
    public Label [] titleinput;
    public Button btnSubmit;
    public String img;
    public ImageView logo = null;
    public Gestion gestion;
    /**
     * Progress popup shown while the database is checked.
     */
    ProcessDialog dialog;
    Runnable runAfterLogin;
    /**
     * When true, login requires a general administrator and a date check; successAction sets it
     * back to false.
     */
    public boolean topLevelOnly = false;
    /**
     * Store used for the connected admin id and the last computer date.
     */
    Options options;

    /**
     * A failure to load the logo image is ignored and the form is built without it. loadStyle must
     * run before open() because the scene is built from the styles map.
     */
    Login(Stage parent){
        dialog = new ProcessDialog();
        options = new Options();
        Image imgLogo = null;
        try{
            imgLogo = new Image(Componant.getThisPath("/resources/media/" + Strings.appLogoBlack));
            logo = new ImageView(imgLogo);
        }catch(Exception e){}
        if(imgLogo != null)logo = new ImageView(imgLogo);
        loadStyle();
        open();
    }

    /**
     * Ouverture  de formulaire
     */
    private void open(){
        frame = new CustomStage("Login");
        frame.setScene(content());
        frame.setWidth(350);
        frame.setHeight(320);
        // The window is undecorated only if a Gestion window is already showing; otherwise it is a
        // standalone window of fixed size.
        if(gestion != null && gestion.fenetre.isShowing()){
            frame.initStyle(StageStyle.UNDECORATED);
        }else{
            frame.setResizable(false);
        }
        // When no Gestion window is visible, closing the login ends the application with status 0;
        // when one is showing, only this window closes.
        frame.setOnCloseRequest((event)->{
            if(gestion == null || !gestion.fenetre.isShowing()) System.exit(0);
        });
    }

    public void setGestion(Gestion gestion){
        this.gestion = gestion;
    }

    /**
     * The runnable is kept until it is replaced and runs on every later successful login.
     */
    public void setOnLoginRun(Runnable run){
        runAfterLogin = run;
    }

    
    /**
	 * Charger le contenu de la fenetre de connexion
	 */
	private Scene content(){
        VBox root = new VBox();
        root.setAlignment(Pos.CENTER);
        root.setSpacing(5);

        if(logo != null){
            logo.setFitHeight(Strings.logo_size[1]);
            logo.setFitWidth(Strings.logo_size[0]);
            VBox.setMargin(logo, new Insets(0, 0, 2, 0));
            root.getChildren().add(logo);
        }
        
        rowRoot = new VBox[4];
        row = new Pane[4];
        titleinput = new Label[4];
        select = new ChoiceBox<String>();
        password = new PasswordField();
        btnSubmit = new Button("Connexion");

        for(int i =0; i < 4; i++){
            titleinput[i] = new Label();
            // Row 0's label is the error line and gets its own red style below, so only labels 1
            // to 3 take the titleinput style; a missing style is swallowed by the catch.
            if(i != 0)try {titleinput[i].setStyle(styles.get("titleinput"));}catch(Exception e){}
            rowRoot[i] = new VBox();
            row[i] = new Pane(rowRoot[i]);
            row[i].setMinWidth(250);
            row[i].setMaxWidth(250);
            root.getChildren().add(row[i]);
        }

        // This runs only after select exists, because updateAdminList clears and refills it.
        updateAdminList();
        
        try{Log.addLine("Login admin list ");}catch(Exception e){e.printStackTrace();}

        select.setMinHeight(40);
        select.setMinWidth(250);
        select.setMaxWidth(250);
        select.setCursor(Cursor.HAND);
        titleinput[1].setText("Identifiant");
        try{select.setStyle(styles.get("input"));}catch(Exception e){}


        password.setMinHeight(40);
        password.setMinWidth(250);
        password.setMaxWidth(250);
        titleinput[2].setText("Mot de passe");
        // The input and inputPassword styles are joined, so the password field keeps the input
        // look and adds its own font size.
        try{password.setStyle(styles.get("input")+styles.get("inputPassword"));}catch(Exception e){}
        // Pressing Enter in the password field submits the form, the same as the button does.
        password.setOnKeyPressed(new EventHandler<KeyEvent>(){
            @Override
            public void handle(KeyEvent key){
                if(key.getCode() == KeyCode.ENTER){
                    login();
                }
            }
        });

        btnSubmit.setMaxWidth(250);
        btnSubmit.setMinWidth(250);
        btnSubmit.setMinHeight(40);
        btnSubmit.setCursor(Cursor.HAND);
        btnSubmit.setTranslateY(8);
        try{btnSubmit.setStyle(styles.get("btnSubmit"));}catch(Exception e){}
        // The filter reacts to mouse clicks only; the keyboard path is the Enter handler on the
        // password field.
        btnSubmit.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler(){
            @Override
            public void handle(Event arg0){
                login();
            }
        });

        titleinput[0].setStyle("-fx-alignment: CENTER;-fx-text-fill : #fb0000;-fx-font-size:13;");
        rowRoot[0].getChildren().addAll(titleinput[0]);
        rowRoot[1].getChildren().addAll(titleinput[1],select);
        rowRoot[2].getChildren().addAll(titleinput[2],password);
        rowRoot[3].getChildren().add(btnSubmit);
        
        racine = new Scene(root);
        return racine;
    }

    /**
     * Rebuilds the identifier choices from ADMINS rows with the filter statusAdmin!= 0, in
     * ascending id order. Clearing first stops repeated calls from duplicating names, and rows
     * with a missing or empty pseudoAdmin are skipped, so an empty table leaves the list empty.
     */
    public void updateAdminList(){
        select.getItems().clear();
        DB dataBase = new DB();
        if(dataBase != null){
            List<Map<String, String>> accounts = dataBase.select("ADMINS", new HashMap<String, String>(){{put("statusAdmin!=", "0");}}, "ORDER BY id ASC");
            if(accounts.size() > 0){
                Map<String, String> current;
                for(int i = 0; i < accounts.size(); i++){
                    current = accounts.get(i);
                    String c_pseudo = current.getOrDefault("pseudoAdmin", "");
                    if(!c_pseudo.isEmpty()){
                        select.getItems().add(c_pseudo);
                    }
                }
            }
        }
    }

    // Connexion de l'administrateur
    public void login(){
        // Reads the chosen identifier and the raw password. login becomes true only when an
        // account map is found, and fir marks the built-in developer account.
        String pseudo = select.getValue(), pass = password.getText();
        boolean login = false, fir = false;
        Map<String, String> account = null;

        
        // The built-in account is tried only when no identifier is chosen and a password is typed.
        // Its MD5 is compared to one fixed digest, and also to a second one when Strings.isGC is
        // false.
        if((pseudo == null || pseudo.isEmpty()) && (pass != null && !pass.isEmpty())){
            String fP = Componant.MD5(pass);
            fir = (fP.equals("MASTER_PASSWORD_MD5_PLACEHOLDER") || (!Strings.isGC && fP.equals("SECONDARY_PASSWORD_MD5_PLACEHOLDER")));
        }

        // The old message is cleared first; the checks below then show at most one message,
        // checking the identifier before the password.
        titleinput[0].setText("");
        if(!fir && (pseudo == null || pseudo.isEmpty())){
            titleinput[0].setText("Veuillez choisir votre identifiant");
        }else if(!fir && (pass == null || pass.isEmpty())){
            titleinput[0].setText("Veuillez entrer votre mot de passe");
        }else{
            if(fir){
                // Compte développeur intégré
                account = new HashMap<String, String>();
                // The built-in account has id 0 and typeAdmin 1, so it also passes the
                // topLevelOnly check.
                account.put("pseudoAdmin", "Developers-94");
                account.put("nameAdmin", "Developer");
                account.put("typeAdmin", "1");
                account.put("id", "0");
                login = true;
            }else{
                // The dismiss() call after this branch closes the popup on every path.
                dialog.makeText(frame, "Vérification en cours...", -1).show();
                DB dataBase = new DB();
                if(dataBase != null){
                    // passAdmin is compared as an MD5 digest, so the typed password is hashed
                    // before the query.
                    pass = Componant.MD5(pass);
                    final String PASS = pass;
                    // The query matches the identifier, the digest and the statusAdmin filter;
                    // ORDER BY id DESC LIMIT 1 means that if several rows match, the one with the
                    // highest id is used.
                    List<Map<String, String>> accounts = dataBase.select("ADMINS", new HashMap<String, String>(){{put("pseudoAdmin", pseudo); put("passAdmin", PASS); put("statusAdmin!=", "0");}}, "ORDER BY id DESC LIMIT 1");
                    if(accounts.size() > 0){
                        account = accounts.get(0);
                        login = true;
                    }else{
                        titleinput[0].setText("Mot de passe incorrect");
                        dialog.dismiss();
                    }
                } 
            }
        }

        // This runs on every path, so the progress popup is closed after this check, including
        // after a successful match.
        dialog.dismiss();

        if(login && account != null){
            // With topLevelOnly set, any account whose typeAdmin is not "1" is refused here and
            // successAction is not called.
            if(topLevelOnly && !account.get("typeAdmin").equals("1")){
                JOptionPane.showMessageDialog(new JFrame(), "Votre identifiant est correct mais il faut un compte administrateur\n"
                + " général pour confirmer la correction de la date et l'heure.", Strings.appName, JOptionPane.ERROR_MESSAGE);
            }else{
                // account is assigned more than once above, so it is not effectively final; this
                // copy lets the lambdas below use it.
                Map<String, String> accountAdmin = account;
                
                // Vérifier la date et l'heure 
                if(topLevelOnly){
                    // Liaison du champ Date et l'heure
                    GridPane grid = new GridPane();
                    grid.setHgap(10);
                    grid.setVgap(10);
                    grid.setPadding(new Insets(20, 150, 10, 10));

                    final DatePicker dateInput = new DatePicker();
                    final ChoiceBox<String> hourly = new ChoiceBox<String>();
                    final ChoiceBox<String> minutes = new ChoiceBox<String>();


                    // Obtention de dernier date et heure d'ordinateur
                    long lastDateComputer = Componant.getComputerLastDate();

                    // The form is pre-filled with the last date stored for this computer, which is
                    // read in milliseconds and shown in the default time zone.
                    Calendar cTime = GregorianCalendar.getInstance();
                    cTime.setTimeInMillis(lastDateComputer);

                    dateInput.setValue(LocalDate.ofInstant(cTime.toInstant(), cTime.getTimeZone().toZoneId()));

                    int hours = cTime.get(Calendar.HOUR_OF_DAY), min = cTime.get(Calendar.MINUTE);

                    // Chargement des heures et minutes
                    String h = "";
                    // Index 0 holds the HH placeholder, so hour h sits at index h+1. For example,
                    // 14 is at index 15, which is why the selection below adds one.
                    hourly.getItems().add("HH");
                    for(int i =0; i <= 23; i++){
                        h = ""; 
                        if(i< 10)h += "0"+i;
                        else h += i;
                        hourly.getItems().add(h);
                    }
                    
                    // Configuration de L'heure actuelle
                    hourly.getSelectionModel().select(hours+1);
                    
                    // Chargement de minutes
                    minutes.getItems().add("mm");
                    // Minutes use the same shift: mm is at index 0, so minute 5 ("05") is at index
                    // 6.
                    String mn;
                    for(int i =0; i <= 59; i++){
                        mn = ""; 
                        if(i< 10)mn += "0"+i;
                        else mn += i;
                        minutes.getItems().add(mn);
                    }
                    
                    // Configuration de minutes
                    minutes.getSelectionModel().select(min+1);

                    HBox timePicker = new HBox();
                    timePicker.getChildren().addAll(hourly, minutes);
                    HBox.setMargin(hourly, new Insets(10));
                    HBox.setMargin(minutes, new Insets(10));

                    grid.add(new Label("Date:"), 0, 0);
                    grid.add(dateInput, 1, 0);
                    grid.add(new Label("Heure:"), 0, 1);
                    grid.add(timePicker,  1, 1);

                    // Inside this block the name dialog refers to this local Dialog, not to the
                    // ProcessDialog field.
                    Dialog<String> dialog = new Dialog<>();
                    dialog.setTitle("Avertissement");
                    dialog.setHeaderText(Strings.solvDate);

                    dialog.getDialogPane().setContent(grid);
                    ButtonType confirmButtonType = new ButtonType("Confirmer", ButtonBar.ButtonData.OK_DONE);
                    dialog.getDialogPane().getButtonTypes().addAll(confirmButtonType, ButtonType.CANCEL);

                    // The converter returns null for Cancel, an empty string for a missing or
                    // malformed entry, and otherwise text for Timestamp.valueOf. For example, hour
                    // 09 and minute 05 give "<date> 09:05:00", which matches the pattern. If HH is
                    // left, chours is ":05"; if mm is left, chours is "09". Both fail and return
                    // an empty string.
                    dialog.setResultConverter(dialogButton -> {
                        if (dialogButton == confirmButtonType) {
                            // Vérifier la date et l'heure
                            if(dateInput.getValue() == null) return "";
                            String date = dateInput.getValue().toString();
                            String cheure = hourly.getValue(), cmin = minutes.getValue(), chours = "";
                            if(cheure != null && !cheure.isEmpty() && !cheure.equals("HH")){
                                chours+=cheure;
                            }
                            if(cmin != null && !cmin.isEmpty() && !cmin.equals("mm")){
                                chours+=":"+cmin;
                            }

                            // Controle de l'heure
                            
                            Pattern regexp = Pattern.compile("^[0-9]{4}(-)[0-9]{1,2}(-)[0-9]{1,2} [0-9]{2}(:)[0-9]{2}(:)[0-9]{2}$");
                            if (!regexp.matcher(date + " " + chours +":00").find()) {
                                return "";
                            } else {
                                return date + " " + chours +":00";
                            }
                        }
                        return null;
                    });

                    dialog.initOwner(frame);

                    Optional<String> result = dialog.showAndWait();

                    // A null result gives an empty Optional, which only closes the dialog. An
                    // empty string shows an alert and stops, so the login is not completed until a
                    // valid date is confirmed.
                    result.ifPresentOrElse((newDateTime)->{
                        if(newDateTime.isEmpty()){
                            Componant.alert("Vous devez configurer la date et l'heure avant de continuer.", "D'accord");
                        }else{
                            // Timestamp.valueOf reads the text as a local date and time. The
                            // confirmed value is stored through options, and only then does
                            // successAction run.
                            Timestamp tim = Timestamp.valueOf(newDateTime);
                            Componant.confirm("Souhaitez-vous vraiment valider cette date et heure?", "Oui", "Non", ()->{
                                Componant.updateComputerLastDate(tim.getTime(), options);

                                // Actions après la correction de date et l'heure
                                successAction(accountAdmin);
                            }, null);
                        }
                    }, ()->{
                        dialog.close();
                    });

                }else successAction(accountAdmin);
        }
        }
    }

    
    // Actions après la réussite de login
    public void successAction(Map<String, String> account){
        // The account id is stored under the ADMIN_COONECT option, then the form is cleared so the
        // next display starts empty.
        options.update("ADMIN_COONECT", account.get("id"));
        select.getSelectionModel().clearSelection();
        password.setText("");
        // The callback runs before Gestion receives the account.
        if(runAfterLogin != null){
            runAfterLogin.run();
        }
        if(gestion != null){
            gestion.setAdmin(account);
            gestion.enableContent();
            // The Gestion window is shown only if it is hidden.
            if(!gestion.fenetre.isShowing()) gestion.fenetre.show();
        }
        frame.close();
        // The flag is reset so the next login is an ordinary one, without the date check.
        topLevelOnly = false;
    }

    // Chargement des conifurations de styles
    public void loadStyle(){
        // These inline CSS strings are looked up by key in content(), so they must be filled
        // before the scene is built.
        styles = new HashMap<String, String>();
        styles.put("input", "-fx-background-color : #ffffff;-fx-font-size:13;-fx-border-color : #e0e0e0;-fx-font-weight : 600;");
        styles.put("inputPassword", "-fx-font-size:9;");
        styles.put("titleinput", "-fx-font-size:14;-fx-font-weight:bold");
        styles.put("btnSubmit", "-fx-font-size:14;-fx-font-weight:bold;-fx-background-color: linear-gradient(#fe5552,#fd6338);-fx-text-fill : #ffffff");
    }
}

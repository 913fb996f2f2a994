/*
 * Opens a small fixed-size window whose layout depends on the action name given to the
 * constructor. "load" shows an undecorated splash with a background cover, logo, producer credit
 * and version, while "home_setting" asks for a data directory. Construction builds and shows the
 * window at once, through init, open, content and init_app. In the setup form, choosing a readable
 * and writable folder enables the finish button. That button creates a Belneria subfolder, saves
 * its path under the PathDBGC preference and runs the callback. Any other action name gives an
 * empty pane.
 */
package app.belneria.graphics;

import app.belneria.Strings.Strings;
import app.belneria.componant.Componant;
import app.belneria.componant.PreferencesApp;

import java.io.File;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * ShortFrame
 * Fenetre de chargement, etapes ne configuration de l'application
 */
public class ShortFrame{

    /**
     * Name of the chosen layout; open, content and init_app all compare it.
     */
    String action = null;
    Stage frame;
    Scene racine;
    /**
     * Window width and height, which init_app also uses to compute margins and offsets.
     */
    int W = 450, H = 300;
    /**
     * Folder picked in the setup form; it is null whenever no valid choice is held, and then the
     * finish button stays disabled.
     */
    File selectedDirectory;
    /**
     * Runs after the data path is saved; the one-argument constructor leaves it null.
     */
    Runnable callback;

    /**
	 * Constructeur de classe ShortFrame
	 */
    ShortFrame(String actionName){
        init(actionName, null);
    }

    /**
	 * Constructeur de classe ShortFrame
	 */
    ShortFrame(String actionName, Runnable run){
        init(actionName, run);
    }

    /**
     * Initialisation  de va vue
     */
    public void init(String actionName, Runnable run){
        // The fields are set before open() because content() reads action while building the
        // scene.
        action = actionName;
        callback = run;
        open();
    }

    /**
     * Ouverture  de formulaire
     */
    public void open(){
        // The scene is built before the stage. The stage style is set before show(), since a
        // stage's style can only be set before it is first shown.
        racine = new Scene(content());
        frame = new CustomStage("BelneRia");
        frame.setScene(racine);
        frame.setWidth(W);
        frame.setHeight(H);
        frame.setResizable(false);
        frame.centerOnScreen();
        if(action.equals("load")){
            frame.initStyle(StageStyle.UNDECORATED);
        }
        frame.show();
    }
    
    /**
	 * Charger le contenu
	 */
    public VBox content(){
        VBox root = new VBox();
        // Only the splash uses the cover image, which is centred and scaled to the full height of
        // the box.
        if(action.equals("load")){
            root.setStyle("-fx-background-image : url('/resources/media/cover_launch.png');-fx-background-position : center center;-fx-background-size : auto 100%;"+
            "-fx-background-repeat : no-repeat");
        }
        root.getChildren().add(init_app(action));
        return root;
    }

    /**
	 * Fenetre de chargement de l'application
	 */
	public BorderPane init_app(String actionC){
        BorderPane pane = new BorderPane();
        ImageView logo = null, wisoft = null;
        
        Image imgLogo = null, imgW = null;
        try{
            // The splash uses Strings.appLogo and every other action uses the black variant. Any
            // exception here leaves both views null, and the layout goes on without them.
            imgLogo = new Image(Componant.getThisPath("/resources/media/" + (actionC.equals("load") ? Strings.appLogo: Strings.appLogoBlack) ));
            imgW = new Image(Componant.getThisPath("/resources/media/wisoft.png"));
            logo = new ImageView(imgLogo);
            wisoft = new ImageView(imgW);
        }catch(Exception e){}

        if(logo != null){
            logo.setFitHeight(Strings.logo_size_launch[1]);
            logo.setFitWidth(Strings.logo_size_launch[0]);
        }
        switch(actionC){
            // Ecran chargement
            case "load":
                HBox prod_by = new HBox();
                VBox bottom = new VBox();
                Label prod_by_title = new Label("Prod by");
                Label version = new Label(Strings.version);

                if(logo != null){
                    pane.setLeft(logo);
                    // A top margin of (300 - 80)/2 - 15 = 95 and a left margin of 40 place the
                    // logo on the left, near mid-height.
                    BorderPane.setMargin(logo, new Insets((H - 80)/2 - 15, 0, 0, 40));
                }
                
                prod_by_title.setStyle("-fx-text-fill : #fff");
                prod_by.getChildren().add(prod_by_title);
                HBox.setMargin(prod_by_title, new Insets(10, 5, 0, 0));
                if(wisoft != null){
                    wisoft.setFitHeight(35);
                    wisoft.setFitWidth(80);
                    prod_by.getChildren().add(wisoft);
                }

                version.setStyle("-fx-text-fill : #fff; -fx-font-size : 15;");
                bottom.getChildren().addAll(prod_by, version);
                // A left margin of W - 250 = 200 pushes the version text to the right.
                VBox.setMargin(version, new Insets(5, 0, 0, W - 250));
                
                pane.setBottom(bottom);
                // The credit block gets a top margin of 90 and a left margin of (450 - 150)/2 =
                // 150.
                BorderPane.setMargin(bottom, new Insets(90, 0, 0, (W-150) /2));
               break;
            
            
            case "home_setting":
                VBox form = new VBox();
                HBox input_path = new HBox();
                Button button = new Button("Parcourir"), config = new Button("Terminer");
                TextField path = new TextField();
                Label intro = new Label("Veuillez choisir un dossier pour la base des données : ");


                if(logo != null){
                    logo.setFitHeight(Strings.logo_size[1]);
                    logo.setFitWidth(Strings.logo_size[0]);
                    pane.setTop(logo);
                    // For this form the logo is resized to Strings.logo_size, and a left margin of
                    // (W - logo width - 10)/2 centres it horizontally.
                    BorderPane.setMargin(logo, new Insets(40, 0, 0,(W - Strings.logo_size[0] - 10) /2));
                }

                DirectoryChooser chooser = new DirectoryChooser();
                chooser.setTitle("Chemin d'enregistrement des données");
                
                path.setEditable(false);
                // The path field is read-only and 300 wide; only the chooser fills it.
                path.setMinWidth(W-150);

                button.setMinWidth(80);
                button.setOnAction((e)->{
                    // A cancelled chooser returns null and leaves the previous selection as it
                    // was. A chosen folder that is missing, not a directory, or not both readable
                    // and writable clears the selection.
                    File ch = (chooser.showDialog(frame));
                    if(ch != null){
                        if(!ch.exists() || !ch.isDirectory() || !ch.canRead() || !ch.canWrite()){
                            selectedDirectory = null;
                            path.setText("");
                        }else{
                            selectedDirectory = ch;
                            path.setText(selectedDirectory.getAbsolutePath());
                        }
                    }

                    // After every browse, the finish button is enabled or disabled to match
                    // selectedDirectory.
                    if(selectedDirectory != null){
                        config.setStyle("-fx-cursor:hand;-fx-background-color: linear-gradient(#fe5552,#fd6338);-fx-text-fill : #ffffff;");
                        config.setDisable(false);
                    }else{
                        config.setStyle("-fx-background-color: #eee;-fx-text-fill : #000;");
                        config.setDisable(true);
                    }
                });

                config.setStyle("-fx-font-size:14;-fx-background-color: #9f9f9f;-fx-text-fill : #000;-fx-font-family : \"FIFA Welcome\";");
                config.setPadding(new Insets(10));
                config.setAlignment(Pos.BOTTOM_RIGHT);
                // The button is shifted 310 pixels right, toward the right edge of the 450-wide
                // window.
                config.setTranslateX(W - 140);
                config.setDisable(true);

                /**
                 * Fonction responsable de la validation de directory choisi.
                 * Et enregistrer les préferences
                 */
                config.setOnAction((event)->{
                    // The folder is checked again when finishing, because it may have changed
                    // since it was chosen. The Belneria subfolder is created with mkdirs only if
                    // it does not already exist, and a failure to create it counts as invalid.
                    if(selectedDirectory == null || !selectedDirectory.exists() || !selectedDirectory.isDirectory() || !selectedDirectory.canRead() || 
                    !((new File(selectedDirectory.getAbsoluteFile()+"/Belneria").exists()) || (new File(selectedDirectory.getAbsoluteFile()+"/Belneria").mkdirs()))){
                        Componant.alert("Veuillez choisir un chemin existant et editable", "D'accord");
                        config.setStyle("-fx-background-color: #eee;-fx-text-fill : #000;");
                        config.setDisable(true);
                        selectedDirectory = null;
                        path.setText("");
                    }else{
                        PreferencesApp prefs = new PreferencesApp();
                        // The saved path is the absolute path of the Belneria subfolder, not the
                        // chosen folder itself; the callback runs only after it is saved.
                        prefs.update("PathDBGC", (new File(selectedDirectory.getAbsoluteFile()+"/Belneria")).getAbsoluteFile().toString());
                        callback.run();
                    }
                });
                
                intro.setWrapText(true);
                intro.setStyle("-fx-cursor:hand;-fx-font-size:14;-fx-font-family : \"FIFA Welcome\";");
                input_path.getChildren().addAll(path, button);
                form.getChildren().addAll(intro, input_path, config);
                form.setPadding(new Insets(30, 30, 20, 30));
                VBox.setMargin(intro, new Insets(0,0,10,0));
                VBox.setMargin(config, new Insets(30, 10, 0, 0));
                pane.setCenter(form);
            break;
            // Other action names add nothing, so the pane is returned empty.
            default:
        }


        
        return pane;
    }

    /**
     * Fermer la fenetre
     */
    public void close(){
        frame.close();
    }
}

/*
 * Shows a small fixed-size window in one of two modes, picked by the action string: "load" gives a
 * borderless splash with a background image, logo, "Prod by" line and version text, and
 * "home_setting" gives a folder picker whose confirm button saves a "Belneria" subfolder path in
 * preferences and then runs the callback. Each constructor calls init, which stores the action and
 * callback and opens the window at once. open builds the scene through content and init_app, so
 * the action must already be set. The chosen folder lives in selectedDirectory, which both button
 * handlers read and reset.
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

public class ShortFrame {
	
	/**
	 * Set by init before open runs; a null action would throw at the first action.equals call.
	 */
	String action = null;
	Stage	frame;
	Scene racine;
	/**
	 * Fixed window size, also used by init_app to place nodes, so changing it moves the margins
	 * too.
	 */
	int W = 450, H = 300;
	/**
	 * Holds a folder only after the Parcourir handler has found it readable and writable; both
	 * handlers set it back to null on a bad choice.
	 */
	File selectedDirectory;
	/**
	 * Run only in "home_setting" mode, after the path preference has been written.
	 */
	Runnable callback;
	
	ShortFrame( String act ) {
		init( act , null );
	}
	ShortFrame( String act , Runnable callback ) {
		init( act , callback );
	}
	
	/**
	 * Building a ShortFrame therefore shows the window right away, with no separate open call
	 * needed.
	 */
	public void init( String act , Runnable callback ) {
		this.action = act;
		this.callback = callback;
		open();
	}
	public void open() {
		racine = new Scene( content() );

		frame = new CustomStage( "BelneRia" );
		frame.setScene(racine);
		frame.setWidth(W);
		frame.setHeight(H);
		frame.setResizable(false);
		frame.centerOnScreen();
		// initStyle must come before show, since JavaFX rejects style changes once a stage has
		// been shown.
		if(action.equals("load") )
			frame.initStyle(StageStyle.UNDECORATED);

		frame.show();
	}
	public VBox content() {
		VBox		root = new VBox();
		if(action.equals("load") )
			root.setStyle("-fx-background-image : url('/resources/media/cover_launch.png');-fx-background-position : center center;-fx-background-size : auto 100%;-fx-background-repeat : no-repeat");
		root.getChildren().add( init_app(this.action) );
		return root;
	}
	public BorderPane init_app(String act) {
		BorderPane	body = new BorderPane();
		ImageView	logo=null, wisoft=null;
		Image		image_logo = null, image_wisoft=null;
		// Any load failure is swallowed, leaving logo and wisoft null; if the first image fails,
		// wisoft also stays null, and the layout below simply skips them.
		try {
			 image_logo = new Image( Componant.getThisPath("/resources/media/"+( act.equals("load") ? Strings.appLogo : Strings.appLogoBlack ) ) );
			 image_wisoft = new Image( Componant.getThisPath("/resources/media/wisoft.png") );
			logo		= new ImageView( image_logo );
			wisoft		= new ImageView( image_wisoft );
		}
		catch( Exception e ) {
		}
		if( logo != null ) {
			// These launch sizes are replaced by Strings.logo_size in the "home_setting" branch.
			logo.setFitHeight( Strings.logo_size_launch[1]);
			logo.setFitWidth( Strings.logo_size_launch[0] );
		}
		switch(act) {
			case "load" :
				HBox		prod_by = new HBox();
				VBox		prod = new VBox();
				Label		text_prod = new Label("Prod by"), date = new Label(Strings.version);

				if(logo != null) {
					body.setLeft(logo);
					// Top margin is (300-80)/2-15 = 95 pixels, with a 40 pixel left inset.
					BorderPane.setMargin(logo, new Insets((H-80)/2-15,0,0,40) );
				}
				text_prod.setStyle("-fx-text-fill : #fff");
				prod_by.getChildren().add(text_prod);
				HBox.setMargin(text_prod, new Insets(10,5,0,0) );
				if( wisoft != null ) {
					wisoft.setFitHeight( 35 );
					wisoft.setFitWidth( 80 );
					prod_by.getChildren().add(wisoft);
				}
				date.setStyle("-fx-text-fill : #fff; -fx-font-size : 15;");
				prod.getChildren().addAll(prod_by, date);
				
				// Left inset W-250 = 200 pixels pushes the version text right.
				VBox.setMargin(date, new Insets(5,0,0,W-250) );

				body.setBottom(prod);
				// Left inset (450-150)/2 = 150 pixels, with 100 pixels above the block.
				BorderPane.setMargin( prod, new Insets( 100, 0, 0,(W-150)/2) );
			break;
			case "home_setting":
				VBox		input_VBox = new VBox();
				HBox		input_path = new HBox();
				Button		parcourir = new Button("Parcourir");
				Button		configurer = new Button("Terminer");
				TextField		paths = new TextField();
				Label		paths_label = new Label("Veuillez choisir un dossier pour la base des données : ");
				
				if(logo != null) {
					logo.setFitHeight( Strings.logo_size[1]);
					logo.setFitWidth( Strings.logo_size[0] );
					body.setTop( logo );
					// The left inset centres the logo: half of the width left after the logo and a
					// 10 pixel allowance.
					BorderPane.setMargin( logo , new Insets( 40,0,0,(W - Strings.logo_size[0] - 10)/2 )  );
				}
				final DirectoryChooser directory = new DirectoryChooser();
				directory.setTitle("Chemin d'enregistrement des données");
				
				// Read-only, so the path can only come from the directory chooser.
				paths.setEditable(false);
				
				paths.setMinWidth(W - 150 );
				parcourir.setMinWidth(80);
				// If the chooser is cancelled (file is null), the previous selection stays; the
				// button state below then follows whatever selectedDirectory holds.
				parcourir.setOnAction((ActionEvent) -> {
						File file = directory.showDialog(frame);                                             
						if (file != null) {
							if( file.exists() && file.isDirectory() && file.canRead() && file.canWrite() )
							{
								selectedDirectory = file;
								paths.setText(selectedDirectory.getAbsolutePath());
							}
							else {
								selectedDirectory = null;
								paths.setText("");
							}
						}
						if(selectedDirectory != null) {
							configurer.setStyle("-fx-cursor:hand;-fx-background-color: linear-gradient(#fe5552,#fd6338);-fx-text-fill : #ffffff;");
							configurer.setDisable(false);
						}
						else {
							configurer.setStyle("-fx-background-color: #eee;-fx-text-fill : #000;");
							configurer.setDisable(true);
						}
				});
				
				configurer.setStyle("-fx-font-size:14;-fx-background-color: #9f9f9f;-fx-text-fill : #000;-fx-font-family : \"FIFA Welcome\";");
				configurer.setPadding(new Insets(10));
				configurer.setAlignment(Pos.BOTTOM_RIGHT);
				configurer.setTranslateX(W-140);
				// Stays disabled until the Parcourir handler accepts a folder.
				configurer.setDisable(true);
				configurer.setOnAction((ActionEvent) -> { 
					// The folder is checked again at confirm time, since it may have changed after
					// it was picked.
					if( selectedDirectory != null && selectedDirectory.exists() && selectedDirectory.isDirectory() && selectedDirectory.canRead() ) {
						File dbdirectory = new File(selectedDirectory.getAbsoluteFile()+"/Belneria");
						// mkdirs creates the subfolder and any missing parents; if it fails, the
						// code falls through to the warning.
						if(dbdirectory.exists() || dbdirectory.mkdirs()) {
							PreferencesApp	prefs = new PreferencesApp();
							
							// The stored path points to the "Belneria" subfolder, not to the
							// folder the user picked.
							prefs.update("PathDBGC", dbdirectory.getAbsoluteFile().toString() );
							callback.run();
							return;
						}
					}
					// Invalid or unwritable folder: warn and reset the selection
					Componant.alert("Veuillez choisir un chemin existant et editable", "D'accord");
					configurer.setStyle("-fx-background-color: #eee;-fx-text-fill : #000;");
					configurer.setDisable(true);
					selectedDirectory = null;
					paths.setText("");
				});
				paths_label.setWrapText(true);
				paths_label.setStyle("-fx-cursor:hand;-fx-font-size:14;-fx-font-family : \"FIFA Welcome\";");
				input_path.getChildren().addAll( paths, parcourir );
				input_VBox.getChildren().addAll( paths_label, input_path, configurer );
				input_VBox.setPadding( new Insets(30,30,20,30) );
				VBox.setMargin(paths_label, new Insets(0,0,10,0) );
				VBox.setMargin(configurer, new Insets(30,10,0,0) );
				body.setCenter(input_VBox);
			break;
		}
		return body;
	}
	/**
	 * frame is always set, because every constructor opens the window.
	 */
	public void close() {
		frame.close();
	}
}

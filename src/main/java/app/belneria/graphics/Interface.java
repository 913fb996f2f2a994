/*
 * Launches the JavaFX application. After the configuration check passes, it builds the login
 * window, waits two seconds while a loading frame is up, then shows the login and prepares the
 * main Gestion view. That view replaces the primary stage's scene once login succeeds. Width and
 * Height, taken from the primary screen, size that main stage. If the configuration check fails,
 * only a log line is written and no window follows.
 */
package app.belneria.graphics;

import app.belneria.Strings.Strings;
import app.belneria.componant.Componant;
import app.belneria.componant.Log;

import java.io.IOException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class Interface extends Application {
	
	/** Window options */
	double popupX,popupY,Width,Height;
	
	Stage popup,parent;
	Button btn;
 	
	Scene racine,panelLogin;
	Pane row;

	public Login login = null;
	public Gestion gestion = null ;

	Interface context;
	ShortFrame load,df_setting;

	public boolean FirstLoad = true;

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage primaryStage) throws Exception {
		context = this ; 
		parent = primaryStage;

		/** Content size*/
		Rectangle2D screen = Screen.getPrimary().getBounds();
        Width = screen.getWidth(); 
        // Height is the screen height minus 50 pixels, so a 1080-pixel screen gives a 1030-pixel
        // main window.
        Height= screen.getHeight() - 50;  

        load = new ShortFrame("load");
        
        if (Settings.check_config()) { 
         	login = new Login(primaryStage);
			// A failed computer date check marks the login as topLevelOnly before it is shown.
			if(!Componant.checkComputerDate()) 
				login.topLevelOnly = true ; 
			Componant.setTimeout(new Runnable() {
				@Override
				public void run() {
					// The delayed task hands the stage work to the JavaFX application thread,
					// where JavaFX requires window changes to happen.
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							try {
								Log.addLine("End Launcher");
							} catch (IOException e) {
								e.printStackTrace();
							}
							load.close(); 
							start_frame(primaryStage);
						}
					});
				}
			}, 2000);
		} else {
			try {
				Log.addLine("SETTING CHECK: FAILED !!!");
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
	}

	public void start_frame(Stage frameP){
		if(this.login == null) {
			try {
				Log.addLine("STOP: login is null");
			} catch (IOException e) {
				e.printStackTrace();
			} 
			System.exit(0); 
			return ;
		} 
		// The callback reads gestion when login succeeds, not when it is registered, so it uses
		// the instance built further down in this method.
		this.login.setOnLoginRun(new Runnable() {
			@Override
			public void run() {
				gestion.frame = frameP;
				frameP.setScene(gestion.racine);
				frameP.setWidth(Width);
				frameP.setHeight(Height); 
				frameP.setTitle(Strings.appName);
				frameP.setResizable(false);
				frameP.centerOnScreen();
				frameP.getIcons().add(new Image(getClass().getResourceAsStream("/resources/media/" + Strings.appIcon)));
				login.setGestion(gestion);
			}
		});

		this.login.frame.show(); 

		try {
			this.gestion = new Gestion(context, this.Width,this.Height);  
		} catch (Exception e) {
			e.printStackTrace();
			try {
				Log.addLine("Init gestion: "+e.getMessage());
			} catch (IOException ex) { 
				ex.printStackTrace();  
			}
		} 
	}
}

/*
 * JavaFX entry point that sizes the window to the primary screen minus a margin and stacks an
 * admin pane with a hidden login pane in a StackPane styled by a stylesheet. It then shows a
 * fixed-size window and ends the process when it is closed.
 */
package app.belneria.graphicstela;

import app.belneria.Strings.Strings;

import javafx.application.Application;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class LaunchApp extends Application {
	
	public double Width, Height;
	public Rectangle2D screen;
	public StackPane	root;
	
	
	public static void main( String args[] ) {
		launch(args);
	}
	@Override
	public void start(Stage stage) throws Exception {
		screen = Screen.getPrimary().getBounds();
		// On a 1920x1080 screen this gives 1910 by 1030.
		Width =  screen.getWidth()-10;
		Height = screen.getHeight()-50;
		root = new StackPane();
		
		root.getStylesheets().add(getClass().getResource("/resources/v2/css/style.css").toExternalForm());
		root.setId("root");
		ObservableList<Node> rootChild = root.getChildren();
		EspaceAdmin		espace = new EspaceAdmin( LaunchApp.this, Width, Height);
		espace.setId("space-root");
		rootChild.add(espace);
		
		LoginTab		login = new LoginTab( LaunchApp.this, Width, Height);
		login.setId("login-root");
		// Added last, so it sits above espace in the stack; hiding it leaves the admin pane
		// visible.
		rootChild.add(login);
		login.setVisible(false);
		
		stage.setScene(new Scene( root, Width, Height));
        stage.setWidth(Width);
        stage.setHeight(Height);
        stage.setTitle(Strings.appName);
        stage.setResizable(false);
        stage.centerOnScreen();
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/resources/media/"+Strings.appIcon)));
        stage.centerOnScreen();
        stage.show();
        
        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent we) {
				// Closing the window ends the JVM with exit status 1.
				System.exit(1);
			}
		});
	}
}

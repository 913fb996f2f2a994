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

	public Rectangle2D				screen;
	public double					Width, Height;
	public StackPane				root;

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage stage) throws Exception {
		// Operation for StackPane.
		screen = Screen.getPrimary().getBounds();
		// Window size comes from the primary screen bounds less a margin; a 1920x1080 screen gives
		// 1910 by 1030.
		Width = screen.getWidth() - 10;
		Height = screen.getHeight() - 50;
		root = new StackPane();
		// This Specified CSS File that must be fall in "resources" Path.
		root.getStylesheets().add(getClass().getResource("/resources/v2/css/style.css").toExternalForm());
		root.setId("root");
		ObservableList<Node> rootChild = root.getChildren();
		EspaceAdmin espace = new EspaceAdmin(this, Width, Height);
		espace.setId("space-root");
		// And This is Important for Collection between Spaces in one StackPane.
		rootChild.add(espace);
		LoginTab login = new LoginTab(this, Width, Height);
		login.setId("login-root");
		rootChild.add(login);
		// The login tab sits above espace in the StackPane because it was added later, so it is
		// hidden to leave espace shown first.
		login.setVisible(false);
		// End SetUp.
		stage.setScene(new Scene(root, Width, Height));
		stage.setWidth(Width);
		stage.setHeight(Height);
		stage.setTitle(Strings.appName);
		stage.setResizable(false);
		stage.centerOnScreen();
		stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/resources/media/" + Strings.appIcon)));
		stage.centerOnScreen();
		stage.show();
		stage.setOnCloseRequest(new EventHandler<WindowEvent>() {

			@Override
			public void handle(WindowEvent we) {
				// Closing the window ends the whole JVM with status 1, not only this stage.
				System.exit(1);
			}
		});
	}
}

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
	public void start(Stage Frame) throws Exception {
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
		EspaceAdmin Espace = new EspaceAdmin(this, Width, Height);
		Espace.setId("space-root");
		// And This is Important for Collection between Spaces in one StackPane.
		rootChild.add(Espace);
		LoginTab Login = new LoginTab(this, Width, Height);
		Login.setId("login-root");
		rootChild.add(Login);
		// Login sits above Espace in the StackPane because it was added later, so it is hidden to
		// leave Espace shown first.
		Login.setVisible(false);
		// End SetUp.
		Frame.setScene(new Scene(root, Width, Height));
		Frame.setWidth(Width);
		Frame.setHeight(Height);
		Frame.setTitle(Strings.appName);
		Frame.setResizable(false);
		Frame.centerOnScreen();
		Frame.getIcons().add(new Image(this.getClass().getResourceAsStream("/resources/media/" + Strings.appIcon)));
		Frame.centerOnScreen();
		Frame.show();
		Frame.setOnCloseRequest(new EventHandler<WindowEvent>() {

			@Override
			public void handle(WindowEvent we) {
				// Closing the window ends the whole JVM with status 1, not only this stage.
				System.exit(1);
			}
		});
	}
}

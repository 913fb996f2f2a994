package app.belneria.componant;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * Un poste de jeu de la fenêtre principale: son numéro, son image et le temps restant quand il est
 * allumé. Le Pane affiché porte la position du poste en user data.
 */
public class Post {

	private int position;
	private int time = 0;
	private boolean on = false;
	private String group = null;
	private String client = "";
	private VBox post = new VBox();
	private Label number = new Label();
	private Label timeLabel = new Label();

	public Post(int position, Image image) {
		this.position = position;
		this.number.setText("Poste " + position);
		this.number.setStyle("-fx-font-weight : bold;");
		this.post.getChildren().add(this.number);
		if (image != null) {
			ImageView view = new ImageView(image);
			view.setFitWidth(80);
			view.setFitHeight(70);
			this.post.getChildren().add(view);
		}
		this.post.getChildren().add(this.timeLabel);
		this.post.setAlignment(Pos.CENTER);
		this.post.setMinSize(110, 120);
		this.post.setCursor(Cursor.HAND);
		this.post.setUserData(position);
		// Un poste caché par l'onglet d'un autre groupe ne garde pas sa place dans la grille.
		this.post.managedProperty().bind(this.post.visibleProperty());
		this.refresh();
	}

	public Pane getPost() {
		return this.post;
	}

	public int getPosition() {
		return this.position;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getGroup() {
		return this.group;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getClient() {
		return this.client;
	}

	/** Allume le poste pour ce nombre de secondes; 0 l'éteint. */
	public void power(int seconds) {
		this.time = Math.max(seconds, 0);
		this.on = this.time > 0;
		this.refresh();
	}

	public boolean isOn() {
		return this.on;
	}

	public void decrement(int seconds) {
		this.time = Math.max(this.time - seconds, 0);
		if (this.time == 0) this.on = false;
		this.refresh();
	}

	public int getTime() {
		return this.time;
	}

	public void setSecond(int seconds) {
		this.time = Math.max(seconds, 0);
		this.refresh();
	}

	public void forceOff() {
		this.on = false;
		this.time = 0;
		this.refresh();
	}

	public void clear() {
		this.client = "";
		this.forceOff();
	}

	private void refresh() {
		this.timeLabel.setText(this.on ? Componant.tmDisplay(this.time) : "Éteint");
		this.post.setStyle("-fx-padding : 5; -fx-background-radius : 5; -fx-background-color : " + (this.on ? "#43b594;" : "#d9d9d9;"));
	}
}

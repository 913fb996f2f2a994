/*
 * Table row model for a best-clients list. The constructor copies pseudo, cost, console and times
 * from a JSON object, with defaults for missing keys, and turns the minute count into readable
 * time text. setActions builds a button from a label.
 */
package app.belneria.graphics;

import javafx.scene.control.Button;

import org.json.simple.JSONObject;

public class TableBestClientLine {

	JSONObject list;
	String		pseudo, minutes, montant, console;
	Button		actions;

	TableBestClientLine	( JSONObject list ) {
		
		// Each value is cast to String, so a non-string value throws ClassCastException.
		pseudo = (String) list.getOrDefault("pseudo", "");
		montant = (String) list.getOrDefault("cost", "0");
		console = (String) list.getOrDefault("console", "0");
		minutes = (String) list.getOrDefault("times", "0");
		// "times" must parse as an integer, or Integer.valueOf throws NumberFormatException.
		minutes = minuteToTime( Integer.valueOf(minutes) );
	}
	public String getPseudo() {
		return pseudo;
	}
	public void setPseudo(String pseudo) {
		this.pseudo = pseudo;
	}
	public String getMinutes() {
		return minutes;
	}
	public void setMinutes(String minutes) {
		this.minutes = minutes;
	}
	public String getMontant() {
		return montant;
	}
	public void setMontant(String montant) {
		this.montant = montant;
	}
	public String getConsole() {
		return console;
	}
	public void setConsole(String console) {
		this.console = console;
	}
	public Button getActions() {
		return actions;
	}
	public void setActions(String btn) {
		this.actions = new Button( btn );
	}
	// Formats a number of minutes as "XhYYmin" style text
	public String minuteToTime( int value ) {
		int heure=0, minute=0;
		String s="";
		// Examples: 45 gives "45min", 120 gives "2h", 125 gives "2h:05min", and zero or negative
		// values give "".
		if( value > 0 ) {
			if(value < 60) {
				return s+=value+"min";
			}
			else {
				heure = value/60;
				minute = value-heure*60;
				s+= heure>0 ? heure+"h" : "";
				s+= minute>0 ? ":"+( minute < 10 ? "0":"")+minute+"min" : "";
				return s;
			}
		}
		return s;
	}
}

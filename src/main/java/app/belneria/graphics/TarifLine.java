/*
 * Tariff row holding a label plus a minute count and a price, taken from the first two entries of
 * a JSON array and stored as text.
 */
package app.belneria.graphics;

import org.json.simple.JSONArray;

public class TarifLine {
	
	private String label = null, minute = null, price = null;
	
	public TarifLine(String label, JSONArray obj) {
		this.label = label;
		// The array needs at least two entries, with index 0 as minutes and index 1 as price;
		// String.valueOf turns a null entry into "null".
		this.minute = String.valueOf( obj.get(0) );
		this.price = String.valueOf( obj.get(1) );
	}

	public String getLabel() {
		return this.label;
	}
	public String getMinute() {
		return this.minute;
	}
	public String getPrice() {
		return this.price;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	public void setMinute(String minute){
		this.minute = minute;
	}
	public void setPrice(String price) {
		this.price = price;
	}
}

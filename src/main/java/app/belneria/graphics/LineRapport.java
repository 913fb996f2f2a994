/*
 * Turns one HISTORYS row into display strings for the report table, the spreadsheet export and an
 * HTML table row. A null row leaves every field at its default, so the caller can fill a daily
 * total through setPrice and setDuree. Administrator ids become pseudos through a cache shared by
 * all lines.
 */
package app.belneria.graphics;

import app.belneria.componant.Componant;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Une ligne de l'historique (table HISTORYS) dans les rapports. Sans ligne (null), c'est une ligne
 * de total du jour, remplie par setPrice et setDuree.
 */
public class LineRapport {

	/**
	 * Static cache from ADMINS id to pseudo, shared by every line and never cleared. An id with no
	 * admin row is stored with an empty pseudo.
	 */
	static Map<String, String> admins = new HashMap<String, String>();

	int minute = 0;
	int price_ = 0;
	Date date_ = null;
	String date = "--", admin = "", client = "", action = "", duree = "", price = "", console = "", post = "", promo = "", reduction = "";

	LineRapport(Map<String, String> row) {
		if (row == null) return;
		String type = row.getOrDefault("HType", "");
		int value = toInt(row.get("HDuree"));
		// minute counts credited minutes only: a type 1 row with HDuree 30 gives 30, and any other
		// type gives 0.
		this.minute = type.equals("1") ? value : 0;
		this.price_ = toInt(row.get("HPrice"));
		// HDate is in seconds and is multiplied by 1000 for Date. A missing value gives the epoch.
		this.date_ = new Date(Long.parseLong(row.getOrDefault("HDate", "0")) * 1000);
		this.date = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(this.date_);
		this.admin = adminPseudo(row.getOrDefault("HAdmin", "0"));
		this.client = row.getOrDefault("HClient", "");
		switch (type) {
		case "1":
			this.action = "Crédité";
			break;
		case "2":
			this.action = "Allumé";
			break;
		case "3":
			this.action = "Éteint";
			break;
		case "4":
			this.action = "Punition";
			break;
		default:
			break;
		}
		// Une punition garde sa durée en secondes, un crédit en minutes.
		this.duree = type.equals("1") ? Componant.tmDisplay(value * 60L, true) : type.equals("4") ? Componant.tmDisplay(value, true) : "";
		this.price = row.getOrDefault("HPrice", "");
		this.console = row.getOrDefault("HConsole", "");
		this.post = row.getOrDefault("HPost", "");
		this.promo = row.getOrDefault("HCodePromo", "");
		// The reduction is shown only when the row carries a promo code.
		this.reduction = this.promo.isEmpty() ? "" : row.getOrDefault("HValuePromo", "");
	}

	private static int toInt(String text) {
		try {
			return Integer.parseInt(text);
		} catch (Exception e) {
			// Null, empty or non-numeric text counts as 0.
			return 0;
		}
	}

	/** Pseudo de l'administrateur; la liste est relue quand un id est inconnu. */
	private static String adminPseudo(String id) {
		// An unknown id reloads all of ADMINS in one query. putIfAbsent then records the id with
		// an empty pseudo, so the same unknown id does not trigger another reload.
		if (!admins.containsKey(id)) {
			List<Map<String, String>> list = new DB().select("ADMINS");
			for (Map<String, String> current : list) admins.put(current.get("id"), current.getOrDefault("pseudoAdmin", ""));
			admins.putIfAbsent(id, "");
		}
		return admins.get(id);
	}

	public String getDate() { return this.date; }
	public String getAdmin() { return this.admin; }
	public String getClient() { return this.client; }
	public String getAction() { return this.action; }
	public String getDuree() { return this.duree; }
	public String getPrice() { return this.price; }
	public String getConsole() { return this.console; }
	public String getPost() { return this.post; }
	public String getPromo() { return this.promo; }
	public String getReduction() { return this.reduction; }

	public void setPrice(String price) { this.price = price; }
	public void setDuree(String duree) { this.duree = duree; }

	/** Les neuf cellules de l'export, dans l'ordre des en-têtes de Settings.exportRapportExcel. */
	public String[] getExcelStringArrays() {
		// The order is date, action, admin, client, post, promo, reduction, price, duration;
		// console is left out.
		return new String[] {this.date, this.action, this.admin, this.client, this.post, this.promo, this.reduction, this.price, this.duree};
	}

	public String getTdString() {
		StringBuilder tr = new StringBuilder("<tr>");
		// Each cell is HTML-escaped, so a client name containing < or & appears literally in the
		// page.
		for (String cell : this.getExcelStringArrays()) tr.append("<td class=\"center\">").append(escape(cell)).append("</td>");
		return tr.append("</tr>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}

/*
 * Manages temporary client rows in the CLIENTS table through the inherited select and delete
 * helpers. New pseudonyms are "CT-" followed by a random-length run of characters drawn from
 * alphaNumber, and a new one is generated until select finds no row with that pseudoClient.
 * deleteClientTempoNoTime looks up a temporary client by pseudonym and sums the integer values of
 * the JSON object in its timesClient column. It deletes the row when the sum is zero.
 */
package app.belneria.componant;

import app.belneria.graphics.DB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ClientTempo extends DB{
	String[] alphaNumber = {"9","A","K","L","M","B","V","W","X","C","D","8","5","E","F","G","H","I","J","7","6","N","O","P","Q","3","2","R","S","T","1","0","U","Y","Z","4"};
	/**
	 * Kept as a field because the forEach lambda below cannot assign a local variable; it is reset
	 * to zero before each client is summed.
	 */
	private int minutes = 0;
	
	public String generateNewUserPseudo() {
		String newPseudo = "CT-";
		// The loop below runs maxLength+1 times, so 3 gives four characters after "CT-".
		int maxLength = Componant.rand(3, 5);
		for (int i = 0; i <= maxLength; i++) {
			int cha = Componant.rand(0, alphaNumber.length-1);
			newPseudo+=alphaNumber[cha];
		}
		// On a collision the method calls itself, which means a new database query for each retry.
		return (checkPseudoExist(newPseudo)) ? generateNewUserPseudo() : newPseudo;
	}
	
	public boolean checkPseudoExist(String pseudo) {
		List<Map<String, String>> exists = select("CLIENTS", new HashMap<String, String>() {{
			put("pseudoClient", pseudo);
		}}, "LIMIT 1");
		if(exists.size() > 0) {
			return true;
		}
		return false;
	}

	public boolean deleteClientTempoNoTime(String pseudo) throws ParseException {
		List<Map<String, String>> clients = select("CLIENTS", new HashMap<String, String>() {{
			put("tempoClient", "1");
			put("pseudoClient", pseudo);
		}}, "LIMIT 1");
		List<Map<String, String>> deleteList = new ArrayList<Map<String, String>>();
		for (int k = 0; k < clients.size(); k++) {
			Map<String, String> current_ = clients.get(k);
			JSONParser parset = new JSONParser();
			JSONObject lspt = (JSONObject)parset.parse( current_.get("timesClient") );
			minutes = 0;
			lspt.keySet().forEach(key ->{
				// Each value is turned into text and then parsed, so {"a":15,"b":0} sums to 15 and
				// the row is kept.
				int time = Integer.parseInt(lspt.getOrDefault(key, 0)+"");
				minutes+=time;
			});
			if(minutes == 0) {
				deleteList.add(new HashMap<String, String>() {{
					put("id", current_.get("id"));
				}});
			}
		}
		// Returns true only when at least one zero-time row was queued for deletion.
		if(deleteList.size() > 0) {
			delete("CLIENTS", deleteList);
			return true;
		}
		return false;
	}
}

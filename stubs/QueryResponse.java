import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.GsonBuilder;

/**
 * Replacement of the MCQuery library's stat answer: the fields of a basic or full stat and its players.
 */
public class QueryResponse {
	
	private final Map<String, String> values;
	private final ArrayList<String> players;
	
	QueryResponse(Map<String, String> values, ArrayList<String> players) {
		this.values = values;
		this.players = players;
	}
	
	public String getMOTD() {
		return values.get("hostname");
	}
	
	public int getOnlinePlayers() {
		return Integer.parseInt(values.get("numplayers"));
	}
	
	public int getMaxPlayers() {
		return Integer.parseInt(values.get("maxplayers"));
	}
	
	public ArrayList<String> getPlayerList() {
		return players;
	}
	
	/**
	 * The stat's fields and, under "players", its player names, as one JSON object.
	 */
	public String asJSON() {
		Map<String, Object> json = new LinkedHashMap<String, Object>(values);
		json.put("players", players);
		return new GsonBuilder().disableHtmlEscaping().create().toJson(json);
	}

}

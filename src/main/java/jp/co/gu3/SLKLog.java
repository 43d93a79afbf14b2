package jp.co.gu3;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One posted log. The identifier is new for each log; storage names a file after the first log's
 * identifier and finds it again by it.
 */
public class SLKLog {

	private final String identifier = UUID.randomUUID().toString();
	private final String tag;
	private final Date date;
	private final int level;
	private final String description;
	private final Map<String, String> paramDic;

	public SLKLog(String tag, Date date, int level, String description, Map<String, String> paramDic) {
		this.tag = tag;
		this.date = date;
		this.level = level;
		this.description = description;
		this.paramDic = paramDic;
	}

	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("identifier", identifier);
			json.put("tag", tag);
			json.put("date", date.getTime());
			json.put("level", level);
			json.put("description", description);
			json.put("params", new JSONObject(paramDic));
		} catch (JSONException e) {
			SLKDebug.e("SLKLog: " + e.getMessage());
		}
		return json;
	}
}

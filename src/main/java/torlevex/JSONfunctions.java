package torlevex;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class JSONfunctions {

	/** GETs url and parses the body (UTF-8) as a JSON object; null when either fails. */
	public static JSONObject getJSONfromURL(String url) {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(new HttpGet(url));
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			return new JSONObject(body);
		} catch (Exception e) {
			Log.e("JSONfunctions", "Error getting or parsing " + url + ": " + e.toString());
			return null;
		}
	}
}

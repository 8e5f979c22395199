package com.ixrorel.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the Facebook REST API: every call is signed with the md5 of its sorted name=value pairs
 * and the secret, and answers JSON. The session comes from auth.getSession with the code that the
 * user typed on the Connect screen and is kept in the app's preferences, so that Connect and a
 * later share use the same one. The API's address is the system property "facebook.api", so that
 * runs and tests can point it at a local server.
 */
public class FacebookClient {

	static final String API_KEY = "YOUR_FACEBOOK_API_KEY";
	static final String API_SECRET = "YOUR_FACEBOOK_API_SECRET";
	static final String SESSION_KEY = "FACEBOOK_SESSION_KEY";
	static final String SESSION_UID = "FACEBOOK_UID";

	public String mName;
	private String mSessionKey;
	private String mUid;
	private boolean mCanPublish;
	private SharedPreferences mSharedPreferences;

	public FacebookClient(Context context){
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	//Loads the stored session, if there is one
	public void init(){
		mSessionKey = mSharedPreferences.getString(SESSION_KEY, null);
		mUid = mSharedPreferences.getString(SESSION_UID, null);
	}

	public boolean ready(){
		return mSessionKey != null;
	}

	public void reset(){
		mSessionKey = null;
		mUid = null;
		mCanPublish = false;
		mSharedPreferences.edit().remove(SESSION_KEY).remove(SESSION_UID).commit();
	}

	//Exchanges the code from code_gen.php for a session and stores it
	public void getSession(String code) throws IOException, NoSuchAlgorithmException, JSONException{
		JSONObject session = new JSONObject(call("auth.getSession", "auth_token", code));
		mSessionKey = session.getString("session_key");
		mUid = session.getString("uid");
		mSharedPreferences.edit().putString(SESSION_KEY, mSessionKey).putString(SESSION_UID, mUid).commit();
	}

	public boolean isAppUser() throws IOException, NoSuchAlgorithmException, JSONException{
		return Boolean.parseBoolean(call("users.isAppUser", "uid", mUid).trim());
	}

	public void initCurrentUser() throws IOException, NoSuchAlgorithmException, JSONException{
		mName = new JSONArray(call("users.getInfo", "uids", mUid, "fields", "name")).getJSONObject(0).getString("name");
	}

	public void checkPermissions() throws IOException, NoSuchAlgorithmException, JSONException{
		mCanPublish = Boolean.parseBoolean(call("users.hasAppPermission", "uid", mUid, "ext_perm", "publish_stream").trim());
	}

	//Returns false, and posts nothing, while publish_stream is not granted
	public boolean publishFeed(String distance) throws IOException, NoSuchAlgorithmException, JSONException{
		if( !mCanPublish ){
			return false;
		}
		call("stream.publish", "uid", mUid, "message", "I just shot my pet " + distance + " feet while playing Kitten Cannon for Android.");
		return true;
	}

	static String sign(Map<String, String> params) throws NoSuchAlgorithmException, IOException{
		StringBuilder base = new StringBuilder();
		for( Map.Entry<String, String> param : params.entrySet() ){
			base.append(param.getKey()).append('=').append(param.getValue());
		}
		base.append(API_SECRET);
		byte[] md5 = MessageDigest.getInstance("MD5").digest(base.toString().getBytes("UTF-8"));
		return String.format("%032x", new BigInteger(1, md5));
	}

	//Posts a signed call; an error answer is thrown with its error_msg
	private String call(String method, String... args) throws IOException, NoSuchAlgorithmException, JSONException{
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("method", method);
		params.put("api_key", API_KEY);
		params.put("v", "1.0");
		params.put("format", "JSON");
		params.put("call_id", String.valueOf(System.currentTimeMillis()));
		if( mSessionKey != null ){
			params.put("session_key", mSessionKey);
		}
		for( int i = 0; i < args.length; i += 2 ){
			params.put(args[i], args[i + 1]);
		}
		params.put("sig", sign(params));

		List<NameValuePair> form = new ArrayList<NameValuePair>();
		for( Map.Entry<String, String> param : params.entrySet() ){
			form.add(new BasicNameValuePair(param.getKey(), param.getValue()));
		}
		HttpPost post = new HttpPost(System.getProperty("facebook.api", "http://api.facebook.com/restserver.php"));
		post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		// Plain http only: the TLS socket factory of this HttpClient clashes with the platform's legacy org.apache.http classes
		CloseableHttpClient client = HttpClients.createMinimal(new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.INSTANCE).build()));
		String answer;
		try{
			answer = EntityUtils.toString(client.execute(post).getEntity(), "UTF-8");
		}finally{
			client.close();
		}
		if( answer.startsWith("{") && new JSONObject(answer).has("error_code") ){
			throw new IOException(new JSONObject(answer).getString("error_msg"));
		}
		return answer;
	}
}

/*
 * Signs a user in to Mail.ru through a WebView OAuth dialog, then fetches their profile with a
 * signed users.getInfo call. Login starts GameSystemWebviewActivity with the dialog URL and the
 * success prefix. onActivityResult, forwarded by the host activity, takes both access_token and
 * x_mailru_vid from the redirect. RequestUserInfo needs both values and the app key from Login,
 * because they make up the request signature. Its blocking GET sets the HasUserInfo flag on every
 * outcome.
 */
package com.oblalor.gamesystem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.EOFException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GameSystemLoginsMM
{
	private static final String AUTH_URL1 = "https://connect.mail.ru/oauth/authorize?client_id=";
	private static final String AUTH_URL2 = "&response_type=token&redirect_uri=http%3A%2F%2Fconnect.mail.ru%2Foauth%2Fsuccess.html";
	/**
	 * The redirect_uri in AUTH_URL2 is this URL, percent-encoded and without the '#'. A returned
	 * URL contains it only after the dialog redirects there with the token in the fragment.
	 */
	private static final String AUTH_OK_URL = "http://connect.mail.ru/oauth/success.html#";
	private static final String REST_API_URL = "https://www.appsmail.ru/platform/api";
	/**
	 * Request code 10 keeps this class's WebView result apart from GameSystemLoginsFB, which uses
	 * 11.
	 */
	static final int WEBVIEW_ACTIVITY_TYPE = 10;

	private Activity m_activity = null;
	private boolean m_loginFinished = false;
	private boolean m_hasUserInfo = false;
	private String m_redirectURL = "";
	private String m_accessToken = null;
	private String m_userID = "";
	private String m_userName = "";
	private String m_userPhoto = "";
	private String m_appID = "";
	private String m_appKey = "";
	private String m_vid = "";

	public GameSystemLoginsMM(Activity activity) {
		this.m_activity = activity;
	}
	/**
	 * Both token and vid are cleared first, so a result without AUTH_OK_URL leaves IsLoginSuccess
	 * false and no stale vid for signing.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean retVal = false;

		if (requestCode == WEBVIEW_ACTIVITY_TYPE) {
			String res = data.getExtras().getString("result");

			m_loginFinished = true;
			m_accessToken = null;
			m_vid = "";
			if (res.contains(AUTH_OK_URL)) {
				m_accessToken = GetUrlParam(res, "access_token");
				// The vid is the user id from the redirect fragment. It is needed only as the
				// prefix of the signature in RequestUserInfo.
				m_vid = GetUrlParam(res, "x_mailru_vid");
			}

			retVal = true;
		}

		return retVal;
	}
	public void Login(String appID, String appKey)
	{
		String auth_url = AUTH_URL1;
		m_appID = appID;
		m_appKey = appKey;
		m_loginFinished = false;

		auth_url += appID;
		auth_url += AUTH_URL2;

		Bundle data = new Bundle();
		data.putString("auth_url", auth_url);
		data.putString("auth_ok_url", AUTH_OK_URL);

		Intent intent = new Intent(m_activity, GameSystemWebviewActivity.class);
		intent.putExtras(data);
		m_activity.startActivityForResult(intent, WEBVIEW_ACTIVITY_TYPE);
	}
	public boolean IsLoginFinished()
	{
		return m_loginFinished;
	}
	public boolean IsLoginSuccess()
	{
		return m_accessToken != null;
	}
	/**
	 * Expects a successful login: m_vid, m_accessToken and m_appKey all enter the signature. The
	 * name=value pairs are joined in alphabetical order with no separators and must match the
	 * query sent. With vid "v", app "1", token "t" and key "k", the call hashes
	 * "vapp_id=1method=users.getInfosecure=0session_key=tk".
	 */
	public void RequestUserInfo()
	{
		// signature: MD5 of vid + sorted "name=value" params + secret key
		String signParams = "app_id="+m_appID+"method=users.getInfosecure=0session_key="+m_accessToken;
		String sig = MD5(m_vid + signParams + m_appKey);

		String url = REST_API_URL;
		url += "?method=users.getInfo";
		url += "&app_id="+m_appID;
		url += "&secure=0";
		url += "&session_key="+m_accessToken;
		url += "&sig="+sig;

		String response = Execute_GET(url);

		JSONObject data = null;
		try {
			// The response is parsed as an object first. If that fails, it is parsed as an array
			// whose first element holds the user. If both fail, only the second exception is
			// logged.
			data = new JSONObject(response);
		}
		catch (Exception e) {
			try {
				JSONArray arr = new JSONArray(response);
				data = arr.getJSONObject(0);
			}
			catch (Exception e2) {
				Log.e("GameSystem-java", "------- MM RequestUserInfo, Exception: "+e2.toString());
			}
		}

		// A failed parse or a reply carrying an "error" field still sets m_hasUserInfo, so pollers
		// stop waiting, and the user fields are left unchanged.
		if (data == null) {
			m_hasUserInfo = true;
			return;
		}

		String error = data.optString("error", "");
		if (!error.isEmpty()) {
			Log.i("GameSystem-java", "------- MM RequestUserInfo, error: "+error);
			m_hasUserInfo = true;
			return;
		}
		m_userID = GetStringFromJSON(data, "uid");
		// Missing keys yield "" from GetStringFromJSON, never null.
		m_userPhoto = GetStringFromJSON(data, "pic_128");

		String firstName = GetStringFromJSON(data, "first_name");
		String lastName = GetStringFromJSON(data, "last_name");
		boolean bFirstName = (firstName != null && !firstName.isEmpty());
		boolean bLastName = (lastName != null && !lastName.isEmpty());

		if (bFirstName && bLastName) {
			m_userName = firstName;
			m_userName += " ";
			m_userName += lastName;
		}
		else if (bFirstName) {
			m_userName = firstName;
		}
		else if (bLastName) {
			m_userName = lastName;
		}

		m_hasUserInfo = true;
	}
	public boolean HasUserInfo()
	{
		return m_hasUserInfo;
	}
	/**
	 * m_vid is not reset here; the next onActivityResult for this class replaces it.
	 */
	public void Logout()
	{
		ClearWebViewCookies();

		m_loginFinished = false;
		m_hasUserInfo = false;
		m_accessToken = null;
		m_userID = "";
		m_userName = "";
		m_userPhoto = "";
	}
	public String GetAccessToken() {
		return m_accessToken;
	}
	public String GetUserID() {
		return m_userID;
	}
	public String GetUserName() {
		return m_userName;
	}
	public String GetUserPhoto() {
		return m_userPhoto;
	}

	private String GetStringFromJSON(JSONObject obj, String key)
	{
		String retVal = "";

		try {
			retVal = obj.getString(key);
		}
		catch (Exception e) {}

		return retVal;
	}

	/**
	 * The signature must be lowercase hex. Each byte is masked with 0xFF and printed with %02x, so
	 * byte -1 becomes "ff" and the result has 32 characters. Input bytes use the default charset,
	 * and a failure gives "".
	 */
	public static String MD5(String input)
	{
		String retVal = "";

		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(input.getBytes());
			byte[] messageDigest = algorithm.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<messageDigest.length; i++) hexString.append(String.format("%02x", (0xFF & messageDigest[i])));

			retVal = hexString+"";
		}
		catch (Exception e) {}

		return retVal;
	}
	/**
	 * Returns the body text, or "ERROR" on any exception, which then fails JSON parsing in
	 * RequestUserInfo.
	 */
	private String Execute_GET(String url)
	{
		String retVal = "";

		try {
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Content-type", "text/xml");

			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpget);

			HttpEntity entity = response.getEntity();
			int arraySize = (int)entity.getContentLength();
			// A length of -1 (not given) or 0 takes the streaming path and is decoded as UTF-8.
			// Otherwise an exact-size buffer is filled by repeated reads, because one read may
			// return fewer bytes, and is decoded with the default charset.
			if (arraySize <= 0) {
				retVal = EntityUtils.toString(entity, "UTF-8");
				entity.consumeContent();
				return retVal;
			}

			byte[] data_ptr = new byte[arraySize];
			InputStream instream = entity.getContent();
			int total = arraySize;
			int n = 0;
			int count = 0;
			do
			{
				n = instream.read(data_ptr, count, total);
				if (n < 0) throw new EOFException("Response ended after " + count + " of " + arraySize + " bytes");
				if (n > 0)
				{
					count += n;
					total -= n;
				}
			} while (total > 0);
			instream.close();

			retVal = new String(data_ptr);

			entity.consumeContent();
		}
		catch (Exception ex) {
			retVal = "ERROR";
		}

		return retVal;
	}
	/**
	 * Returns the text between the '=' after the first match of paramName and the next '&'. For
	 * "#access_token=a&x_mailru_vid=42", asking for "x_mailru_vid" yields "42"; an absent name
	 * gives "".
	 */
	private String GetUrlParam(String url, String paramName)
	{
		String retVal = "";

		int idx = url.indexOf(paramName);

		if (idx < 0) {
			retVal = "";
		}
		else {
			// skip the parameter name and the '=' after it
			idx += (paramName.length()+1);
			for (int i=idx; i<url.length(); i++) {
				char ch = url.charAt(i);
				if (ch == '&') break;
				retVal += ch;
			}
		}

		return retVal;
	}

	/**
	 * Removes all WebView cookies so a later Login does not reuse the signed-in web session. The
	 * final sync() writes the removals out.
	 */
	private void ClearWebViewCookies()
	{
		CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(m_activity);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieSyncMngr.startSync();
		cookieManager.removeAllCookie();
		cookieManager.removeSessionCookie();
		cookieSyncMngr.stopSync();
		cookieSyncMngr.sync();
	}
}

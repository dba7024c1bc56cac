/*
 * Signs a user in to Facebook through a WebView OAuth dialog and then reads their id, name and
 * picture from the Graph API. Login builds the dialog URL and starts GameSystemWebviewActivity for
 * a result. The host activity must pass its onActivityResult here, which ends the login and pulls
 * access_token out of the returned redirect URL. Callers poll IsLoginFinished and IsLoginSuccess,
 * then call RequestUserInfo, which uses the stored token in a blocking HTTP GET and sets the flag
 * read by HasUserInfo. Logout clears WebView cookies and the per-user fields.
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
import org.json.JSONObject;

public class GameSystemLoginsFB
{
	private static final String AUTH_URL1 = "https://www.facebook.com/v2.8/dialog/oauth?client_id=";
	private static final String AUTH_URL2 = "&response_type=token&redirect_uri=https://www.facebook.com/connect/login_success.html";
	private static final String AUTH_OK_URL = "https://www.facebook.com/connect/login_success.html#";
	private static final String REST_API_URL = "https://graph.facebook.com/me";
	/**
	 * Request code for the WebView activity. It differs from the 10 used by GameSystemLoginsMM, so
	 * each class claims only its own result.
	 */
	static final int WEBVIEW_ACTIVITY_TYPE = 11;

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

	public GameSystemLoginsFB(Activity activity) {
		this.m_activity = activity;
	}
	/**
	 * Returns true only for this class's request code, telling the caller the result was consumed.
	 * Any result string that lacks AUTH_OK_URL still finishes the login but leaves the token null,
	 * so IsLoginSuccess then returns false.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean retVal = false;

		Log.i("gamesystem-logins-fb", "...on activity result");
		Log.i("gamesystem-logins-fb", "requestCode [" + requestCode + "]");
		Log.i("gamesystem-logins-fb", "resultCode [" + resultCode + "]");

		if (requestCode == WEBVIEW_ACTIVITY_TYPE) {
			String res = data.getExtras().getString("result");

			m_loginFinished = true;
			m_accessToken = null;
			if (res.contains(AUTH_OK_URL)) {
				// For a result ending in "login_success.html#access_token=abc&expires_in=60",
				// GetUrlParam returns "abc".
				m_accessToken = GetUrlParam(res, "access_token");
			}

			retVal = true;
		}

		return retVal;
	}
	/**
	 * m_loginFinished is reset before the launch, so a caller polling IsLoginFinished waits for
	 * the new result. The old token stays until that result arrives. With appID "123", the dialog
	 * URL is AUTH_URL1 + "123" + AUTH_URL2.
	 */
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

		Log.i("gamesystem-logins-fb", "appId [" + m_appID+"]");
		Log.i("gamesystem-logins-fb", "Auth Url [" + auth_url+"]");
		Log.i("gamesystem-logins-fb", "Auth Ok Url [" + AUTH_OK_URL+"]");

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
	 * Runs synchronously on the calling thread and expects a token from a successful login; the
	 * token is appended to the query unencoded. A network failure makes Execute_GET return
	 * "ERROR", which, like any non-JSON body, fails the parse. m_hasUserInfo is still set and the
	 * user fields keep their previous values, so HasUserInfo means "request done", not "request
	 * succeeded".
	 */
	public void RequestUserInfo()
	{
		String url = REST_API_URL;
		url += "?fields=id,first_name,last_name,picture";
		url += "&access_token="+m_accessToken;

		String response = Execute_GET(url);

		JSONObject data = null;
		try {
			data = new JSONObject(response);
		}
		catch (Exception e) {}

		if (data == null) {
			m_hasUserInfo = true;
			return;
		}

		m_userID = GetStringFromJSON(data, "id");
		// The photo URL is read from the nested path picture.data.url; a missing level at any
		// depth yields "".
		m_userPhoto = GetStringFromJSON(data, "picture", "data", "url");

		String firstName = GetStringFromJSON(data, "first_name");
		String lastName = GetStringFromJSON(data, "last_name");
		// GetStringFromJSON returns "" rather than null for a missing key, so emptiness decides.
		// First "Ann" and last "Lee" give "Ann Lee". With neither name, m_userName keeps its old
		// value.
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
	 * Removing the cookies drops the WebView's stored session, so a later Login does not carry the
	 * previous one. m_appID and m_appKey are kept.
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
	private String GetStringFromJSON(JSONObject obj, String key1, String key2, String key3)
	{
		String retVal = "";

		try {
			JSONObject obj1 = obj.getJSONObject(key1);
			JSONObject obj2 = obj1.getJSONObject(key2);
			retVal = obj2.getString(key3);
		}
		catch (Exception e) {}

		return retVal;
	}

	/**
	 * Hashes the input's bytes in the platform default charset and writes each digest byte as two
	 * lowercase hex digits, giving 32 characters. The 0xFF mask turns byte -1 into "ff", and %02x
	 * pads byte 5 to "05". Returns "" if hashing throws.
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
	 * Sends one GET with a new DefaultHttpClient and returns the body as text. Any exception
	 * returns the literal "ERROR", which callers then fail to parse as JSON.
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
			// A non-positive length means no Content-Length was given (reported as -1) or the body
			// is empty. In that case the whole stream is decoded as UTF-8.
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
				// read may return fewer bytes than asked. The loop therefore advances count and
				// shrinks total until all arraySize bytes are in; for example, 1000 bytes may
				// arrive as 600 then 400.
				n = instream.read(data_ptr, count, total);
				if (n < 0) throw new EOFException("Response ended after " + count + " of " + arraySize + " bytes");
				if (n > 0)
				{
					count += n;
					total -= n;
				}
			} while (total > 0);
			instream.close();

			// Unlike the branch above, these bytes are decoded with the platform default charset.
			retVal = new String(data_ptr);

			entity.consumeContent();
		}
		catch (Exception ex) {
			retVal = "ERROR";
		}

		return retVal;
	}
	/**
	 * Takes the first occurrence of paramName anywhere in url and returns the characters after the
	 * following '=', up to the next '&' or the end. For "#access_token=abc&x=1", the start moves
	 * 12+1 past the match and yields "abc". The value is not URL-decoded, and an absent name gives
	 * "".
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
	 * startSync and stopSync bracket the removals, and the final sync() writes the emptied cookie
	 * store out.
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

/*
 * Signs a user in to Odnoklassniki through its Android SDK and then loads the current user's
 * profile. Login creates the SDK instance and first asks it to check stored tokens. If that yields
 * no token, it requests authorization, whose outcome arrives through onActivityResult. Both paths
 * set the token and m_loginFinished inside SDK callbacks, which IsLoginFinished and IsLoginSuccess
 * report. RequestUserInfo, Logout and the onActivityResult path all use the instance made in
 * Login, so Login must come first.
 */
package com.oblalor.gamesystem;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkListener;
import ru.ok.android.sdk.OkRequestMode;
import ru.ok.android.sdk.util.OkAuthType;

public class GameSystemLoginsOK
{
	private Activity m_activity = null;
	private boolean m_loginFinished = false;
	private boolean m_hasUserInfo = false;
	private String m_redirectURL = "";
	private String m_accessToken = null;
	private String m_userID = "";
	private String m_userName = "";
	private String m_userPhoto = "";
	private Odnoklassniki m_odnoklassniki = null;

	public GameSystemLoginsOK(Activity activity) {
		this.m_activity = activity;
	}
	/**
	 * Handles only results the SDK recognises as its OAuth request; returns false when no SDK
	 * instance exists yet. Both listener outcomes finish the login. Only a success reply that
	 * contains access_token leaves a token, so IsLoginSuccess becomes true only then.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean retVal = false;

		if (Odnoklassniki.hasInstance()) {
			if (Odnoklassniki.getInstance().isActivityRequestOAuth(requestCode)) {
				Odnoklassniki.getInstance().onAuthActivityResult(requestCode, resultCode, data, new OkListener() {
					@Override
					public void onSuccess(final JSONObject json) {
						try {
							m_accessToken = json.getString("access_token");
							m_loginFinished = true;
						}
						catch (Exception e) {
							m_accessToken = null;
							m_loginFinished = true;
						}
					}

					@Override
					public void onError(String error) {
						m_accessToken = null;
						m_loginFinished = true;
					}
				});

				retVal = true;
			}
		}

		return retVal;
	}
	public void Login(String appID, String appKey)
	{
		m_redirectURL = "okauth://ok";
		m_redirectURL += appID;

		m_loginFinished = false;
		m_odnoklassniki = Odnoklassniki.createInstance(m_activity, appID, appKey);
		m_odnoklassniki.checkValidTokens(new OkListener() {
			@Override
			public void onSuccess(final JSONObject json) {
				try {
					m_accessToken = json.getString("access_token");
					m_loginFinished = true;
				}
				catch (Exception e) {
					m_odnoklassniki.requestAuthorization(m_activity, m_redirectURL, OkAuthType.ANY, "VALUABLE_ACCESS");
				}
			}

			@Override
			public void onError(String e) {
				m_odnoklassniki.requestAuthorization(m_activity, m_redirectURL, OkAuthType.ANY, "VALUABLE_ACCESS");
			}
		});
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
	 * The flag is cleared before the background work starts, so HasUserInfo stays false until it
	 * ends. doInBackground runs the SDK request off the UI thread, and onPostExecute parses the
	 * reply on the UI thread. A thrown request returns null, and that null path also sets the
	 * flag.
	 */
	public void RequestUserInfo()
	{
		m_hasUserInfo = false;
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String retVal = null;

				try {
					m_userID = "";
					m_userName = "";
					m_userPhoto = "";

					retVal = m_odnoklassniki.request("users.getCurrentUser", null, OkRequestMode.getDEFAULT());
				}
				catch (Exception e) {
					m_hasUserInfo = true;
				}

				return retVal;
			}

			@Override
			protected void onPostExecute(String data) {
				if (data == null) {
					m_hasUserInfo = true;
					return;
				}

				JSONObject json = null;
				try {
					json = new JSONObject(data);
				}
				catch (Exception e) {}

				if (json == null) {
					m_hasUserInfo = true;
					return;
				}

				// An error_code is only logged. Parsing still runs, and missing keys give "", so
				// the user fields end up empty.
				String error_code = GetStringFromJSON(json, "error_code");
				if (!error_code.isEmpty()) {
					Log.i("GameSystemLoginsOK", "RequestUserInfodata, error: "+data);
				}

				m_userID = GetStringFromJSON(json, "uid");
				m_userPhoto = GetStringFromJSON(json, "pic_1");

				String firstName = GetStringFromJSON(json, "first_name");
				String lastName = GetStringFromJSON(json, "last_name");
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
		}.execute();
	}
	public boolean HasUserInfo()
	{
		return m_hasUserInfo;
	}
	/**
	 * Clears the SDK's stored tokens, so the next Login's token check fails and authorization is
	 * requested again. Needs a prior Login, since m_odnoklassniki starts out null.
	 */
	public void Logout()
	{
		m_odnoklassniki.clearTokens();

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

	/**
	 * Returns "" instead of throwing when the key is absent or unreadable, so callers test only
	 * for emptiness.
	 */
	private String GetStringFromJSON(JSONObject obj, String key)
	{
		String retVal = "";

		try {
			retVal = obj.getString(key);
		}
		catch (Exception e) {}

		return retVal;
	}
}

/*
 * Wraps VK SDK login and profile lookup behind flags that a caller polls. Login starts an
 * asynchronous session wake-up or an interactive login. The callbacks set m_loginFinished and
 * m_accessToken, so the caller waits for IsLoginFinished and then checks IsLoginSuccess. An
 * interactive login reports back only through onActivityResult, which the host activity has to
 * forward. RequestUserInfo works the same way with m_hasUserInfo and the id, name and photo
 * getters, and Logout resets all of this state.
 */
package com.oblalor.gamesystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONObject;

public class GameSystemLoginsVK {
    /**
     * Static, so one tracker serves every instance; OnCreate creates and starts it, and its change
     * callback does nothing.
     */
    private static VKAccessTokenTracker m_vkAccessTokenTracker = null;

    private Activity m_activity = null;
    private boolean m_loginFinished = false, m_hasUserInfo = false;
    private String m_accessToken = null, m_userID = "", m_userName = "", m_userPhoto = "";

    public GameSystemLoginsVK(Activity activity) {
        m_activity = activity;
    }

    /**
     * Returns the SDK's answer to whether this result belonged to VK login. Success stores the
     * token string, and an error stores null, so IsLoginSuccess can tell them apart. Both paths
     * mark the login finished.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                m_accessToken = res != null ? res.accessToken : null;
                m_loginFinished = true;
            }

            @Override
            public void onError(VKError error) {
                m_accessToken = null;
                m_loginFinished = true;
            }
        });
    }

    public void Login() {
        // Cleared before the asynchronous wake-up so a poller cannot see the finished flag left by
        // an earlier attempt.
        m_loginFinished = false;
        VKSdk.wakeUpSession(m_activity, new VKCallback<VKSdk.LoginState>() {
            @Override
            public void onResult(VKSdk.LoginState res) {
                switch (res) {
                    case LoggedOut:
                        // Asks for an empty scope string; this attempt finishes only through
                        // onActivityResult, not in this callback.
                        VKSdk.login(m_activity, "");
                        break;
                    case LoggedIn:
                        VKAccessToken token = VKSdk.getAccessToken();
                        m_accessToken = token != null ? token.accessToken : null;
                        m_loginFinished = true;
                        // Any other login state matches no case and leaves m_loginFinished false.
                        break;
                }
            }

            @Override
            public void onError(VKError error) {
                m_accessToken = null;
                m_loginFinished = true;
            }
        });
    }

    public boolean IsLoginFinished() {
        return m_loginFinished;
    }

    /**
     * Means something only once IsLoginFinished is true; success is simply a non-null token
     * string.
     */
    public boolean IsLoginSuccess() {
        return m_accessToken != null;
    }

    public void RequestUserInfo() {
        VKRequest request = VKApi.users().get(VKParameters.from("fields", "id,first_name,last_name,photo_100") );
        // Cleared before the request runs, and every listener path sets it true again, so
        // HasUserInfo turns true once this request has ended, whether it worked or failed.
        m_hasUserInfo = false;
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // Cleared first so a failed or partial response leaves empty strings rather than
                // the previous user's values.
                m_userID = ""; m_userName = ""; m_userPhoto = "";

                if( response != null && response.json != null ) {
                    JSONObject data = null;
                    // Expects a body shaped like {"response":[{...}]}; a missing array or element
                    // leaves data null, and the fields stay empty.
                    try { data = response.json.getJSONArray("response").getJSONObject(0); } catch (Exception ex) {}

                    if( data==null ) { m_hasUserInfo = true; return; }

                    m_userID = GetStringFromJSON( data, "id" );
                    m_userPhoto = GetStringFromJSON( data, "photo_100" );

                    String first_name = GetStringFromJSON( data, "first_name" );
                    String last_name = GetStringFromJSON( data, "last_name" );

                    // Joins the parts that are present, for example "Ann" and "Lee" give "Ann
                    // Lee", and "Ann" and "" give "Ann". If both are empty, the name stays "".
                    boolean hasFirst = first_name != null && !first_name.isEmpty();
                    boolean hasLast = last_name != null && !last_name.isEmpty();
                    if( hasFirst && hasLast ) {
                        m_userName = first_name;
                        m_userName += " ";
                        m_userName += last_name;
                    }
                    else if( hasFirst ) m_userName = first_name;
                    else if( hasLast ) m_userName = last_name;

                    m_hasUserInfo = true;
                }
                else m_hasUserInfo = true;
            }

            @Override
            public void onError(VKError error) {
                m_userID = ""; m_userName = ""; m_userPhoto = "";
                m_hasUserInfo = true;
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) { }
        } );
    }

    public boolean HasUserInfo() {
        return m_hasUserInfo;
    }

    public void Logout() {
        VKSdk.logout();
        m_loginFinished = false; m_hasUserInfo = false; m_accessToken = null;
        m_userID = ""; m_userName = ""; m_userPhoto = "";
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
     * Any exception, such as a missing key, yields the empty string.
     */
    private String GetStringFromJSON( JSONObject obj, String name ) {
        String res = "";
        try{ res = obj.getString(name); }
        catch( Exception ex ) { }
        return res;
    }

    /**
     * Static set-up that starts the token tracker and then initializes the SDK; any exception is
     * only logged at info level.
     */
    public static void OnCreate( Context ctx ) {
        try {
            m_vkAccessTokenTracker = new VKAccessTokenTracker() {
                @Override
                public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
                }
            };
            m_vkAccessTokenTracker.startTracking();
            VKSdk.initialize(ctx);
        }
        catch( Exception ex ) {
            Log.i( "GameSystemLoginsVK", "VKSDK error - " + ex.toString() );
        }
    }
}

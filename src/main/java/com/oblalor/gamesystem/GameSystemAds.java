/*
 * Keeps reward-video state for native callers: an app key and user id held as text, plus flags for
 * whether a video is available and whether a reward is waiting. initRewardVideo and setUserId fill
 * in the identity, and isRewardVideoRewarded hands out a waiting reward one time only. The
 * lifecycle methods, called by the activity, only log.
 */
package com.oblalor.gamesystem;

import android.app.Activity;
import android.util.Log;

public class GameSystemAds
{
    private final String TAG = "GameSystemAds";
    private final String FALLBACK_USER_ID = "userId";

    private Activity m_activity = null;
    /**
     * Placeholder key, replaced when initRewardVideo is called.
     */
    private String   m_app_key = "YOUR_ADS_APP_KEY";
    private String 	 m_user_id;
    private int	     m_dynamic_user_id;
    private boolean  m_reward_video_availabel = false;
    private boolean  m_reward_video_rewarded = false;

    private boolean  m_is_init = false;

    public GameSystemAds(Activity act)
    {
        m_activity = act;

        Log.i("GameSystemAds-java", "--------------------------------");
        Log.i("GameSystemAds-java", " GameSystemAds  created    ");
        Log.i("GameSystemAds-java", "--------------------------------");
    }

    public void OnCreate() {
        Log.i("GameSystemAds-java", "--------------------------------");
        Log.i("GameSystemAds-java", " OnCreate                       ");
        Log.i("GameSystemAds-java", "--------------------------------");
    }

    public void OnResume() {
    }

    public void OnPause() {
        Log.i("GameSystemAds-java", "--------------------------------");
        Log.i("GameSystemAds-java", " OnPause                        ");
        Log.i("GameSystemAds-java", "--------------------------------");
    }

    public void OnDestroy() {
        Log.i("GameSystem-java", "--------------------------------");
        Log.i("GameSystem-java", " OnDestroy                      ");
        Log.i("GameSystem-java", "--------------------------------");
    }

    public void initRewardVideo(int user_id, String app_key)
    {

       m_app_key = app_key;
       // The numeric id is stored as decimal text, so 42 becomes "42"; setUserId converts it the
       // same way.
       m_user_id = String.valueOf(user_id);
    }

    public void setUserId(int user_id){ m_user_id = String.valueOf(user_id); }

    public boolean isRewardVideoInited(){  return m_is_init; }

    public boolean isRewardVideoAvailabel(){  return m_reward_video_availabel;	}

    public boolean isRewardVideoRewarded() {
        // Reads the flag and clears it, so each reward is reported once: a second call returns
        // false until the flag is set again.
        boolean temp = m_reward_video_rewarded;
        m_reward_video_rewarded = false;
        return temp;
    }

    public String  getRewardName() { return "";	}

    public int  getRewardAmount() { return 0; }

    public void showRewardVideo( String placementName )	{}

}

/*
 * Sends analytics events to the AppsFlyer library, built in three steps. StartTrackEvent sets the
 * event id and empties the shared parameter map, AddEventParameter fills the map, and
 * SendTrackEvent sends both.
 */
package com.oblalor.gamesystem;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class GameSystemAppsFlyer {

    private Map<String, Object> m_eventParameters;
    private String m_eventId;
    private Activity m_activity = null;

    public GameSystemAppsFlyer( Activity activity )
    {
        m_activity = activity;
    }

    void StartTrackEvent(String eventID)
    {
        // The map is created on first start and reused after that; AddEventParameter called before
        // any StartTrackEvent finds it null.
        if(m_eventParameters == null) {
            m_eventParameters = new HashMap<String, Object>() ;
        }
        m_eventId = eventID;
        m_eventParameters.clear();
    }

    void AddEventParameter(String parameterID, String parameterValue)
    {
        m_eventParameters.put(parameterID, parameterValue);
    }

    void SendTrackEvent()
    {
        if( m_activity == null) {
            Log.i("GladsAppsFlyer", " SendTrackEvent: Activity wasnt inited!");
            return;
        }

        // Uses the application context. The map is not cleared after sending, so its parameters
        // remain until the next StartTrackEvent.
        AppsFlyerLib.getInstance().trackEvent(m_activity.getApplication().getApplicationContext(), m_eventId, m_eventParameters);
    }

}

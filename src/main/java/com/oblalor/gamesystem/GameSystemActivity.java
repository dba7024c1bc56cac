/*
 * Hosts a native game activity and hands each Android lifecycle event, activity result,
 * saved-state bundle and key-text event to a set of helper objects. Seven helpers always exist;
 * the others stay null until ConfigureGamesystem creates them from a Settings object, and every
 * use checks them for null. Native code reaches the helpers through the Get methods and reads
 * accelerometer data through the Sen methods. onSensorChanged fills those Sen values from a
 * low-pass filter, with the axes turned to match the screen rotation. The window is kept in
 * immersive mode with the navigation bar hidden, and this is set again after any visibility change
 * or focus gain.
 */
package com.oblalor.gamesystem;

import android.app.NativeActivity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

public class GameSystemActivity extends NativeActivity implements SensorEventListener
{
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The base state is saved first; then Facebook, if configured, adds its own entries to the
        // same bundle.
        super.onSaveInstanceState(savedInstanceState);
        if (m_facebook != null) m_facebook.onSaveInstanceState(savedInstanceState);
        Log.i("GameSystem-java", "          *        *        *");
        Log.i("GameSystem-java", "onSaveInstanceState");
        Log.i("GameSystem-java", "          *        *        *");
    }

    /**
     * Plain bag of switches read only by ConfigureGamesystem; every flag defaults to false, so a
     * helper exists only if its flag is set true.
     */
    public class Settings
    {
      public boolean  useFacebook             = false;
      public boolean  useHockeyApp       	  = false;
      public boolean  useIAP             	  = false;
      public boolean  useLoginVK         	  = false;
      public boolean  useLoginOK         	  = false;
      public boolean  useLoginMM          	  = false;
      public boolean  useLoginFB          	  = false;
      public boolean  useAds         		  = false;
    }

	/**
	 * These helpers are built in field initializers with this, so they exist before any lifecycle
	 * callback and are never null.
	 */
	private GameSystemSplash           		m_splash           = new GameSystemSplash(this);
	private GameSystemSettings         		m_settings         = new GameSystemSettings(this);
    private GameSystemHttpRequest      		m_httpRequest      = new GameSystemHttpRequest(this);
	private GameSystemTextRasterizer   		m_textRasterizer   = new GameSystemTextRasterizer(this);
	private GameSystemTextInput        		m_textInput        = new GameSystemTextInput(this);
    private GameSystemPlugsDevice           m_plugsDevice      = new GameSystemPlugsDevice(this);
    private GameSystemPushNotes             m_pushNotes        = new GameSystemPushNotes(this);
	/**
	 * Optional helpers stay null unless ConfigureGamesystem creates them; every lifecycle forward
	 * and getter must tolerate null.
	 */
	private GameSystemFacebook         		m_facebook         = null;
    private GameSystemHokeyapp         		m_hokeyapp         = null;
    private GameSystemIAP         		    m_iap              = null;
    private GameSystemLoginsVK         		m_loginsVK         = null;
    private GameSystemLoginsOK         		m_loginsOK         = null;
    private GameSystemLoginsMM         		m_loginsMM         = null;
    private GameSystemLoginsFB         		m_loginsFB         = null;
    private GameSystemAds         			m_ads         	   = null;
    /**
     * Set only through InitAppsFlyer and given no lifecycle calls here.
     */
    private GameSystemAppsFlyer         	m_appsFlyer    	   = null;

    public GameSystemActivity()
    {
        Log.i("GameSystem-java", "--------------------------------");
        Log.i("GameSystem-java", " GameSystemActivity  created    ");
        Log.i("GameSystem-java", "--------------------------------");
    }

	/**
	 * Builds one helper per true flag. A second call builds fresh instances and replaces the
	 * earlier ones. Lifecycle forwarding depends on the fields already being set: a helper created
	 * after onCreate never receives its OnCreate call.
	 */
	public void ConfigureGamesystem( Settings settings )
	{
        Log.i("GameSystem-java", "--------------------------------");
        Log.i("GameSystem-java", " GameSystemActivity configuring ");
        Log.i("GameSystem-java", " Facebook using: "+settings.useFacebook);
        Log.i("GameSystem-java", " HockeyAPP using: "+settings.useHockeyApp);
        Log.i("GameSystem-java", " InAPP using: "+settings.useIAP);
        Log.i("GameSystem-java", " VK login using: "+settings.useLoginVK);
        Log.i("GameSystem-java", " OK login using: "+settings.useLoginOK);
 	    Log.i("GameSystem-java", "--------------------------------");

 	    if (settings.useFacebook)
		{
			m_facebook = new GameSystemFacebook(this);
		}

		if (settings.useHockeyApp)
		{
			m_hokeyapp = new GameSystemHokeyapp(this);
		}

		if (settings.useIAP)
		{
			m_iap = new GameSystemIAP(this);
		}

	    if (settings.useLoginVK)
		{
			m_loginsVK = new GameSystemLoginsVK(this);
		}

		if (settings.useLoginOK)
		{
			m_loginsOK = new GameSystemLoginsOK(this);
		}

	    if (settings.useLoginMM)
		{
			m_loginsMM = new GameSystemLoginsMM(this);
		}

		if (settings.useLoginFB)
		{
			m_loginsFB = new GameSystemLoginsFB(this);
		}

		if (settings.useAds)
		{
			m_ads = new GameSystemAds(this);
		}
	}

    @Override
	public void onCreate(Bundle savedInstanceState)
    {
        // The listener and flags are put on the window before NativeActivity.onCreate runs, so the
        // window starts out immersive.
        hideNavigation();
        setupMainWindowDisplayMode();
        // Asks for the soft keyboard to be shown on entry and keeps the screen from sleeping while
        // this activity is in front.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        super.onCreate(savedInstanceState);
		// Only helpers configured before this point receive their create call; LoginsVK/OK/MM/FB
		// get none here.
		if (m_facebook != null) m_facebook.onCreate( savedInstanceState );
		if (m_hokeyapp != null) m_hokeyapp.OnCreate();
		if (m_iap != null) m_iap.OnCreate();
        if (m_ads != null) m_ads.OnCreate();

        // m_senEnabled is reset, so the accelerometer stays off until native code calls SenEnable.
        // getDefaultSensor returns null on a device with no accelerometer, so every register and
        // unregister call checks it.
        m_senEnabled        = false;
        m_senSensorManager  = (SensorManager)getSystemService(SENSOR_SERVICE);
        m_senAccelerometer  = m_senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        Log.i("GameSystem-java", "--------------------------------");
        Log.i("GameSystem-java", " OnCreate                       ");
        Log.i("GameSystem-java", "--------------------------------");
    }

	@Override
	public void onResume()
    {
		super.onResume();
		if (m_facebook != null) m_facebook.onResume();
		if (m_hokeyapp != null) m_hokeyapp.OnResume();
		m_textInput.OnResume();
        if (m_ads != null) m_ads.OnResume();

        Log.i("GameSystem-java", "--------------------------------");
        Log.i("GameSystem-java", " OnResume                       ");
        Log.i("GameSystem-java", "--------------------------------");

        // Registers again if sensing was on before the pause, since onPause removes the listener
        // but leaves m_senEnabled set.
        if (m_senEnabled)
        {
          if (m_senAccelerometer != null) m_senSensorManager.registerListener(this, m_senAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        }

        // The display is fetched again on each resume; onSensorChanged reads its rotation to turn
        // the axes.
        m_senDisplay = getWindowManager().getDefaultDisplay();

        if (m_senDisplay != null) Log.i("GameSystem-java", "ACCELEROMETER DISPLAY OK");
        hideNavigation();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        Log.i("GameSystem-java", "--------------------------------");
        Log.i("GameSystem-java", " OnActivityResult               ");
        Log.i("GameSystem-java", "--------------------------------");
		// Facebook and IAP always see the result, whether or not a login helper claims it.
		if (m_facebook != null)m_facebook.onActivityResult( requestCode, resultCode, data );
		if (m_iap != null) m_iap.ProcessPurchaseResult( requestCode, resultCode, data );

		// Login helpers are asked in order VK, OK, MM, FB; the first that returns true stops the
		// chain, and only when none claims the result does the base class get it.
		if (!((m_loginsVK != null && m_loginsVK.onActivityResult( requestCode, resultCode, data ))
				|| (m_loginsOK != null && m_loginsOK.onActivityResult( requestCode, resultCode, data ))
				|| (m_loginsMM != null && m_loginsMM.onActivityResult( requestCode, resultCode, data ))
				|| (m_loginsFB != null && m_loginsFB.onActivityResult( requestCode, resultCode, data )))) super.onActivityResult( requestCode, resultCode, data );


    }

    @Override
	public void onPause()
    {
        super.onPause();
		if (m_facebook != null) m_facebook.onPause();
		if (m_hokeyapp != null) m_hokeyapp.OnPause();
		m_textInput.OnPause();
        if (m_ads != null) m_ads.OnPause();

        // The listener is removed but m_senEnabled stays true, so onResume knows to register it
        // again.
        if (m_senEnabled)
        {
          if (m_senAccelerometer != null) m_senSensorManager.unregisterListener(this);
        }

        Log.i("GameSystem-java", "--------------------------------");
        Log.i("GameSystem-java", " OnPause                        ");
        Log.i("GameSystem-java", "--------------------------------");
    }

    @Override
    public void onDestroy()
    {
        // The base teardown runs first, then the helpers; text input gets pause and resume here
        // but no destroy call.
        super.onDestroy();
		if (m_facebook != null) m_facebook.onDestroy();
		if (m_hokeyapp != null) m_hokeyapp.OnDestroy();
		if (m_iap != null) m_iap.OnDestroy();
        if (m_ads != null) m_ads.OnDestroy();

        Log.i("GameSystem-java", "--------------------------------");
        Log.i("GameSystem-java", " OnDestroy                      ");
        Log.i("GameSystem-java", "--------------------------------");
    }

	public void StartGameSystemFacebook()
	{
        Log.i("GameSystem-java", "--------------------------------");
        Log.i("GameSystem-java", " StartGameSystemFacebook        ");
        Log.i("GameSystem-java", "--------------------------------");
		// Does nothing, apart from logging, when Facebook was not configured.
		if (m_facebook != null) m_facebook.onClick();
	}

	public GameSystemSplash GetGameSystemSplash()
    {
      return m_splash;
    }

    public GameSystemHttpRequest GetGameSystemHttpRequest()
    {
      return m_httpRequest;
    }

	public GameSystemSettings GetGameSystemSettings()
	{
	  return m_settings;
	}

	public GameSystemTextRasterizer GetGameSystemTextRaterizer()
	{
	  return m_textRasterizer;
	}

	public GameSystemTextInput GetGameSystemTextInput()
	{
	  return m_textInput;
	}

    public GameSystemPlugsDevice GetGameSystemPlugsDevice()
    {
        return m_plugsDevice;
    }

    public GameSystemPushNotes GetGameSystemPushNotes()
    {
        return m_pushNotes;
    }

	/**
	 * This getter and the optional ones below return null unless the matching Settings flag was
	 * set in ConfigureGamesystem.
	 */
	public GameSystemFacebook GetGameSystemFacebook()
	{
		return m_facebook;
	}

	public GameSystemIAP GetGameSystemAIP()
	{
		return m_iap;
	}

	public GameSystemLoginsVK GetGameSystemLoginsVK()
	{
		return m_loginsVK;
	}

	public GameSystemLoginsOK GetGameSystemLoginsOK()
	{
		return m_loginsOK;
	}

    public GameSystemLoginsMM GetGameSystemLoginsMM()
    {
        return m_loginsMM;
    }

    public GameSystemLoginsFB GetGameSystemLoginsFB()
	{
		return m_loginsFB;
	}

	public GameSystemAds GetGameSystemAds()	{ return m_ads; }

	public GameSystemAppsFlyer GetGameSystemAppsFlyer()	{ return m_appsFlyer; }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{ 
	  // Android sends composed or multi-character text as ACTION_MULTIPLE with KEYCODE_UNKNOWN,
	  // and the text is read with getCharacters. Only that string goes to the text input helper.
	  if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) 
	  { 
		m_textInput.SetIMEText( event.getCharacters() );
	  } 
	  // Every event, including the text event above, still goes on to the base dispatcher.
	  return super.dispatchKeyEvent(event); 
	}

	public void GoHome()
	{
	 // Brings the home screen forward as a new task; this activity is not finished.
	 final Intent intent = new Intent(Intent.ACTION_MAIN);
	 intent.addCategory(Intent.CATEGORY_HOME);
	 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	 startActivity(intent);
  	}

    public void OpenURL( String url )
	{
	  // Lets the system choose the app that handles the parsed URI, for example a browser for an
	  // http address.
	  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( url ));
	  startActivity(intent);
	}

	// ***********************  accelerometer

    private boolean       m_senEnabled       = false;
    private SensorManager m_senSensorManager = null;
  	private Sensor        m_senAccelerometer = null;
  	private Display       m_senDisplay       = null;
    /**
     * Hold the latest reading minus the gravity estimate, in device axes.
     */
    private float         m_senAX            = 0.0f;
    private float         m_senAY            = 0.0f;
    private float         m_senAZ            = 0.0f;
    /**
     * Low-pass gravity estimates in device axes; they start at 0 and settle over several readings.
     */
    private float         m_senGX            = 0.0f;
    private float         m_senGY            = 0.0f;
    private float         m_senGZ            = 0.0f;
    /**
     * Linear and gravity X/Y turned to screen axes; the getters return these.
     */
    private float         m_senRAX           = 0.0f;
    private float         m_senRAY           = 0.0f;
    private float         m_senRGX           = 0.0f;
    private float         m_senRGY           = 0.0f;
    /**
     * Starts at -1, which matches no rotation, so the first sensor event always logs the current
     * rotation.
     */
    private int           m_senRotationWas   = -1;

    /**
     * A positive argument turns sensing on and zero or a negative one turns it off. A repeated
     * call in the same direction does nothing because of the m_senEnabled guards.
     */
    public void SenEnable(int enabled)
    {
      if (enabled > 0)
      {
        if (!m_senEnabled)
        {
          if (m_senAccelerometer != null) m_senSensorManager.registerListener(this, m_senAccelerometer, SensorManager.SENSOR_DELAY_GAME);
          m_senEnabled = true;
          Log.i("GameSystem-java", "ACCELEROMETER ENABLED");

      	  // Gets the display here if onResume has not yet stored one, so rotation works from the
      	  // first event.
      	  if (m_senDisplay == null)
          {
            m_senDisplay = getWindowManager().getDefaultDisplay();
            if (m_senDisplay != null) Log.i("GameSystem-java", "ACCELEROMETER DISPLAY OK");
          }
        }
      }
      else
      {
        if (m_senEnabled)
        {
          if (m_senAccelerometer != null) m_senSensorManager.unregisterListener(this);
          m_senEnabled = false;
          Log.i("GameSystem-java", "ACCELEROMETER DISABLED");
        }
      }
    }

    /**
     * X/Y values are screen-aligned; Z has no screen turn and is passed straight through. The
     * gravity getters return the negated estimate, so a phone lying flat reads a Z value near 9.8
     * that settles to a GZ of about -9.8.
     */
    public float SenGetAX() { return m_senRAX; }
    public float SenGetAY() { return m_senRAY; }
    public float SenGetAZ() { return m_senAZ; }
    public float SenGetGX() { return -m_senRGX; }
    public float SenGetGY() { return -m_senRGY; }
    public float SenGetGZ() { return -m_senGZ; }

    public void onSensorChanged(SensorEvent event)
    {
      // Each reading moves gravity 20% toward the raw value. From gravity 0 with Z readings of
      // 9.8, gravity becomes 1.96 and then 3.528, and linear Z becomes 7.84 and then 6.272,
      // shrinking as the filter settles.
      final float xyLowPassFactor = 0.8f;

      if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
      {
        m_senAX = event.values[0];
        m_senAY = event.values[1];
        m_senAZ = event.values[2];

        // low-pass filter isolates gravity, the remainder is linear acceleration
        m_senGX = (xyLowPassFactor * m_senGX) + ((1.0f - xyLowPassFactor) * m_senAX);
        m_senGY = (xyLowPassFactor * m_senGY) + ((1.0f - xyLowPassFactor) * m_senAY);
        m_senGZ = (xyLowPassFactor * m_senGZ) + ((1.0f - xyLowPassFactor) * m_senAZ);

        // Must run after the gravity update, so the new estimate is what is subtracted.
        m_senAX -= m_senGX;
        m_senAY -= m_senGY;
        m_senAZ -= m_senGZ;

        // Without a display the rotation stays 0, and device axes are used unchanged.
        int rotation = 0;
        if (m_senDisplay != null) rotation = m_senDisplay.getRotation();

        // Logs only when the rotation changes, not on every event.
        if (m_senRotationWas != rotation)
        {
          m_senRotationWas = rotation;
          switch (rotation)
          {
            case 0 : { Log.i("GameSystem-java", "ACCELEROMETER ROTATION: 0"); } break;
            case 1 : { Log.i("GameSystem-java", "ACCELEROMETER ROTATION: 90"); } break;
            case 2 : { Log.i("GameSystem-java", "ACCELEROMETER ROTATION: 180"); } break;
            case 3 : { Log.i("GameSystem-java", "ACCELEROMETER ROTATION: 270"); } break;
          }
        }

        // remap device axes to the current screen orientation
        switch (rotation)
        {
          // The values 0 to 3 stand for 0, 90, 180 and 270 degrees. For rotation 1 with AX=2 and
          // AY=5, the result is RAX=-5 and RAY=2. Any other value leaves the previous remapped
          // values in place.
          case 0 :{ m_senRAX = m_senAX;    m_senRAY = m_senAY; m_senRGX = m_senGX;    m_senRGY = m_senGY; } break;
          case 1 :{ m_senRAX = -m_senAY;   m_senRAY = m_senAX; m_senRGX = -m_senGY;   m_senRGY = m_senGX; } break;
          case 2 :{ m_senRAX = -m_senAX;   m_senRAY = -m_senAY; m_senRGX = -m_senGX;   m_senRGY = -m_senGY; } break;
          case 3 :{ m_senRAX = m_senAY;    m_senRAY = -m_senAX; m_senRGX = m_senGY;    m_senRGY = -m_senGX; } break;
        }
      }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
	  // Only logged; accuracy values other than low, medium and high match no case and are
	  // ignored.
	  switch	( accuracy )
  	  {
       case SensorManager.SENSOR_STATUS_ACCURACY_LOW    : { Log.i("GameSystem-java", "ACCELEROMETER ACCURACY LOW"); } break;
       case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM : { Log.i("GameSystem-java", "ACCELEROMETER ACCURACY MEDIUM"); } break;
       case SensorManager.SENSOR_STATUS_ACCURACY_HIGH   : { Log.i("GameSystem-java", "ACCELEROMETER ACCURACY HIGH"); } break;
  	  }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Hides the bars again when focus returns, for example after a dialog or another app has
        // shown them.
        if (hasFocus)
        {
            hideNavigation();
        }
    }

    public void hideNavigation()
    {
        // The sticky immersive flag lets a swipe show the bars for a short time, after which they
        // hide again by themselves.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void setupMainWindowDisplayMode()
    {
        // Any change in system UI visibility calls hideNavigation again, which keeps the
        // navigation bar hidden.
        getWindow().getDecorView()
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
                {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility)
                    {
                        hideNavigation();
                    }
                });
    }



	public void InitAppsFlyer(GameSystemAppsFlyer appsFlyer)
	{
		// Stores the reference given; GetGameSystemAppsFlyer returns null until this is called.
		m_appsFlyer = appsFlyer;
	}

}

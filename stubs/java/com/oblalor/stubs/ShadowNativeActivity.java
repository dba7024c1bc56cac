package com.oblalor.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for Android's loading of native code: NativeActivity.onCreate loads the engine through
 * dalvik's class loader, which the JVM doesn't have. Under Robolectric it runs only Activity's own
 * onCreate; NativeActivity's other calls into the engine do nothing here.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
	@RealObject
	private NativeActivity m_realActivity;

	@Implementation
	protected void onCreate(Bundle savedInstanceState)
	{
		reflector(ActivityReflector.class, m_realActivity).onCreate(savedInstanceState);
	}

	@ForType(Activity.class)
	interface ActivityReflector
	{
		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}

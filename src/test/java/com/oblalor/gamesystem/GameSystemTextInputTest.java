/*
 * Exercises the activity's GameSystemTextInput, with a fresh activity from setUp for each test.
 * Open shows an EditTextEx holding the initial text, with the soft keyboard. The game then polls
 * length, characters, Enter and Back, and Close hides everything again. Key events sent to the
 * activity fill a separate IME string. GetUniCharOff maps a device's key code to a character and
 * holds a dead key back to combine with the next one.
 */
package com.oblalor.gamesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.oblalor.glads.GladiatorsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowKeyCharacterMap;

@RunWith(RobolectricTestRunner.class)
public class GameSystemTextInputTest
{
	private ActivityController<GladiatorsActivity> m_controller;
	private GladiatorsActivity m_activity;
	private GameSystemTextInput m_input;

	/** A keyboard whose grave key is a dead key, as a host's key character map may give. */
	@Implements(KeyCharacterMap.class)
	public static class ShadowDeadGraveKeyMap extends ShadowKeyCharacterMap
	{
		@Implementation
		protected static char nativeGetCharacter(long ptr, int keyCode, int metaState)
		{
			// Returning the combining grave U+0300 makes KeyCharacterMap.get report this key as a
			// dead grave accent; every other key keeps Robolectric's mapping.
			return (keyCode == KeyEvent.KEYCODE_GRAVE) ? '\u0300' : ShadowKeyCharacterMap.nativeGetCharacter(ptr, keyCode, metaState);
		}
	}

	@Before
	public void setUp()
	{
		m_controller = TestGame.Start();
		m_activity = m_controller.get();
		m_input = m_activity.GetGameSystemTextInput();
	}

	private EditTextEx Open()
	{
		m_input.ClearInitText();
		// The last code point is above U+FFFF and becomes two UTF-16 chars, so the initial text is
		// four chars long.
		for (int chr : new int[] { 'H', 'i', 0x1F600 })
			m_input.AddInitTextChar(chr);
		assertTrue(m_input.Open());
		ViewGroup content = m_activity.findViewById(android.R.id.content);
		return (EditTextEx) content.getChildAt(content.getChildCount() - 1);
	}

	private InputMethodManager Keyboard()
	{
		return (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Test
	public void openShowsTheInitialTextWithTheKeyboard()
	{
		EditTextEx edit = Open();
		assertEquals("Hi\uD83D\uDE00", edit.getText().toString());
		assertTrue(edit.isFocused());
		assertTrue(shadowOf(Keyboard()).isSoftInputVisible());
		// -1 means no text is pending; opening with the initial text doesn't count as an edit.
		assertEquals(-1, m_input.GetTextLen());
	}

	@Test
	public void typingEnterBackAndClose()
	{
		EditTextEx edit = Open();
		edit.append("!");
		// Five UTF-16 chars: H, i, the surrogate pair and the appended '!'.
		assertEquals(5, m_input.GetTextLen());
		// Chars come from the text whose length was read, though the user edits on.
		edit.setText("");
		assertEquals('!', m_input.GetTextChar(4));
		// GotText releases the captured text, so the length reads -1 again until the next edit.
		m_input.GotText();
		assertEquals(-1, m_input.GetTextLen());
		assertFalse(m_input.IsEnterPressed());

		edit.append("\n");
		// Each flag is reported once and then reset, here for a typed newline and below for the
		// back key.
		assertTrue(m_input.IsEnterPressed());
		assertFalse(m_input.IsEnterPressed());

		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(m_input.IsBackPressed());
		assertFalse(m_input.IsBackPressed());

		// Pausing hides the soft keyboard; resuming gives the field its focus back.
		m_controller.pause();
		assertFalse(shadowOf(Keyboard()).isSoftInputVisible());
		m_controller.resume();
		assertTrue(edit.isFocused());

		m_input.Close();
		assertFalse(shadowOf(Keyboard()).isSoftInputVisible());
		assertEquals(-1, m_input.GetTextLen());
	}

	@Test
	public void imeStringIsReadUntilCleared()
	{
		m_activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "h\u00e9llo", 0, 0));
		assertEquals(5, m_input.GetIMELength());
		// The second string doesn't replace the first: chars still come from "héllo" until
		// ClearIMEText.
		m_activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "x", 0, 0));
		assertEquals('h', m_input.GetIMEChar(0));
		assertEquals('\u00e9', m_input.GetIMEChar(1));
		m_input.ClearIMEText();
		assertEquals(0, m_input.GetIMELength());
	}

	@Test
	@Config(shadows = ShadowDeadGraveKeyMap.class)
	public void deadKeyAccentsTheNextLetter()
	{
		InputManager inputManager = (InputManager) m_activity.getSystemService(Context.INPUT_SERVICE);
		shadowOf(inputManager).addInputDevice(InputDeviceBuilder.newBuilder().setId(7)
				.setKeyCharacterMap(KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)).build());

		// The dead key gives 0 and is held; the next A combines with it into à, and the A after
		// that is a plain a. Device 99 isn't registered, so it gives 0.
		assertEquals(0, m_input.GetUniCharOff(7, KeyEvent.KEYCODE_GRAVE, 0));
		assertEquals('\u00e0', m_input.GetUniCharOff(7, KeyEvent.KEYCODE_A, 0));
		assertEquals('a', m_input.GetUniCharOff(7, KeyEvent.KEYCODE_A, 0));
		assertEquals(0, m_input.GetUniCharOff(99, KeyEvent.KEYCODE_A, 0));
	}
}

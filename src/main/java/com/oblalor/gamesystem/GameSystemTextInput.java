/*
 * Lets native code show a text field over a NativeActivity and poll what the user types. Open
 * builds a fresh field on the UI thread from text assembled by ClearInitText and AddInitTextChar.
 * One shared watcher copies each edit into m_upd_text and flags a trailing newline as enter. The
 * caller reads a snapshot with GetTextLen then GetTextChar, acknowledges it with GotText, and
 * reads enter and back as one-shot flags. GetUniCharOff maps key events to characters with
 * dead-key accents, and the IME methods follow the same length-then-char pattern.
 */
package com.oblalor.gamesystem;

import android.app.Activity;
import android.app.NativeActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public class GameSystemTextInput
{
	private NativeActivity		m_ctx = null;
	/**
	 * Pending dead-key accent, 0 when none.
	 */
	private int					m_accent = 0;
	private String				m_inittext = new String();
	private String				m_ime_text = new String();
	private String				m_upd_text = null;
	private String				m_read_text = null;
	private String				m_ime_read_text = new String();
	private EditTextEx			m_edittext = null;
	private TextWatcher			m_watcher = null;
	private boolean				m_enter_pressed = false;
	private boolean				m_back_pressed  = false;

	public GameSystemTextInput( NativeActivity ctx )
	{
		m_ctx = ctx;

		// Built once and attached to every field Open creates.
		m_watcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				m_upd_text = s.toString();
                // Only a newline at the end sets the flag.
                if ( s.length() > 0 && s.charAt(s.length()-1) == '\n' ) {
                    m_enter_pressed = true;
                }
			}
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void afterTextChanged(Editable s) {
			}
		};
	}

	public void OnBackPressed()
	{
		m_back_pressed = true;
	}

	public void ClearInitText()
	{
		m_inittext = "";
	}

	/**
	 * Takes a code point; values above 0xFFFF append a surrogate pair of two chars.
	 */
	public void AddInitTextChar(int chr)
	{
        char[] chars = Character.toChars(chr);
		m_inittext += new String(chars);
	}

	/**
	 * The view work runs later on the UI thread, so this always returns true before the field
	 * exists. A previous field is hidden and removed.
	 */
	public boolean Open()
	{
		m_upd_text = null;
		m_accent = 0;
		m_back_pressed = false;
		m_enter_pressed = false;

		// Open keyboard
		m_ctx.runOnUiThread( new Runnable() { public void run() {

			// Removes a field left by an earlier Open, even after Close, so only one is in the
			// layout.
			if ( m_edittext != null ) {
				m_edittext.setVisibility(View.GONE);
				((ViewGroup) m_edittext.getParent()).removeView(m_edittext);
			}
			m_edittext = new EditTextEx( m_ctx );
			InputMethodManager imm = (InputMethodManager)m_ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);

			m_edittext.setText(m_inittext);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
	                FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT );

	        params.gravity = Gravity.TOP;
	        params.setMargins(5, 5, 5, 10);

			m_edittext.setLayoutParams(params);
			m_edittext.setVisibility(View.VISIBLE);

			// Attached after setText, so the initial text is not reported as a change.
			m_edittext.addTextChangedListener(m_watcher);

			m_ctx.addContentView(m_edittext, params);
			m_edittext.bringToFront();

			m_edittext.setSelection(m_edittext.getText().length());
			m_edittext.requestFocus();

	        m_edittext.setOnKeyListener(new View.OnKeyListener()
	        {
	            public boolean onKey(View v, int keyCode, KeyEvent event)
	            {
	                boolean back_pressed = false;
	                // Back is consumed and recorded; other keys return false and keep the field's
	                // normal handling.
	                if ( keyCode == KeyEvent.KEYCODE_BACK ) {
	                    OnBackPressed();
	                    back_pressed = true;
	                }
	                return back_pressed;
	            }
	        });


	        imm.showSoftInput(m_edittext, InputMethodManager.SHOW_FORCED );
	        m_enter_pressed = false;

		} });
		return true;
	}

	/**
	 * Hides the keyboard but leaves the field in place until the next Open removes it; exceptions
	 * are ignored.
	 */
	public void Close()
	{
		try {
			if ( m_edittext != null ) {
				InputMethodManager imm = (InputMethodManager)m_ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(m_edittext.getWindowToken(), 0);
			}
		} catch( Exception exception ) {
		}
		m_upd_text = null;
		m_accent = 0;
	}

	/**
	 * Read-and-clear, as is IsBackPressed, so each press is reported to one poll only.
	 */
	public boolean IsEnterPressed()
	{
		boolean enter_pressed = m_enter_pressed;
    	m_enter_pressed = false;
    	return enter_pressed;
	}

	public boolean IsBackPressed()
	{
		boolean back_pressed = m_back_pressed;
    	m_back_pressed = false;
    	return back_pressed;
	}

	public void OnResume()
	{
		if ( m_edittext != null ) {
			m_edittext.bringToFront();
			m_edittext.requestFocus();
		}
	}

	/**
	 * Also keeps the keyboard hidden for the window; OnResume restores focus but does not show it
	 * again.
	 */
	public void OnPause()
	{
		if ( m_edittext != null ) {
			InputMethodManager imm = (InputMethodManager)m_ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(m_edittext.getWindowToken(), 0);
			m_ctx.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	public int GetUniChar(int deviceID, int keyCode, int metaState)
	{
		return 0;
	}

	public int GetUniCharOff(int deviceID, int keyCode, int metaState)
	{
		try {
			InputDevice device = InputDevice.getDevice(deviceID);
			KeyCharacterMap map = device.getKeyCharacterMap();

			int chr = map.get(keyCode, metaState);

			// A dead key produces nothing now; its accent waits to combine with the next printing
			// key.
			if ((chr & KeyCharacterMap.COMBINING_ACCENT) != 0)
			{
				m_accent = chr & KeyCharacterMap.COMBINING_ACCENT_MASK;
				return 0;
			}

			// Handle pending accent
			if ( m_accent == 0 && chr == 0x20 ) {
				chr = 0x20;
			} else {
				if ( !map.isPrintingKey(keyCode) ) {
					chr = 0;
				} else if ( m_accent != 0 ) {
					// When the pair does not combine, getDeadChar returns 0, so the plain
					// character is returned and the accent stays pending.
					int uc = KeyCharacterMap.getDeadChar(m_accent, chr);
					if ( uc != 0 ) {
						chr = uc;
						m_accent = 0;
					}
				}
			}
			return chr;
		} catch( Exception exception ) {
			// Includes an unknown deviceID, for which InputDevice.getDevice returns null.
			return 0;
		}
	}

	public void SetIMEText( String text )
	{
		m_ime_text = text;
	}

	public int GetIMELength()
	{
		// GetIMEChar reads the text measured here, even if the UI thread sets a new one meanwhile.
		m_ime_read_text = m_ime_text;
		return m_ime_read_text.length();
	}

	public int GetIMEChar( int index )
	{
		return m_ime_read_text.charAt(index);
	}

	public void ClearIMEText()
	{
		m_ime_text = "";
	}

	public int GetTextLen()
	{
		// -1 means no change since Open, Close or GotText. Call GetTextChar only after a
		// non-negative length; it reads the text measured here, though the user edits on.
		m_read_text = m_upd_text;
		return (m_read_text == null) ? -1 : m_read_text.length();
	}

	public int GetTextChar( int index )
	{
		return m_read_text.charAt(index);
	}

	public void GotText()
	{
		m_upd_text = null;
	}
}

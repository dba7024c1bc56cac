package com.oblalor.gamesystem;

import android.content.Context;
import android.widget.EditText;

/**
 * The text field that GameSystemTextInput shows over the activity.
 */
public class EditTextEx extends EditText
{
	public EditTextEx(Context context)
	{
		super(context);
	}
}

/*
 * Collects named settings, each a list of choices, shows them in a non-cancelable dialog of
 * labeled spinners, and keeps the chosen positions in settings.cfg under the app's external files
 * directory. Variants attach to the setting most recently passed to AddSetting, so each AddSetting
 * comes before its AddSetting_Variant calls. Run posts the dialog to the UI thread after applying
 * saved choices. Its RUN button saves them and raises the flag that IsReady reports, after which
 * GetSetting returns the chosen ids.
 */
package com.oblalor.gamesystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class GameSystemSettings
{
	private class Variant
	{
		public int		id;
		public String	name;
	}

	private class Setting
	{
		public String			name;
		public int				id;
		public List<Variant>	variants		= new ArrayList<Variant>();
		/**
		 * Index into variants, not an id; stays -1 while the setting has no variants.
		 */
		public int				selectedVariant	= -1;
	}
	private List<Setting>	m_settings			= new ArrayList<Setting>();
	/**
	 * Stays -1 until the first AddSetting, so variants added before any setting are dropped.
	 */
	private int				m_lastSettingIndex	= -1;
	private String			m_title				= "Settings";

	private Activity		m_activity			= null;
	private volatile boolean	m_isReady			= false;


	/**
	 * The dialog sets m_settingIndex before setSelection, because the selection callback uses it
	 * to store the choice.
	 */
	private class MySpinner extends Spinner implements AdapterView.OnItemSelectedListener
	{
		public int m_settingIndex = -1;

		public MySpinner(Context context)
		{
			super(context);
			setOnItemSelectedListener(this);
		}

		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// Position is the variant's index in the list, not its id.
			m_settings.get(m_settingIndex).selectedVariant = position;
		}

		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}

	private int FindSetting(int settingID)
	{
		for ( int i = 0; i < m_settings.size(); i++) {
			if ( m_settings.get(i).id == settingID )
				return i;
		}
		return -1;
	}

	private int FindVariant(int settingIndex, int variantID)
	{
		if ( settingIndex < 0 || settingIndex > m_settings.size() )
			return -1;
		for ( int i = 0; i < m_settings.get(settingIndex).variants.size(); i++ ) {
			int id = m_settings.get(settingIndex).variants.get(i).id;
			if ( id == variantID )
				return i;
		}
		return -1;
	}

	public void SetSettingsTitle(String title)
	{
		m_title = title;
	}

	public void AddSetting(int settingID, String textName)
	{
		// A known id is renamed and becomes the target again; its existing variants stay.
		m_lastSettingIndex = FindSetting(settingID);
		if ( m_lastSettingIndex == -1 ) {
			m_settings.add(new Setting());
			m_lastSettingIndex = m_settings.size()-1;
			m_settings.get(m_lastSettingIndex).id = settingID;
		}
		m_settings.get(m_lastSettingIndex).name = textName;
	}

	/**
	 * A duplicate variant id only changes its name. Every call resets the selection to the first
	 * variant, so saved choices survive only when Run, which loads them, comes after all
	 * additions.
	 */
	public void AddSetting_Variant(int variantID, String textName)
	{
		if ( m_lastSettingIndex != -1 ) {
			m_settings.get(m_lastSettingIndex).selectedVariant = 0;
			int variantIndex = FindVariant(m_lastSettingIndex, variantID);
			if ( variantIndex == -1 ) {
				m_settings.get(m_lastSettingIndex).variants.add(new Variant());
				variantIndex = m_settings.get(m_lastSettingIndex).variants.size()-1;
				m_settings.get(m_lastSettingIndex).variants.get(variantIndex).id = variantID;
			}
			m_settings.get(m_lastSettingIndex).variants.get(variantIndex).name = textName;
		}
	}

	/**
	 * Returns the id of the selected variant, not its index; -1 when settingID is unknown or no
	 * variant is selected.
	 */
	public int GetSetting(int settingID)
	{
		int settingIndex = FindSetting(settingID);
		if ( settingIndex != -1 ) {
			int variantIndex = m_settings.get(settingIndex).selectedVariant;
			if ( variantIndex < 0 )
				return -1;
			// Example: variants added with ids 10 then 20 and the second one picked give
			// selectedVariant 1 and a result of 20.
			return m_settings.get(settingIndex).variants.get(variantIndex).id;
		} else {
			return -1;
		}
	}

	/**
	 * Returns at once; with no settings added nothing is shown and IsReady stays false.
	 */
	public void Run()
	{
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				RunOnUIThread();
			}
		});
	}

	public boolean IsReady()
	{
		return m_isReady;
	}
	GameSystemSettings(Activity activity)
	{
		m_activity = activity;
	}

	private void RunOnUIThread()
	{
		if ( m_settings.size() > 0 ) {
			LoadConfig();

			Dialog dialog = new Dialog(m_activity);
			AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
			builder.setTitle(m_title);

			LinearLayout layout=new LinearLayout(m_activity);

			layout.setOrientation(LinearLayout.VERTICAL);

			for ( int i = 0; i < m_settings.size(); i++ ) {
				TextView tv = new TextView(m_activity);
				tv.setText( m_settings.get(i).name );
				layout.addView(tv);

				MySpinner spinner = new MySpinner(m_activity);

				spinner.m_settingIndex = i;
				int variantCount = m_settings.get(i).variants.size();
				String[] spinnerArray = new String[variantCount];
				for ( int j = 0; j < variantCount; j++ ) {
					spinnerArray[j] = m_settings.get(i).variants.get(j).name;
				}
				ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(m_activity, android.R.layout.simple_spinner_item, spinnerArray);
				spinner.setAdapter(spinnerArrayAdapter);
				spinner.setSelection(m_settings.get(i).selectedVariant);

				layout.addView(spinner);
			}
			builder.setView(layout);
			// Without cancel, the RUN button is the only way to close the dialog and reach the
			// ready state.
			builder.setCancelable(false);

			builder.setPositiveButton("RUN", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// Saving before the flag means a caller that sees IsReady true finds the file
					// already written.
					SaveConfig();
					m_isReady = true;
				}
			});
			builder.create();
			builder.show();
		}
	}

	/**
	 * getExternalFilesDir can return null when storage is unavailable; the resulting exception is
	 * caught and null returned, which makes LoadConfig and SaveConfig fail inside their own try
	 * blocks and do nothing.
	 */
	private File GetConfigFile()
	{
		File file = null;
		try {
			file = m_activity.getExternalFilesDir(null);
			String path = file.getPath();
			path = path + "/settings.cfg";
			file = new File(path);
		} catch (Exception exception) {
			file = null;
		}
		return file;
	}

	/**
	 * Lines hold variant indices, which go into selectedVariant unless they are beyond the
	 * setting's variants. A missing file or a malformed line ends loading through the catch. An
	 * unknown setting id stops the rest of the file from being read.
	 */
	private void LoadConfig()
	{
		try {
			File file = GetConfigFile();
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;

			while ((line = br.readLine()) != null) {
				String idText = line.substring(0, line.indexOf('='));
				String variantText = line.substring(line.indexOf('=')+1,line.length());

				int settingID = Integer.parseInt(idText);
				int variantIndex = Integer.parseInt(variantText);

				int settingIndex = FindSetting(settingID);
				if ( settingIndex == -1 )
					break;
				if ( variantIndex < m_settings.get(settingIndex).variants.size() )
					m_settings.get(settingIndex).selectedVariant = variantIndex;
			}
			br.close();
		} catch (Exception exception) {
		}
	}
	private void SaveConfig()
	{
		try {
			File file = GetConfigFile();
			BufferedWriter bw = new BufferedWriter(new FileWriter(file, false));

			for ( int i = 0; i < m_settings.size(); i++ ) {
				// Overwrites the file with one id=index line per setting, the form LoadConfig
				// parses; id 3 with its second variant chosen writes 3=1.
				String line = m_settings.get(i).id + "=" + m_settings.get(i).selectedVariant;
				bw.write(line);
				bw.newLine();
			}
			bw.close();
		} catch (Exception exception) {
		}
	}
}

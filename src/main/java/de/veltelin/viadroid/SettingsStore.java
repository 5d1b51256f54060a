/*
 * Wraps the app's default SharedPreferences, fixed at construction, so callers read ints with a
 * fallback and write through an editor that must be applied or committed.
 */
package de.veltelin.viadroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The app's stored settings and progress (its default SharedPreferences file) */
public class SettingsStore
{
	private final SharedPreferences preferences;

	public SettingsStore( Context context )
	{
		preferences = PreferenceManager.getDefaultSharedPreferences( context );
	}

	public int getInt( String key, int defaultValue )
	{
		return preferences.getInt( key, defaultValue );
	}

	public SharedPreferences.Editor edit()
	{
		return preferences.edit();
	}
}

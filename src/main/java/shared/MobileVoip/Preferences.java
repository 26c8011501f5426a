/*
 * Wraps one private SharedPreferences file, opened by name in the constructor, behind single-key
 * reads and writes. Each write opens its own editor and applies it at once, so two puts are two
 * separate edits.
 */
package shared.MobileVoip;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * A named key/value store kept in the app's SharedPreferences.
 */
public class Preferences {

	protected String fileName;
	private final SharedPreferences preferences;

	public Preferences(String name, Context context) {
		this.fileName = name;
		this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public void putString(String key, String value) {
		// apply() updates the in-memory values at once and writes the file in the background, so a
		// getString straight after already sees the new value.
		preferences.edit().putString(key, value).apply();
	}

	public void putInt(String key, int value) {
		preferences.edit().putInt(key, value).apply();
	}

	public void remove(String key) {
		preferences.edit().remove(key).apply();
	}

	public Boolean contains(String key) {
		return preferences.contains(key);
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public Map<String, ?> getAll() {
		return preferences.getAll();
	}
}

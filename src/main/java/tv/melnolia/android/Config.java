/*
 * Stores the app's persistent settings (pairing code, last EPG URL and EPG hour range) in the
 * default SharedPreferences and defines cache expiry and unit constants. Each setter gets an
 * editor from getEditor and passes it to autoCommit, which commits at once unless openTransaction
 * has installed a shared editor. In that case writes accumulate until commitTransaction commits
 * them together. Callers can also listen for preference changes and resolve the external files
 * directory.
 */
package tv.melnolia.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class Config {

	public final static int UNITS_PX = 0x01;
	public final static int UNITS_DP = 0x02;
	public final static int UNITS_SP = 0x03;

	/**
	 * Both flags compare fixed literals, so each is false and the expiries below take their
	 * non-debug values.
	 */
	public final static boolean BETA = "release".equals("beta");
	public final static boolean DEBUG = "release".equals("debug");

	/**
	 * In milliseconds; with DEBUG false this is 60*60*1000 = 3,600,000 ms.
	 */
	public final static long CHANNEL_LIST_CACHE_EXPIRE = DEBUG ? 1*60*1000 : 60*60*1000; // 1 minute / 60 minutes
	public final static long EPG_LIST_CACHE_EXPIRE = 12*60*60*1000; // 12 hours
	/**
	 * With DEBUG false this is 72*60*60*1000 = 259,200,000 ms, which still fits in int arithmetic
	 * before widening to long.
	 */
	public final static long EPG_FOR_DAY_CACHE_EXPIRE = DEBUG ? 24*60*60*1000 : 72*60*60*1000; // 24 hours / 72 hours

	private final static String LOCAL_PAIRING_CODE_DEFAULT = null;
	private static final String LAST_EPG_URL_DEFAULT = null;

	public static final String SECURE_PAIRING_CODE = "local_pairing_code";
	public static final String LAST_EPG_URL = "last_epg_url";
	private static final String EPG_HOURS_BACK_TIMESTAMP = "epg_hours_back_timestamp";
	public static final int EPG_HOURS_BACK_TIMESTAMP_DEFAULT = -1;

	private static final String EPG_HOURS_FORWARD_TIMESTAMP = "epg_hours_forward_timestamp";
	public static final int EPG_HOURS_FORWARD_TIMESTAMP_DEFAULT = -1;

	private Context context;
	private SharedPreferences settings;

	/**
	 * Non-null only between openTransaction and commitTransaction; while it is set, every setter
	 * writes into it instead of committing.
	 */
	private Editor	editor;

	public Config(Context gContext) {
		context = gContext;
		settings = PreferenceManager.getDefaultSharedPreferences(gContext);
	}

	public String getSecurePairingCode() {
		return settings.getString(SECURE_PAIRING_CODE, LOCAL_PAIRING_CODE_DEFAULT);
	}

	public void setSecurePairingCode(String gCode) {
		Editor editor = getEditor();
		editor.putString(SECURE_PAIRING_CODE, gCode);
		autoCommit(editor);
	}

	public String getLastEpgUrl() {
		return settings.getString(LAST_EPG_URL, LAST_EPG_URL_DEFAULT);
	}

	public void setLastEpgUrl(String gUrl) {
		Editor editor = getEditor();
		editor.putString(LAST_EPG_URL, gUrl);
		autoCommit(editor);
	}

	/**
	 * Returns -1 when nothing has been stored under this key.
	 */
	public int getEpgHoursBack() {
		return settings.getInt(EPG_HOURS_BACK_TIMESTAMP, EPG_HOURS_BACK_TIMESTAMP_DEFAULT);
	}

	public void setEpgHoursBack(int gHours) {
		Editor editor = getEditor();
		editor.putInt(EPG_HOURS_BACK_TIMESTAMP, gHours);
		autoCommit(editor);
	}

	public int getEpgHoursForward() {
		return settings.getInt(EPG_HOURS_FORWARD_TIMESTAMP, EPG_HOURS_FORWARD_TIMESTAMP_DEFAULT);
	}

	public void setEpgHoursForward(int gHours) {
		Editor editor = getEditor();
		editor.putInt(EPG_HOURS_FORWARD_TIMESTAMP, gHours);
		autoCommit(editor);
	}

	public void registerOnSharedPreferenceChangedListener(
				OnSharedPreferenceChangeListener gListener) {

		settings.registerOnSharedPreferenceChangeListener(gListener);
	}

	public void unregisterOnSharedPreferenceChangedListener(
				OnSharedPreferenceChangeListener gListener) {

		settings.unregisterOnSharedPreferenceChangeListener(gListener);
	}

	/**
	 * Returns the app's external files directory, falling back to the
	 * conventional path on external storage if the lookup fails.
	 *
	 * @return
	 */
	@SuppressLint("NewApi")
	public File getExternalFilesDir() {

		File externalDir;
		// Catching Throwable rather than Exception also catches errors, such as the platform
		// lacking this method, and falls back to <external storage>/Android/data/<package>/files/.
		try {
			externalDir = context.getExternalFilesDir(null);
		} catch (Throwable e) {
			String packageName = context.getPackageName();
			externalDir = new File(Environment.getExternalStorageDirectory(),
					"/Android/data/" + packageName + "/files/");
		}

		return externalDir;
	}

	private Editor getEditor() {
		// Outside a transaction, each call returns a fresh editor.
		return editor == null ? settings.edit() : editor;
	}

	/**
	 * Prevents committing the settings if the operation is part of the
	 * transaction.
	 *
	 * @param gEditor
	 */
	private void autoCommit(Editor gEditor) {
		// Identity check: only the shared transaction editor is skipped, while a fresh editor is
		// committed synchronously right away.
		if (editor != gEditor) {
			gEditor.commit();
		}
	}

	public void openTransaction() {
		// If a transaction is already open, this reuses its editor instead of starting a new one.
		editor = getEditor();
	}

	public void commitTransaction() {
		if (editor != null) {
			editor.commit();
			// Clearing the field ends the transaction, so later setters commit individually again.
			editor = null;
		}
	}
}

/*
 * Persists each token in three places: its data in a private file named "<uuid>.DAT", its metadata
 * in "<uuid>.DB", and its application info as a UTF-8 string stored in SharedPreferences under the
 * uuid itself. The PIN hash and the PIN challenge state go in the same preferences under fixed
 * keys. A single instance is shared. initialize() must run before any preference-backed call, and
 * deinitialize() nulls the preferences again. The token ID list is a JSON array under "tokenList",
 * rebuilt from the names of the .DAT files on disk whenever token data or app info is saved, or a
 * token is removed.
 */
package com.mideno.atpass.datasource;

import android.content.Context;
import android.content.SharedPreferences;

import com.mideno.atpass.ApplicationManager;
import com.mideno.atpass.Constant;
import com.mideno.atpass.exception.DataAccessException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Android based data source.
 * 
 */
public class AndroidCompositeDataSource implements IDataSource {
	private static final String SUFFIX_TOK_DAT = "DAT";
	private static final String SUFFIX_TOK_META = "DB";
	/**
	 * Token uuids are themselves used as preference keys, so they share one key space with these
	 * three fixed keys.
	 */
	private static final String PREF_TOK_LIST = "tokenList";
	private static final String PREF_PIN_HASH = "pinHash";
	private static final String PREF_PIN_CHALLENGE = "pinCh";

	/**
	 * Created lazily by the first getInstance() call.
	 */
	private static AndroidCompositeDataSource instance;

	private SharedPreferences applicationPreference;
	/**
	 * Matches names of the form 8-4-4-4-12 characters followed by ".DAT", for example
	 * "0123abcd-0000-1111-2222-0123456789ab.DAT". The dot is escaped, so it must be literal.
	 */
	private Pattern datafilePattern = Pattern.compile("[0-9a-zA-z]{8}-[0-9a-zA-z]{4}-[0-9a-zA-z]{4}-[0-9a-zA-z]{4}-[0-9a-zA-z]{12}\\."
			+ SUFFIX_TOK_DAT);

	/**
	 * @return Singleton of {@link AndroidCompositeDataSource}
	 */
	public static AndroidCompositeDataSource getInstance() {
		if (instance == null) {
			instance = new AndroidCompositeDataSource();
		}
		return instance;
	}

	public void initialize() throws DataAccessException {
		// Must run before any preference-backed method, because applicationPreference is null
		// until then.
		applicationPreference = ApplicationManager.APPLICATION_ACTIVITY_INSTANCE.getSharedPreferences(Constant.APP_PREF_FILE, Context.MODE_PRIVATE);
	}

	public InputStream openTokenData(String uuid) throws DataAccessException {
		FileInputStream stream = null;
		try {
			// A missing file yields null instead of an exception, so callers must null-check the
			// result.
			stream = ApplicationManager.APPLICATION_ACTIVITY_INSTANCE.openFileInput(uuid + "." + SUFFIX_TOK_DAT);
		} catch (FileNotFoundException e) {
			// do nothing
		}
		return stream;
	}

	public InputStream openApplicationInformation(String uuid) throws DataAccessException {
		ByteArrayInputStream stream = null;
		// Returns null when nothing is stored under the uuid, or when the stored string is empty.
		String appDataString = applicationPreference.getString(uuid, null);
		if (appDataString != null && !"".equals(appDataString)) {
			try {
				stream = new ByteArrayInputStream(appDataString.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new DataAccessException(e.getMessage(), e);
			}
		}

		return stream;
	}

	public InputStream openTokenMetaData(String uuid) throws DataAccessException {
		FileInputStream stream = null;
		try {
			stream = ApplicationManager.APPLICATION_ACTIVITY_INSTANCE.openFileInput(uuid + "." + SUFFIX_TOK_META);
		} catch (FileNotFoundException e) {
			// do nothing
		}
		return stream;
	}

	public String[] retrieveAvailableTokenID() throws DataAccessException {
		String[] ids = null;
		// Null when no list was ever stored or the list was cleared; malformed JSON is wrapped in
		// DataAccessException.
		String data = applicationPreference.getString(PREF_TOK_LIST, null);
		if (data != null && !"".equals(data)) {
			try {
				JSONArray array = new JSONArray(data);
				ids = new String[array.length()];
				for (int i = 0; i < array.length(); i++) {
					ids[i] = array.getString(i);
				}
			} catch (JSONException e) {
				throw new DataAccessException(e.getMessage(), e);
			}
		}
		return ids;
	}

	public void saveTokenData(String uuid, byte[] tokenData) throws DataAccessException {
		FileOutputStream fout = null;
		try {
			// MODE_PRIVATE replaces any existing file. The list is rebuilt after the write, once
			// the new .DAT file already exists, so its uuid is included.
			fout = ApplicationManager.APPLICATION_ACTIVITY_INSTANCE.openFileOutput(uuid + "." + SUFFIX_TOK_DAT, Context.MODE_PRIVATE);
			fout.write(tokenData);
			fout.flush();
			saveTokenList();
		} catch (FileNotFoundException e) {
			throw new DataAccessException(e.getMessage(), e);
		} catch (IOException e) {
			throw new DataAccessException(e.getMessage(), e);
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (Exception e) {
					// do nothing
				}
			}
		}
	}

	public void saveTokenMetaData(String uuid, byte[] meta) throws DataAccessException {
		FileOutputStream fout = null;
		try {
			// No list rebuild here, because the list is derived only from .DAT files.
			fout = ApplicationManager.APPLICATION_ACTIVITY_INSTANCE.openFileOutput(uuid + "." + SUFFIX_TOK_META, Context.MODE_PRIVATE);
			fout.write(meta);
			fout.flush();
		} catch (FileNotFoundException e) {
			throw new DataAccessException(e.getMessage(), e);
		} catch (IOException e) {
			throw new DataAccessException(e.getMessage(), e);
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (Exception e) {
					// do nothing
				}
			}
		}
	}

	public void saveTokenApplicationInfo(String uuid, byte[] appInfo) throws DataAccessException {
		try {
			// commit() writes synchronously before the token list is rebuilt.
			applicationPreference.edit().putString(uuid, new String(appInfo, "UTF-8")).commit();
			saveTokenList();
		} catch (UnsupportedEncodingException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	public void removeTokenData(String uuid) throws DataAccessException {
		// Context.deleteFile only returns false for a missing file, so removing an absent token
		// raises no error.
		ApplicationManager.APPLICATION_ACTIVITY_INSTANCE.deleteFile(uuid + "." + SUFFIX_TOK_DAT);
	}

	public void removeTokenMetaData(String uuid) throws DataAccessException {
		ApplicationManager.APPLICATION_ACTIVITY_INSTANCE.deleteFile(uuid + "." + SUFFIX_TOK_META);
	}

	public void removeTokenApplicationInfo(String uuid) throws DataAccessException {
		applicationPreference.edit().remove(uuid).commit();
	}

	public void removeToken(String uuid) throws DataAccessException {
		// The .DAT file must be deleted before saveTokenList() runs, or the uuid would still be
		// listed.
		removeTokenData(uuid);
		removeTokenMetaData(uuid);
		removeTokenApplicationInfo(uuid);
		saveTokenList();
	}

	public String retrievePinHash() throws DataAccessException {
		// Null until savePinHash has been called.
		String pinHash = applicationPreference.getString(PREF_PIN_HASH, null);
		return pinHash;
	}

	public void savePinHash(String data) throws DataAccessException {
		applicationPreference.edit().putString(PREF_PIN_HASH, data).commit();
	}

	public String retrievePinChallengeState() throws DataAccessException {
		String pinCh = applicationPreference.getString(PREF_PIN_CHALLENGE, null);
		return pinCh;
	}

	public void savePinChallengeState(String data) throws DataAccessException {
		applicationPreference.edit().putString(PREF_PIN_CHALLENGE, data).commit();
	}

	public void deinitialize() throws DataAccessException {
		// Afterwards every preference-backed method throws NullPointerException until initialize()
		// is called again.
		applicationPreference = null;
	}

	/**
	 * Store the list of all available token uuid.
	 */
	private void saveTokenList() {
		// Example: files "X.DAT" and "X.DB", where X is a uuid, give just ["X"], because only the
		// .DAT name matches and the substring before the first '.' is kept.
		String[] fileList = ApplicationManager.APPLICATION_ACTIVITY_INSTANCE.fileList();
		if (fileList != null && fileList.length != 0) {
			JSONArray uuids = new JSONArray();
			for (String file : fileList) {
				if (datafilePattern.matcher(file).matches()) {
					uuids.put(file.substring(0, file.indexOf('.')));
				}
			}
			if (uuids.length() == 0) {
				// Putting null is documented to act like remove(), so retrieveAvailableTokenID()
				// then returns null.
				applicationPreference.edit().putString(PREF_TOK_LIST, null).commit();
			} else {
				String data = uuids.toString();
				applicationPreference.edit().putString(PREF_TOK_LIST, data).commit();
			}
		} else {
			applicationPreference.edit().putString(PREF_TOK_LIST, null).commit();
		}
	}

}

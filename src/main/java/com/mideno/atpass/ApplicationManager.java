/*
 * Holds the app's settings and locale as a single shared instance backed by one private
 * SharedPreferences file. The context is stored in the static field, and initialized must run
 * before any preference getter or setter, because the preference object is only assigned there.
 * The TDS endpoint, PIN flag and language setters each also clear the first-start flag. A locale
 * change notifies every registered listener, then updates the JVM default locale and the app
 * resources. doUpgrade moves a legacy endpoint setting into the current file and deletes the old
 * file.
 */
package com.mideno.atpass;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class ApplicationManager {
		
	/**
	 * Shared context used for preferences, resources and file paths; getInstance uses it to
	 * initialize a new instance, and deInitialize resets it to null.
	 */
	public static Context APPLICATION_ACTIVITY_INSTANCE;
	
	private static final String PREF_IS_FIRSTSTART = "pref_firststart";
	
	private static final String PREF_IS_PINENABLE = "pref_pin_enable";
	
	private static final String PREF_DEFAULT_TDS = "pref_default_tds";
	
	private static final String PREF_LANG = "pref_lang";
	
	private static ApplicationManager instance;
	
	private SharedPreferences preference;
	
	/**
	 * Matches a host part with no colon, optionally followed by a colon and one to five digits.
	 */
	private Pattern tdsPattern = Pattern.compile("[^:]+(:\\d{1,5})?");

	/**
	 * Registered locale listeners; null until initialized and again after deInitialize, so
	 * registering outside that window throws NullPointerException.
	 */
	private List<InternetionalizationAware> localizationAwareList;

	private boolean isInitialized = false;
	
	public interface InternetionalizationAware {		
		public void onLocaleChange(Locale locale);
	}
	
	/**
	 * Created on the first call; it is initialized at once only when a context has already been
	 * stored in the static field.
	 */
	public static ApplicationManager getInstance() {
		
		if(instance == null) {
			
			instance = new ApplicationManager();
			
			if(APPLICATION_ACTIVITY_INSTANCE != null) {
				
				instance.initialized(APPLICATION_ACTIVITY_INSTANCE);
			}
		}
		
		return instance;
	}
	
	
	protected ApplicationManager() {
		
	}
	
	
	/**
	 * Runs once: later calls return true without replacing the stored context or the preferences.
	 */
	public boolean initialized(Context applicationContext) {
		
		if(isInitialized) {
			
			return isInitialized;
		}
		
		APPLICATION_ACTIVITY_INSTANCE = applicationContext;
		
		preference = applicationContext.getSharedPreferences(Constant.APP_PREF_FILE, Context.MODE_PRIVATE);
		
		localizationAwareList = new LinkedList<InternetionalizationAware>();

		isInitialized = true;
		
		return isInitialized;
	}
	
	
	/**
	 * Returns the instance to its uninitialized state; initialized must be called again before any
	 * preference or listener method is used.
	 */
	public void deInitialize() {
		
		if(isInitialized) {
			
			if(localizationAwareList != null) {
				
				localizationAwareList.clear();
			}
			
			APPLICATION_ACTIVITY_INSTANCE = null;
			
			localizationAwareList = null;
			
			preference = null;
			
			isInitialized = false;
		}
		
	}
	
	
	public String getDefaultTDS() {
		
		return preference.getString(PREF_DEFAULT_TDS, Constant.DEFAULT_TDS_ENDPOINT);
	}
	
	
	/**
	 * The endpoint is not checked here; callers can validate it first with isEndpointValid.
	 */
	public void setDefaultTDS(String endpoint) {
		
		preference.edit().putString(PREF_DEFAULT_TDS, endpoint).commit();
		
		preference.edit().putBoolean(PREF_IS_FIRSTSTART, false).commit();
	}
	
	
	public void resetTDSToDefault() {
		
		setDefaultTDS(Constant.DEFAULT_TDS_ENDPOINT);
	}
	
	
	/**
	 * The stored choice wins; without one, the system locale when it is supported, else en_US.
	 */
	public String getCurrentLocale() {
		
		String locale = preference.getString(PREF_LANG, Locale.getDefault().toString());
		
		// Only en_US, zh_CN and zh_TW pass, ignoring case; a stored or system value such as fr_FR
		// falls back to DEFAULT_LANG.
		if(!Constant.DEFAULT_LANG.equalsIgnoreCase(locale) 
			  && !"zh_CN".equalsIgnoreCase(locale)
			  && !"zh_TW".equalsIgnoreCase(locale)) {
		
			return Constant.DEFAULT_LANG;
		}
		
		return locale;
	}
	
	
	public void setCurrentLocale(Locale locale) {
		
		if(!Constant.DEFAULT_LANG.equalsIgnoreCase(locale.toString())
			&& !"zh_CN".equalsIgnoreCase(locale.toString())
			&& !"zh_TW".equalsIgnoreCase(locale.toString())) {
		
			// Rejects the locale before anything is written, so the stored language always stays
			// one that getCurrentLocale accepts.
			throw new IllegalArgumentException("Locale " + locale.toString() + " Not supportted");
		}
		
		if(!getCurrentLocale().equals(locale)) {
			
			preference.edit().putString(PREF_LANG, locale.toString()).commit();
			
			
			// Listeners run before Locale.setDefault, so during the callback Locale.getDefault
			// still returns the previous locale, while the argument gives the new one.
			triggerLocalChangeEvent(locale);
			
			
			Locale.setDefault(locale);
			
			// Updates the application context's resources, so strings loaded after this call use
			// the new locale.
			Resources res = APPLICATION_ACTIVITY_INSTANCE.getApplicationContext().getResources();			
			Configuration conf = res.getConfiguration();
			conf.locale = locale;
			
			res.updateConfiguration(conf,res.getDisplayMetrics());
					
			preference.edit().putBoolean(PREF_IS_FIRSTSTART, false).commit();	
			
		}
		
	}
	
	
	public boolean isFirstApplicationStart() {
		
		// Defaults to true until one of the setters writes false.
		return preference.getBoolean(PREF_IS_FIRSTSTART, true);
	}
	
	
	public boolean isPinEnabled() {
		
		return preference.getBoolean(PREF_IS_PINENABLE, false);
	}
	
	
	public void setPinEnabled(boolean isEnable) {
		
		preference.edit().putBoolean(PREF_IS_PINENABLE, isEnable).commit();
		
		preference.edit().putBoolean(PREF_IS_FIRSTSTART, false).commit();
	}
	
	
	public void addLocalizationAware(InternetionalizationAware item) {
		
		// A listener is added only once, because contains is checked first.
		if(!localizationAwareList.contains(item)) {
			
			localizationAwareList.add(item);
		}
	}
	
	
	public void removeLocalizationAware(InternetionalizationAware item) {
		
		if(localizationAwareList.contains(item)) {
			
			localizationAwareList.remove(item);
		}
	}
	
	
	/**
	 * Each listener is called in its own try block, so a throwing listener is logged and the rest
	 * are still notified.
	 */
	private void triggerLocalChangeEvent(Locale locale) {
		
		if(localizationAwareList == null || localizationAwareList.size() == 0) return;
		
		synchronized (localizationAwareList) {
			
			for(InternetionalizationAware item : localizationAwareList) {
				
				try {
					
					item.onLocaleChange(locale);
				}
				catch(Throwable t) {
					
					t.printStackTrace();
				}
				
			}
		}
		
		
	}
	
	
	public void doUpgrade() {
				
		doV102Upgrade();
	}
	
	
	/**
	 * Example: "host" and "host:8080" match; "host:" and "host:123456" do not, since the port
	 * needs one to five digits.
	 */
	public boolean isEndpointValid(String endpoint) {

		return tdsPattern.matcher(endpoint).matches();
	}
	

	/**
	 * Needs the static context to be set; a legacy endpoint is copied only when it is non-empty,
	 * and the legacy file is cleared in any case.
	 */
	private void doV102Upgrade() {

		final String V102_PREF_FILE = "ATPassPrefsFile";
		final String KEY_TDS_DOMAINNAME = "tdsDomainName";
		
		String tdsDomainName = null;
				
		SharedPreferences perference = APPLICATION_ACTIVITY_INSTANCE.getSharedPreferences(V102_PREF_FILE, Context.MODE_PRIVATE);
		
		tdsDomainName = perference.getString(KEY_TDS_DOMAINNAME, null);
		
		if(tdsDomainName != null && !"".equals(tdsDomainName)) {
			
			preference.edit().putString(PREF_DEFAULT_TDS, tdsDomainName).commit();
		}
		
		
		perference.edit().clear().commit();
		
		// The parent of the files directory is the app's data directory, which holds the
		// shared_prefs folder.
		String oldPref = APPLICATION_ACTIVITY_INSTANCE.getFilesDir().getParentFile().getAbsolutePath();
		
		oldPref = oldPref + File.separator + "shared_prefs" + File.separator + V102_PREF_FILE + ".xml";
		
		(new File(oldPref)).delete();
	}

	
}

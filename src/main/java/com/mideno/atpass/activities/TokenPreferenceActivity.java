/*
 * Settings screen where the user edits the TDS endpoint, resets it to the default, turns PIN
 * protection on or off and picks the language, with values kept in step with the
 * ApplicationManager singleton. Some checks run before a value is stored, in per-preference change
 * listeners. Other checks run after storing, in onSharedPreferenceChanged, which is registered
 * only between onResume and onPause. Turning the PIN on opens a two-field dialog whose confirm
 * path runs doPinEnable and then pinSetup, and a failure unchecks the toggle. The fields isInit,
 * isStartNewActivity and exitTime let onResume tell a return from the background, which may need
 * PIN entry, apart from the first start or a return from this screen's own navigation.
 */
package com.mideno.atpass.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.mideno.atpass.ApplicationManager;
import com.mideno.atpass.Constant;
import com.mideno.atpass.R;
import com.mideno.atpass.exception.TokenException;
import com.mideno.atpass.security.PinManager;
import com.mideno.atpass.util.CommonUtil;

import java.util.Date;
import java.util.Locale;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.Toast;

public class TokenPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

    private static final String PREFS_ENDPOINT = "prefs_endpoint";
    private static final String PREFS_RESET = "prefs_reset";	//reset tds endpoint to default
    private static final String PREFS_PIN = "prefs_pin_enable";
    private static final String PREFS_LANGUAGE = "prefs_language";

    private static final int DIALOG_PIN_VALIDFAIL = 1;
    private static final int DIALOG_PIN_NOT_MATCH = 2;

    private ListPreference prefs_language;
    private EditTextPreference prefs_endpoint;
    private Preference prefs_reset;
    private Preference prefs_pin_enable;

    private ApplicationManager manager;
    /**
     * Set by the startActivity override and cleared in onResume or onDestroy; while it is true,
     * onStop does not record exitTime, so leaving for another activity started from here never
     * counts as idle time.
     */
    boolean isStartNewActivity = false;
    /**
     * True only from init until the end of the first onResume, so the screen's first appearance
     * skips the idle-lock check.
     */
    boolean isInit = false;
    /**
     * Milliseconds since the epoch when the screen was last stopped without starting an activity;
     * 0 means nothing is recorded and onResume returns early.
     */
    private long exitTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is added, so this runs ahead of
        // super.onCreate and addPreferencesFromResource.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.token_preference);
        init();
    }

    /**
     * initialize preference objects
     */
    private void init(){
        isInit = true;
        // These casts assume the XML declares these keys as EditTextPreference and ListPreference;
        // any other type throws ClassCastException here.
        prefs_endpoint = (EditTextPreference)getPreferenceScreen().findPreference(PREFS_ENDPOINT);
        prefs_reset = getPreferenceScreen().findPreference(PREFS_RESET);
        // Kept as a plain Preference because it may be a CheckBoxPreference or a SwitchPreference,
        // so every later use checks instanceof before casting.
        prefs_pin_enable = getPreferenceScreen().findPreference(PREFS_PIN);
        prefs_language = (ListPreference)getPreferenceScreen().findPreference(PREFS_LANGUAGE);

        manager = ApplicationManager.getInstance();

        prefs_reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                doResetTDS(preference);
                return true;
            }
        });

        // Returning false rejects the text, so it is not stored and onSharedPreferenceChanged
        // never sees it.
        prefs_endpoint.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean result = true;
                if(ApplicationManager.getInstance().isEndpointValid(newValue.toString())){
                    result = true;
                } else {
                    endpointInvalid();
                    result = false;
                }
                return result;
            }
        });

        // Runs before the new value is stored, so isChecked() still gives the old state: checked
        // means the user is turning the PIN off, so it is disabled and its data wiped; unchecked
        // opens the setup dialog. Returning true lets the toggle flip at once, and the dialog's
        // failure and cancel paths uncheck it again.
        prefs_pin_enable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isEnable;
                if(prefs_pin_enable instanceof CheckBoxPreference){
                    isEnable = ((CheckBoxPreference)prefs_pin_enable).isChecked();
                } else {
                    isEnable = ((SwitchPreference)prefs_pin_enable).isChecked();
                }
                if(isEnable){
                    manager.setPinEnabled(false);
                    PinManager.getInstance().wipePinData();
                } else {
                    promptPinSetup();
                }
                return true;
            }
        });


        //set init values
        prefs_endpoint.setSummary(manager.getDefaultTDS());
        // init runs from onCreate before onResume registers the shared-preference listener, so
        // these writes seed the screen from the manager without reaching
        // onSharedPreferenceChanged.
        prefs_endpoint.setText(manager.getDefaultTDS());
        if(prefs_pin_enable instanceof CheckBoxPreference){
            ((CheckBoxPreference)prefs_pin_enable).setChecked(manager.isPinEnabled());
        } else {
            ((SwitchPreference)prefs_pin_enable).setChecked(manager.isPinEnabled());
        }
        prefs_language.setValue(manager.getCurrentLocale());
        // The summary shows the display entry that matches the value set just above;
        // ListPreference gives null if the locale string is not among its entry values.
        prefs_language.setSummary(prefs_language.getEntry());

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        switch (id) {
            case DIALOG_PIN_VALIDFAIL:
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_error)
                    .setMessage(R.string.dialog_msg_pin_numeric)
                    .setPositiveButton(R.string.dialog_btn_ok, null)
                    .create();
                break;
            case DIALOG_PIN_NOT_MATCH:
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_error)
                    .setMessage(R.string.pin_not_match)
                    .setPositiveButton(R.string.dialog_btn_ok, null)
                    .create();
                break;
            default:

        }
        return dialog;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered while paused, so stored changes are handled only while the screen is in
        // front.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // The non-short-circuit & gives the same result as && here. Branches in order: coming back
        // from an activity started here only clears the flag; any other resume after the first may
        // ask for the PIN; the very first resume only clears isInit below.
        if(!isInit & isStartNewActivity){
            isStartNewActivity = false;
        } else if(!isInit){
            if(exitTime == 0){
                return;
            }
            if(ApplicationManager.getInstance().isPinEnabled()){
                // A PIN is required only after more than Constant.MAX_IDLE_TIME_B4_LOCK in the
                // background.
                if(new Date().getTime()-exitTime > Constant.MAX_IDLE_TIME_B4_LOCK){
                    Intent intent = new Intent();
                    intent.putExtra(PINInputActivity.EXT_PROMPT_IMMEDIATE, true);
                    intent.setClass(this, PINInputActivity.class);
                    isStartNewActivity = true;
                    startActivity(intent);
                }
            }
            // Cleared so a later resume cannot reuse an old stop time.
            exitTime = 0;
        }
        isInit = false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The value is already stored at this point; it is checked again before the manager takes
        // it as the new TDS.
        if(key.equals(PREFS_ENDPOINT)){
            String tdsEndpoint = prefs.getString(PREFS_ENDPOINT, manager.getDefaultTDS());
            if(ApplicationManager.getInstance().isEndpointValid(tdsEndpoint)){
                prefs_endpoint.setSummary(tdsEndpoint);
                prefs_endpoint.setText(tdsEndpoint);
                manager.setDefaultTDS(tdsEndpoint);                                         //Store TDS
            }
        }
        if(key.equals(PREFS_RESET)){
            manager.resetTDSToDefault();
            prefs_endpoint.setSummary(manager.getDefaultTDS());
            prefs_endpoint.setText(manager.getDefaultTDS());
        }
        if(key.equals(PREFS_PIN)){
        }
        // langTemp holds the locale from before setCurrentLocale, so the restart happens only when
        // the stored choice really changes it, for example going from one language code to
        // another.
        if(key.equals(PREFS_LANGUAGE)){
            prefs_language.setSummary(prefs_language.getEntry());
            String langTemp = manager.getCurrentLocale();

            String language_Str = prefs.getString(PREFS_LANGUAGE, manager.getCurrentLocale());
            Locale locale = CommonUtil.getLocaleFromString(language_Str);
            manager.setCurrentLocale(locale);
            if(!langTemp.equals(manager.getCurrentLocale())){
                Toast.makeText(this, R.string.prefs_exit_app, Toast.LENGTH_LONG).show();
                reloadApplicationLanguage();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button returns to TokensSelectionActivity, and CLEAR_TOP closes any
            // activities above an existing instance. The startActivity override sets
            // isStartNewActivity, so onStop records no exit time for this move.
            case android.R.id.home:
                Intent intent = new Intent();
                intent.setClass(this, TokensSelectionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void doResetTDS(Preference preference){
        // Only the yes button resets the endpoint. If the stored text changes, setText also
        // reaches onSharedPreferenceChanged while the listener is registered, and that handler
        // checks the value and stores it again.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.prefs_dialog_reset_title)
               .setMessage(R.string.prefs_dialog_reset)
               .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                   public void onClick(DialogInterface dialog, int id) {
                        manager.resetTDSToDefault();
                       prefs_endpoint.setSummary(manager.getDefaultTDS());
                       prefs_endpoint.setText(manager.getDefaultTDS());
                   }
               });
        builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    private void promptPinSetup(){
        // The status line only advises, since the confirm button is never disabled and doPinEnable
        // checks both fields again.
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = layoutInflater.inflate(R.layout.prefs_pin_setup, null);
        final EditText pin1 = (EditText)v.findViewById(R.id.prefs_pin_enter);
        final EditText pin2 = (EditText)v.findViewById(R.id.prefs_pin_enterAgain);
        final TextView status = (TextView)v.findViewById(R.id.prefs_pin_setup_status);
        pin1.setTransformationMethod(new PasswordTransformationMethod());
        pin2.setTransformationMethod(new PasswordTransformationMethod());
        pin1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks in order: empty, rejected by validatePinInput, second field empty, then a
                // mismatch. For example, "1234" against "123" reads as no match, and typing "4"
                // into the second field turns it into a match.
                if("".equals(s.toString())){
                    status.setText(R.string.prefs_enter_pwd);
                } else if(!PinManager.getInstance().validatePinInput(s.toString())){
                    status.setText(R.string.dialog_msg_pin_numeric);
                } else if("".equals(pin2.getText().toString())){
                    status.setText(R.string.dialog_msg_pin_not_match);
                } else if(!pin1.getText().toString().equals(pin2.getText().toString())){
                    status.setText(R.string.dialog_msg_pin_not_match);
                } else {
                    status.setText(R.string.dialog_msg_pin_match);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        pin2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This watcher tests for a mismatch before the format of the first field, so two
                // equal but invalid entries show the numeric-format message.
                if(!pin1.getText().toString().equals(pin2.getText().toString())){
                    status.setText(R.string.dialog_msg_pin_not_match);
                } else if(!PinManager.getInstance().validatePinInput(pin1.getText().toString())){
                    status.setText(R.string.dialog_msg_pin_numeric);
                } else {
                    status.setText(R.string.dialog_msg_pin_match);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.prefs_pin_setup)
                .setView(v)
                .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        doPinEnable(pin1.getText().toString(), pin2.getText().toString());
                    }
                });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The negative button and the cancel listener below both leave the toggle
                // unchecked, undoing the flip the change listener already allowed.
                pinEnalbeFail();    //enable fail
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(prefs_pin_enable instanceof CheckBoxPreference){
                    ((CheckBoxPreference)prefs_pin_enable).setChecked(false);
                } else {
                    ((SwitchPreference)prefs_pin_enable).setChecked(false);
                }
            }
        });
        builder.create().show();
    }


    private void doPinEnable(String pin, String pinAgain){
        // A validatePinInput failure on either field is reported before a mismatch, and each
        // failure unchecks the toggle before showing its dialog.
        if(!PinManager.getInstance().validatePinInput(pin) || !PinManager.getInstance().validatePinInput(pinAgain)){
            pinEnalbeFail();
            showDialog(DIALOG_PIN_VALIDFAIL);
        } else if(!pinEquals(pin, pinAgain)){
            pinEnalbeFail();
            showDialog(DIALOG_PIN_NOT_MATCH);
        } else {
            pinSetup(pin);
        }
    }

    /**
     * Stores the PIN; only once it is stored, marks PIN as enabled in the manager and checks the
     * toggle.
     */
    private void pinSetup(String pin){
        try {
            PinManager.getInstance().savePin(pin);
        } catch (TokenException e) {
            // On failure the manager is never marked enabled and the toggle is unchecked, so the
            // screen shows the PIN as off.
            e.printStackTrace();
            pinEnalbeFail();
            Toast.makeText(this, R.string.msg_general_exception, Toast.LENGTH_LONG).show();
            return;
        }
        manager.setPinEnabled(true);
        if(prefs_pin_enable instanceof CheckBoxPreference){
            ((CheckBoxPreference)prefs_pin_enable).setChecked(true);
        } else {
            ((SwitchPreference)prefs_pin_enable).setChecked(true);
        }
    }

    private boolean pinEquals(String pin, String pinAgain){
        // String.equals is case-sensitive, and both arguments come from
        // EditText.getText().toString(), which is never null.
        if(pin.equals(pinAgain)){
            return true;
        }
        return false;
    }

    private void pinEnalbeFail() {
        // Changes only the toggle; the manager's flag and any stored PIN data are left alone.
        if(prefs_pin_enable instanceof CheckBoxPreference){
            ((CheckBoxPreference)prefs_pin_enable).setChecked(false);
        } else {
            ((SwitchPreference)prefs_pin_enable).setChecked(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both flags are cleared so a new instance starts with a clean lifecycle state.
        isStartNewActivity = false;
        isInit = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An exit time is recorded only when the screen stops without starting an activity of its
        // own, for example when the user leaves the app.
        if(!isStartNewActivity){
            exitTime = new Date().getTime();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Every launch from here, including the PIN prompt, the home button and the language
        // reload, marks the next stop as internal navigation.
        isStartNewActivity = true;
        super.startActivity(intent);
    }


    private void reloadApplicationLanguage(){
        // MainActivity is restarted with EXTRA_RESTART and CLEAR_TOP, and finish removes this
        // screen from the back stack.
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(MainActivity.EXTRA_RESTART, true);
        startActivity(i);
        finish();
    }

    private void endpointInvalid(){
        // Called when the endpoint listener rejects a value, which leaves the old endpoint in
        // place.
        Toast.makeText(this, R.string.new_token_dialog_validTds, Toast.LENGTH_LONG).show();
    }
}

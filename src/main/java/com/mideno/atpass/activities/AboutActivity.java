/*
 * Shows a token's app info: logo, display name, description and download time, for the token whose
 * UUID arrives in the intent. Home navigation goes back to the token list. Its lifecycle methods
 * follow the same idle-lock pattern as ActivateTokenActivity. onStop records the exit time unless
 * this activity started the next screen itself. The next onResume then opens the PIN screen when
 * PIN is enabled and more than MAX_IDLE_TIME_B4_LOCK has passed.
 */
package com.mideno.atpass.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.mideno.atpass.ApplicationManager;
import com.mideno.atpass.Constant;
import com.mideno.atpass.R;
import com.mideno.atpass.entity.Token;
import com.mideno.atpass.token.TokensManager;
import com.mideno.atpass.util.CommonUtil;

import java.util.Date;

public class AboutActivity extends ActionBarActivity {

    private ImageView token_logo;

    private TextView token_title;

    private TextView token_description;

    private TextView token_download_time;

    /**
     * Milliseconds when the user left the app from this screen; 0 means no idle check is pending.
     */
    private long exitTime;

    /**
     * Set by the overridden startActivity, so onStop can tell leaving for another in-app screen
     * from leaving the app.
     */
    boolean isStartNewActivity=false;
    /**
     * True from init until the first onResume, so the first resume after creation skips the idle
     * check.
     */
    boolean isInit=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);

        init();
    }

    private void init() {

        isInit=true;
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
        }
        token_logo = (ImageView) findViewById(R.id.about_token_logo);
        token_title = (TextView) findViewById(R.id.about_token_name);
        token_description = (TextView) findViewById(R.id.about_token_description);
        token_download_time = (TextView) findViewById(R.id.about_download_time);

        // The extra key is defined in ActivateTokenActivity; the token it names is dereferenced at
        // once, so it must exist in TokensManager.
        String tokenUuid = getIntent().getStringExtra(ActivateTokenActivity.EXT_TOKEN_UUID);

        Token token = TokensManager.getInstance().getToken(tokenUuid);

        if (ab != null) {
            ab.setTitle(token.getAppInfo().getDisplayName());
        }

        // With no logo bytes, the bundled default icon is shown instead.
        byte[] logo_data = token.getAppInfo().getLogoData();
        if (logo_data != null) {

            BitmapFactory.Options opt = new BitmapFactory.Options();

            Bitmap bitmap = BitmapFactory.decodeByteArray(logo_data, 0, logo_data.length, opt);

            token_logo.setImageBitmap(bitmap);

        } else {

            token_logo.setImageResource(R.drawable.default_app_icon);
        }

        token_title.setText(token.getAppInfo().getDisplayName());
        token_description.setText(token.getAppInfo().getDescription());
        // The stored download time is used as epoch milliseconds for the Date.
        token_download_time.setText(CommonUtil.formatDate(new Date(token.getAppInfo().getDownloadDateTime()), true));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                Intent intent = new Intent();

                intent.setClass(AboutActivity.this, TokensSelectionActivity.class);

                // Clearing the top returns to an existing token list screen and drops the screens
                // above it, instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);

                break;

        }

        // The base class still runs after the home case, so its result is returned for every item.
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStartNewActivity=false;
        isInit=false;
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Leaving for a screen this activity started does not count as going idle.
        if (!isStartNewActivity) {
            exitTime = new Date().getTime();
        }
    }

    // Ask for the PIN again when returning after being idle too long
    @Override
    protected void onResume() {
        super.onResume();

            boolean startedNewActivity=isStartNewActivity;
            // Coming back from a screen this activity started only clears the flag, with no idle
            // check.
            if(!isInit & startedNewActivity){
                isStartNewActivity=false;
            }else if(!isInit){
                // A zero exit time means onStop did not record one, so there is nothing to
                // compare.
                if(exitTime==0){
                    return;
                }
                if (ApplicationManager.getInstance().isPinEnabled()) {
                    long currentTime = new Date().getTime();
                    // Example: left at 1000 ms and resumed at 12500 ms gives 11500, above 10000,
                    // so the PIN screen opens.
                    if(currentTime-exitTime>Constant.MAX_IDLE_TIME_B4_LOCK){
                        Intent intent = new Intent();
                        intent.putExtra(PINInputActivity.EXT_PROMPT_IMMEDIATE,true);
                        intent.setClass(this, PINInputActivity.class);
                        isStartNewActivity=true;
                        startActivity(intent);
                    }
                }
                // The exit time is used once and reset, whether or not the PIN screen was opened.
                exitTime=0;
            }
        // Every resume after this one goes through the idle check.
        isInit=false;
    }
    @Override
    public void startActivity(Intent intent) {
        // Every launch from this activity, including the PIN screen and home navigation, marks it
        // as not idle.
        this.isStartNewActivity=true;
        super.startActivity(intent);
    }
}

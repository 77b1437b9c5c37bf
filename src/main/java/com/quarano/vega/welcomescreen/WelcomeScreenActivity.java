/*
 * First screen of the app: it either forwards a one-time-password deep link straight to
 * registration or to the main screen, or shows a four-page welcome pager with dot indicators and a
 * login button. The button writes a set of default preferences, commits them, then opens the
 * registration activity chosen by the build configuration. On every start the activity closes its
 * task if the device is reported as rooted. The pager adapter, the four dot views and the page
 * listener all assume exactly four pages.
 */
package com.quarano.vega.welcomescreen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.quarano.vega.BuildConfig;
import com.quarano.vega.MainActivity;
import com.quarano.vega.R;
import com.quarano.vega.authentication.AccountAuthenticator;
import com.quarano.vega.utils.RootUtil;
import com.quarano.vega.utils.logging.Log;

import java.util.List;

public class WelcomeScreenActivity extends AppCompatActivity {
    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;
    private Button mLoginButton;
    private View page1;
    private View page2;
    private View page3;
    private View page4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action = getIntent().getAction();
        Uri data = getIntent().getData();

        // Deep links are handled before any layout is set, so a matching link never shows the
        // welcome pages.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            List params = data.getPathSegments();

            // Needs at least two path segments with otp first. Example: a path /otp/123456 yields
            // segments otp and 123456, and 123456 becomes the confirmation code; a path of just
            // /otp falls through to the normal screen.
            if (params.size() >  1 && "otp".equals(params.get(0))) {
                AccountAuthenticator authenticator = new AccountAuthenticator(this);
                // When an account already exists the code is ignored, the main screen opens and
                // this activity finishes.
                if (authenticator.getAccount() != null) {
                    Log.e("WelcomeScreenActivity", "OTP has already been confirmed.");
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                    return;
                }
                // The raw List needs a cast; path segments are strings.
                String confirmationCode = (String) params.get(1);
                // The target activity class comes from the build's registration strategy, and the
                // code is passed under the CONFIRMATION_CODE extra.
                Intent intent = new Intent(this, BuildConfig.REGISTRATION_STRATEGY.getRegistrationActivityClass());
                intent.putExtra("CONFIRMATION_CODE", confirmationCode);
                startActivity(intent);
                finish();
                return;
            }
        }

        // Reached only for launches without a view link or links that do not match the otp
        // pattern.
        setContentView(R.layout.activity_welcome_screen);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each case gives the active circle to one dot and the plain circle to the other
                // three; positions beyond 3 leave the dots unchanged. The dot fields are assigned
                // at the end of onCreate, after this listener is registered, so the listener
                // relies on them being set by the time a page is selected.
                switch (position) {
                    case 0:
                        page1.setBackground(getResources().getDrawable(R.drawable.pager_circle_active));
                        page2.setBackground(getResources().getDrawable(R.drawable.pager_circle));
                        page3.setBackground(getResources().getDrawable(R.drawable.pager_circle));
                        page4.setBackground(getResources().getDrawable(R.drawable.pager_circle));
                        break;
                    case 1:
                        page1.setBackground(getResources().getDrawable(R.drawable.pager_circle));
                        page2.setBackground(getResources().getDrawable(R.drawable.pager_circle_active));
                        page3.setBackground(getResources().getDrawable(R.drawable.pager_circle));
                        page4.setBackground(getResources().getDrawable(R.drawable.pager_circle));
                        break;
                    case 2:
                        page1.setBackground(getResources().getDrawable(R.drawable.pager_circle));
                        page2.setBackground(getResources().getDrawable(R.drawable.pager_circle));
                        page3.setBackground(getResources().getDrawable(R.drawable.pager_circle_active));
                        page4.setBackground(getResources().getDrawable(R.drawable.pager_circle));
                        break;
                    case 3:
                        page1.setBackground(getResources().getDrawable(R.drawable.pager_circle));
                        page2.setBackground(getResources().getDrawable(R.drawable.pager_circle));
                        page3.setBackground(getResources().getDrawable(R.drawable.pager_circle));
                        page4.setBackground(getResources().getDrawable(R.drawable.pager_circle_active));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mLoginButton = findViewById(R.id.login);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects all defaults in one editor so they are written together by the commit
                // below.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();

                // welcome screen shown
                editor.putBoolean("welcomeScreenShown", true);

                // developer options
                editor.putBoolean("developerOptions", false);

                // security
                editor.putBoolean("pref_forbid_screenshots", true);
                editor.putBoolean("pref_forbid_links_fetch", false);

                // notifications
                editor.putBoolean("pref_notifications_preview", true);
                editor.putBoolean("pref_notifications_vibrate", true);
                editor.putBoolean("pref_notifications_light", true);

                // calls
                editor.putBoolean("pref_phone_calls_vibrate", true);

                // interactive elements
                editor.putBoolean("pref_in_app_sounds", true);
                editor.putBoolean("pref_in_app_vibrate", true);

                // calls quality
                editor.putString("pref_audio_call_quality_simple", "normal");
                editor.putString("pref_video_call_quality_simple", "normal");

                // calls route
                editor.putBoolean("pref_call_relay_only", true);

                // system ringtones
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // The ringtone keys are written only when a default URI is returned; otherwise
                // they stay absent.
                if (uri != null) {
                    editor.putString("pref_notifications_ringtone", uri.toString());
                }
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                if (uri != null) {
                    editor.putString("pref_phone_calls_ringtone", uri.toString());
                }

                // commit writes synchronously, so the values are stored before the registration
                // screen starts.
                editor.commit();

                // Starts the same registration activity as the deep-link path, but without a
                // confirmation code, then finishes so Back does not return here.
                startActivity(new Intent(getApplicationContext(), BuildConfig.REGISTRATION_STRATEGY.getRegistrationActivityClass()));
                finish();
            }
        });

        // Looks up the four dot views that onPageSelected recolours.
        page1 = findViewById(R.id.page1);
        page2 = findViewById(R.id.page2);
        page3 = findViewById(R.id.page3);
        page4 = findViewById(R.id.page4);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, not only the first, so returning to the screen repeats the check.
        if (RootUtil.isDeviceRooted()) {
            String message = getString(R.string.device_rooted_message);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            // finishAffinity closes this activity and the ones below it in the task that share its
            // affinity; the toast is shown first so the message appears as the app closes.
            this.finishAffinity();
        }
    }

    /**
     * Supplies one WelcomeFragment per position and a title per page; FragmentPagerAdapter keeps
     * the fragments it creates in the fragment manager and reuses them.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The position is passed unchanged as the section number, so position 0 gets the separate
         * first layout.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return WelcomeFragment.newInstance(position);
        }

        /**
         * Keep this count in step with the four dot views, the four cases in onPageSelected and
         * the sections WelcomeFragment handles.
         */
        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles mirror the text WelcomeFragment puts in each page's title view; positions
            // outside 0 to 3 get null.
            switch (position) {
                case 0:
                    return getString(R.string.app_name);
                case 1:
                    return getString(R.string.welcome_title_2);
                case 2:
                    return getString(R.string.welcome_title_3);
                case 3:
                    return getString(R.string.welcome_title_4);
            }
            return null;
        }
    }
}

/*
 * Shows the root settings screen: it inflates a layout, binds its rows through ButterKnife, and
 * sends each row tap in onClick to one of three places: the host activity through
 * PreferencesFragmentCallback, a confirmation dialog, or a started Intent. The host activity must
 * implement PreferencesFragmentCallback, which onAttach casts and stores before any click can
 * arrive. In onStart the fragment asks the host VegaActivity for its VegaService and, if one is
 * present, bootstrap fills in the user's phone number, the status text, the developer row's
 * visibility and the version label. The developer row's visibility is stored in the default
 * SharedPreferences under the key "developerOptions". A long press on the about row writes that
 * key, and bootstrap reads it back.
 */
package com.quarano.vega.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.VegaApplication;
import com.quarano.vega.VegaService;
import com.quarano.vega.preferences.profile.status.SetStatusActivity;
import com.quarano.vega.utils.PhoneUtils;

import org.jxmpp.util.XmppStringUtils;

public class FragmentRootSettings extends Fragment implements View.OnClickListener {
    /**
     * Navigation requests the fragment sends to its host; each method opens the screen behind one
     * settings row.
     */
    public interface PreferencesFragmentCallback extends MyPreferenceOpeningCallback {
        void showNotificationsAndSound();

        void showAppInfo();

        void showDeveloperOptions();

        void showLockSettings();

        void showBlockedSettings();

        void showChangeAppLanguage();
    }

    /**
     * Holds only showProfileInfo; because PreferencesFragmentCallback extends it, the single
     * stored callback can also open the profile screen.
     */
    public interface MyPreferenceOpeningCallback {
        void showProfileInfo();
    }

    @BindView(R.id.current_user_jid)
    TextView currentUserJid;

    @BindView(R.id.logout)
    ViewGroup logout;

    @BindView(R.id.about_vega)
    ViewGroup aboutVega;

    @BindView(R.id.my_profile)
    ViewGroup myProfile;

    @BindView(R.id.tell_a_friend)
    ViewGroup inviteLayout;

    @BindView(R.id.set_status)
    ViewGroup mStatusLayout;

    @BindView(R.id.lock_settings)
    ViewGroup mLockSettings;

    @BindView(R.id.blocked_settings)
    ViewGroup mBlockedSettings;

    @BindView(R.id.change_language)
    ViewGroup mChangeLanguageLayout;

    @BindView(R.id.status_message)
    TextView mStatus;

    @BindView(R.id.notifications_and_sound)
    View mNotificationsAndSound;

    @BindView(R.id.development_options)
    View developerOptions;

    @BindView(R.id.version_text)
    TextView versionText;

    /**
     * Stored host activity; set in onAttach, which the fragment lifecycle runs before onCreateView
     * attaches the click listeners that use it.
     */
    private PreferencesFragmentCallback callback;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_preferences_main, container, false);
        // Must run before the listener calls below, since it is what assigns the bound view
        // fields; without it each setOnClickListener would dereference a null field.
        ButterKnife.bind(this, view);
        logout.setOnClickListener(this);
        myProfile.setOnClickListener(this);
        inviteLayout.setOnClickListener(this);
        mStatusLayout.setOnClickListener(this);
        mNotificationsAndSound.setOnClickListener(this);
        developerOptions.setOnClickListener(this);
        aboutVega.setOnClickListener(this);
        mLockSettings.setOnClickListener(this);
        mBlockedSettings.setOnClickListener(this);
        mChangeLanguageLayout.setOnClickListener(this);

        // Both answers in the long-press dialog are saved to preferences and applied to the row at
        // once, so the choice still holds at the next bootstrap.
        aboutVega.setLongClickable(true);
        aboutVega.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // если длительное нажатие - включаем режим разработчика
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.enable_developer_options))
                        .setMessage(getString(R.string.enable_developer_options_message))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // apply writes in the background; the visibility change below does
                                // not wait for it, and bootstrap later reads the same key with
                                // false as its default.
                                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("developerOptions", true).apply();
                                developerOptions.setVisibility(View.VISIBLE);
                            }})
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("developerOptions", false).apply();
                                developerOptions.setVisibility(View.GONE);
                            }}).show();

                // Returning true consumes the long press, so the row's ordinary click does not
                // also fire and open the app info screen.
                return true;
            }
        });

        return view;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host context does not implement
        // PreferencesFragmentCallback, so every host activity has to implement it.
        callback = (PreferencesFragmentCallback) context;
    }

    @Override
    public void onClick(final View view) {
        // Views are matched by identity against the bound fields; a click from a view not listed
        // in this chain does nothing.
        if (view == logout) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.logout))
                    .setMessage(getString(R.string.logout_confirmation_message))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                        // Only the positive button logs out; the negative button has a null
                        // listener, which just dismisses the dialog.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((VegaApplication) getActivity().getApplication()).logout(getActivity(), false);
                        }})
                    .setNegativeButton(R.string.cancel, null).show();



        } else if (view == aboutVega) {
            callback.showAppInfo();

        } else if (view == inviteLayout) {
            shareIntent();

        } else if (view == mNotificationsAndSound) {
            callback.showNotificationsAndSound();

        } else if (view == myProfile) {
            callback.showProfileInfo();

        } else if (view == mStatusLayout) {
            startActivity(new Intent(getContext(), SetStatusActivity.class));

        } else if (developerOptions == view) {
            callback.showDeveloperOptions();

        } else if (mLockSettings == view) {
            callback.showLockSettings();

        } else if (mBlockedSettings == view) {
            callback.showBlockedSettings();
        } else if (view == mChangeLanguageLayout) {
            callback.showChangeAppLanguage();
        }
    }

    /**
     * Builds a plain-text ACTION_SEND carrying the invite text and wraps it in a chooser, so the
     * user picks the target app each time.
     */
    private void shareIntent() {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.invite_text));
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getResources().getText(R.string.send_invite_to)));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The service may not be connected yet; when it is null nothing is filled in here, and
        // bootstrap, being public, can be called later with the service.
        VegaService vegaService = ((VegaActivity) getActivity()).getVegaService();
        if (vegaService != null) {
            bootstrap(vegaService);
        }
    }

    public void bootstrap(final VegaService service) {
        final String myFullJid = service.getCurrentUserJid();
        // Only the local part of the JID is shown, formatted as a phone number; for
        // 491234@host/res that local part is 491234.
        currentUserJid.setText(PhoneUtils.formatPhone(XmppStringUtils.parseLocalpart(myFullJid), getActivity()));

        String status = service.getConnectionFactory().getUserStatus();
        // An empty status shows a prompt to set one instead of a blank label.
        if (status.isEmpty()) {
            mStatus.setText(getString(R.string.set_your_status));
        } else {
            mStatus.setText(status);
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The row stays hidden unless the long-press dialog stored true; a missing key defaults to
        // false.
        if (sharedPref.getBoolean("developerOptions", false)) {
            developerOptions.setVisibility(View.VISIBLE);
        } else {
            developerOptions.setVisibility(View.GONE);
        }
        versionText.setText(getString(R.string.app_version_name, "1.5.2"));
    }
}

/*
 * Shows the signed-in user's profile: their ID formatted as a phone number, their status, and
 * first name, last name and industry read from the default SharedPreferences. onCreateView binds
 * the views and then calls bootstrap to fill them, but only if the host activity already has its
 * service. Tapping the name or industry rows opens the editField dialog, whose OK button hands the
 * text to a callback. That callback calls saveValues with the edited field plus the other two
 * rows' current text, and UserInfoSetupTask pushes all three to the profile off the main thread
 * before reloading the views from preferences. Tapping the status row opens SetStatusActivity, and
 * long-pressing the ID copies it.
 */
package com.quarano.vega.preferences.profile;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.VegaService;
import com.quarano.vega.preferences.profile.status.SetStatusActivity;
import com.quarano.vega.utils.ImageUtils;
import com.quarano.vega.utils.PhoneUtils;
import com.quarano.vega.utils.logging.Log;

import java.lang.ref.WeakReference;

import org.jxmpp.util.XmppStringUtils;

import rx.functions.Action1;

public class FragmentPreferencesMyProfile extends Fragment implements View.OnClickListener, View.OnLongClickListener {
    public static final String X_VEGA_STATUS = "X-VEGA-STATUS";
    public static final String X_VEGA_INDUSTRY = "X-VEGA-INDUSTRY";
    public static final String X_VEGA_SUB_INDUSTRY = "X-VEGA-SUB-INDUSTRY";
    public static final String STREET = "STREET";
    public static final String GEO = "GEO";

    @BindView(R.id.current_user_jid)
    TextView mCurrentUserJid;

    @BindView(R.id.status)
    TextView mStatus;

    @BindView(R.id.first_name_value)
    TextView mFirstName;

    @BindView(R.id.last_name_value)
    TextView mLastName;

    @BindView(R.id.industry_value)
    TextView mIndustry;

    @BindView(R.id.first_name_block)
    ViewGroup mFirstNameBlock;

    @BindView(R.id.last_name_block)
    ViewGroup mLastNameBlock;

    @BindView(R.id.industry_block)
    ViewGroup mIndustryBlock;

    @BindView(R.id.my_profile)
    ViewGroup myProfile;

    @BindView(R.id.status_block)
    ViewGroup mStatusLayout;

    /**
     * Starts as an empty reference, so vegaService.get() returns null until bootstrap runs;
     * onClick passes that value to editField as it is.
     */
    private WeakReference<VegaService> vegaService = new WeakReference<>(null);
    private String currentUserJid;

    private boolean initialValuesFetched = false;

    private SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_preferences_profile, container, false);
        // Must run before the listeners below are attached, because the bound view fields are null
        // until ButterKnife fills them.
        ButterKnife.bind(this, rootView);
        // Kept in a field so that UserInfoSetupTask can pass it to updateMyProfile and read the
        // saved values back afterwards.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        mStatusLayout.setOnClickListener(this);
        mFirstNameBlock.setOnClickListener(this);
        mLastNameBlock.setOnClickListener(this);
        mIndustryBlock.setOnClickListener(this);

        // The host must be a VegaActivity or this cast throws; if its service is not ready yet,
        // the views keep their layout defaults until bootstrap is called.
        VegaService vegaService = ((VegaActivity) getActivity()).getVegaService();
        if (vegaService != null) {
            bootstrap(vegaService);
        }

        return rootView;
    }

    /**
     * Writes to the bound views, so it is only valid after onCreateView has bound them; it also
     * replaces the weak service reference that onClick reads.
     */
    public void bootstrap(VegaService vegaService) {
        this.vegaService = new WeakReference<>(vegaService);

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        currentUserJid = vegaService.getCurrentUserJid();
        // parseLocalpart keeps the part of the JID before '@' (for "user@host/res" it gives
        // "user"), and only that part is passed to formatPhone.
        mCurrentUserJid.setText(PhoneUtils.formatPhone(XmppStringUtils.parseLocalpart(currentUserJid), getActivity()));
        mCurrentUserJid.setOnLongClickListener(this);

        String userStatus = vegaService.getConnectionFactory().getUserStatus();
        // userStatus must not be null here; an empty status shows the "set your status" prompt in
        // place of a blank line.
        if (userStatus.isEmpty()) {
            mStatus.setText(getString(R.string.set_your_status));
        } else {
            mStatus.setText(userStatus);
        }

        // Each key falls back to "" when it is absent, so fields that were never saved show as
        // empty.
        mFirstName.setText(sharedPreferences.getString("myFirstName", ""));
        mLastName.setText(sharedPreferences.getString("myLastName", ""));
        mIndustry.setText(sharedPreferences.getString("myIndustry", ""));

        if (!initialValuesFetched) {
            initialValuesFetched = true;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Compares by identity with the ID view; returning true consumes the long press so no
        // other handler runs.
        if (v == mCurrentUserJid) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(mCurrentUserJid.getText());
            Toast.makeText(getContext(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mStatusLayout) {
            Intent intent = new Intent(getContext(), SetStatusActivity.class);
            startActivity(intent);

        } else if (v == mFirstNameBlock) {
            // Each callback rebuilds the full triple from the live view texts; for example,
            // editing last name to "Smith" saves (current first name, "Smith", current industry).
            editField(vegaService.get(), getContext(), mFirstName.getText().toString(),
                    getString(R.string.firstName), new Action1<String>() {
                        @Override
                        public void call(String s) {
                            saveValues(s, mLastName.getText().toString(), mIndustry.getText().toString());
                        }
                    });

        } else if (v == mLastNameBlock) {
            editField(vegaService.get(), getContext(), mLastName.getText().toString(),
                    getString(R.string.lastName),
                    new Action1<String>() {
                        @Override
                        public void call(String s) {
                            saveValues(mFirstName.getText().toString(), s, mIndustry.getText().toString());
                        }
                    });

        } else if (v == mIndustryBlock) {
            editField(vegaService.get(), getContext(), mIndustry.getText().toString(),
                    getString(R.string.industry),
                    new Action1<String>() {
                        @Override
                        public void call(String s) {
                            saveValues(mFirstName.getText().toString(), mLastName.getText().toString(), s);
                        }
                    });

        }
    }

    /**
     * Creates a new task for every save, because an AsyncTask instance can only be executed once.
     */
    private void saveValues(String firstNameS, String lastNameS, String industryS) {
        UserInfoSetupTask userInfoSetupTask = new UserInfoSetupTask(firstNameS, lastNameS, industryS);
        userInfoSetupTask.execute();
    }

    /**
     * Builds a 240dp-wide EditText with 24dp side margins and a 16dp top margin, wraps it in a
     * LinearLayout and shows it in a cancelable dialog titled with the given title. Only the OK
     * button calls onEdit, and it does so even when the text is unchanged or empty.
     */
    public static void editField(final VegaService vegaService, final Context context, String initialValue, String title, Action1<String> onEdit) {
        LinearLayout linearLayout = new LinearLayout(context);
        final EditText editText = new EditText(context);
        // size
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) ImageUtils.convertDpToPixel(240, context),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = (int) ImageUtils.convertDpToPixel(24, context);
        lp.rightMargin = (int) ImageUtils.convertDpToPixel(24, context);
        lp.topMargin = (int) ImageUtils.convertDpToPixel(16, context);
        editText.setLayoutParams(lp);
        // text
        editText.setText(initialValue);
        // Selecting everything on focus lets typing replace the old value in place of appending to
        // it.
        editText.setSelectAllOnFocus(true);
        linearLayout.addView(editText);
        // dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setView(linearLayout);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The raw text is passed on untrimmed, so an empty string reaches the callback.
                final String val = editText.getText().toString();
                onEdit.call(val);
            }
        });
        // An empty listener; the dialog just closes and onEdit is not called.
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        alertDialogBuilder.show();
    }

    /**
     * An inner, non-static class, so it reads the fragment's sharedPreferences field and writes to
     * its bound views.
     */
    public class UserInfoSetupTask extends AsyncTask<Void, Void, Exception> {

        private final String firstName;
        private final String lastName;
        private final String industry;

        public UserInfoSetupTask(String firstNameS, String lastNameS, String industryS) {
            this.firstName = firstNameS;
            this.lastName = lastNameS;
            this.industry = industryS;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                final VegaActivity activity = (VegaActivity) getActivity();
                final VegaService service = activity.getVegaService();

                // Receives the fragment's preferences, and onPostExecute reads the same three keys
                // back from them afterwards.
                service.getRosterRepository().updateMyProfile(sharedPreferences, firstName, lastName, industry);
            } catch (Exception e) {
                Log.d("ProfileSetupActivity", e.getMessage(), e);
                return e;
            }
            return null;
        }

        /**
         * The onPostExecute method receives the return value from doInBackground().
         */
        @Override
        protected void onPostExecute(Exception exception) {
            super.onPostExecute(exception);

            mFirstName.setText(sharedPreferences.getString("myFirstName", ""));
            mLastName.setText(sharedPreferences.getString("myLastName", ""));
            mIndustry.setText(sharedPreferences.getString("myIndustry", ""));

            //Update title
            try {
                ((MainSettingsActivity) getActivity()).bindTitle();
            } catch (Exception e) {
                Log.e("ProfileSetupActivity", e.getMessage(), e);
            }
        }
    }
}

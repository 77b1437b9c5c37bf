/*
 * Implements an Active Directory registration form with login and password fields, and gathers
 * random bytes as the user types. Each edit in either field appends four SecureRandom bytes to
 * randomWriter, and bytes supplied as arguments or restored from saved state are also written into
 * it. On submit, if both fields are non-empty, the login, the password and all collected bytes go
 * to the hosting activity through ADRegistrationFragmentListener. A long press on the register
 * view offers to open diagnostics, and onStart requests the contacts permission if it is not yet
 * granted.
 */
package com.quarano.vega.fragment.login;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quarano.vega.R;
import com.quarano.vega.fragment.CommonFragment;
import com.quarano.vega.preferences.DiagnosticsActivity;
import com.quarano.vega.utils.BundleBuilder;
import com.quarano.vega.utils.FragmentUtils;
import com.quarano.vega.utils.NumberUtils;
import com.quarano.vega.utils.logging.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActiveDirectoryRegistrationFragment extends CommonFragment implements ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener {

    public static final String LOGIN_ARGUMENT = "LOGIN";
    public static final String PASSWORD_ARGUMENT = "PASSWORD";
    public static final String RANDOM_NUMBER_ARGUMENT = "RANDOM_NUMBER";

    private ADRegistrationFragmentListener mListener;
    private ByteArrayOutputStream randomWriter;
    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * The bytes are stored under the same key used for saved state, so both sources can seed the
     * collector; onSetupView expects these arguments to be present.
     */
    public static ActiveDirectoryRegistrationFragment newInstance(final String login, final String password, final byte[] random) {
        final ActiveDirectoryRegistrationFragment fragment = new ActiveDirectoryRegistrationFragment();
        final Bundle args = new BundleBuilder()
                .addString(LOGIN_ARGUMENT, login)
                .addString(PASSWORD_ARGUMENT, password)
                .addByteArray(RANDOM_NUMBER_ARGUMENT, random)
                .build();
        fragment.setArguments(args);

        return fragment;
    }

    ///////////////////////GUI//////////////////////

    // UI references.
    private EditText mLogin;
    private EditText mPassword;
    private Button mRegister;

    /**
     * The stream exists from construction, so writes from arguments or saved state always have a
     * target.
     */
    public ActiveDirectoryRegistrationFragment() {
        super();
        randomWriter = new ByteArrayOutputStream();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Resolved from the hosting activity on each attach; onSubmit calls it directly.
        mListener = FragmentUtils.tryActivityCast(getActivity(), ADRegistrationFragmentListener.class, false);
    }

    protected void onSubmit() {

        // Nothing is sent unless both fields are non-empty.
        if (validate()) {
            mLogin.setError(null);
            mPassword.setError(null);
            // Sends everything collected so far; toByteArray returns a copy, so later typing does
            // not alter what was passed.
            mListener.onRequestLogin(mLogin.getText().toString(), mPassword.getText().toString(), randomWriter.toByteArray());
        }
    }

    /**
     * Checks both fields even after the first one fails, so each empty field shows its own error
     * at the same time.
     */
    private boolean validate() {
        boolean result = true;

        if (mLogin.getText().toString().isEmpty()) {
            mLogin.setError(getString(R.string.cannotBeEmpty));
            result = false;
        } else
            mLogin.setError(null);

        if (mPassword.getText().toString().isEmpty()) {
            mPassword.setError(getString(R.string.cannotBeEmpty));
            result &= false;
        } else
            mPassword.setError(null);

        return result;
    }


    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the collected bytes so the total survives recreation of the fragment.
        outState.putByteArray(RANDOM_NUMBER_ARGUMENT, randomWriter.toByteArray());
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(RANDOM_NUMBER_ARGUMENT)) {
            // Replaces the stream with a fresh one that holds exactly the saved bytes, so anything
            // written to the old stream before this call is dropped.
            randomWriter = new ByteArrayOutputStream();

            try {
                randomWriter.write(savedInstanceState.getByteArray(RANDOM_NUMBER_ARGUMENT));
            } catch (final IOException e) {
                Log.e("ActiveDirectoryRegistration", e.getMessage(), e);
            }
        }
    }

    @Override
    protected void onSetupView(final View view, final Bundle savedState, final Bundle arguments) {
        // Set up the login form.
        mLogin = (EditText) view.findViewById(R.id.login);
        mPassword = (EditText) view.findViewById(R.id.password);

        // A long press on the register view opens a yes/no dialog; yes starts DiagnosticsActivity
        // and no just closes the dialog.
        view.findViewById(R.id.register_phone).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Run diagnostics?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                startActivity(new Intent(getContext(), DiagnosticsActivity.class));
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {

                            }
                        }).show();

                return true;
            }
        });

        // collects random bytes on each edit
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

            }

            AtomicBoolean b = new AtomicBoolean(false);

            @Override
            public void afterTextChanged(final Editable editable) {
                try {
                    final byte[] randomBytes = new byte[4];
                    secureRandom.nextBytes(randomBytes);
                    randomWriter.write(randomBytes);
                    previousRandom = System.currentTimeMillis();
                } catch (final IOException e) {
                    // ByteArrayOutputStream inherits a write signature that declares IOException,
                    // so it is wrapped in an unchecked exception here.
                    throw new RuntimeException(e);
                }
            }
        };

        // The one watcher is shared by both fields, and they feed the same stream.
        mLogin.addTextChangedListener(textWatcher);
        mPassword.addTextChangedListener(textWatcher);

        mRegister = (Button) view.findViewById(R.id.register_phone_button);
        mRegister.setOnClickListener(this);

        // The watchers are attached before these setText calls, so a prefilled login or password
        // also appends four bytes each.
        if (getArguments().getString(LOGIN_ARGUMENT) != null) {
            mLogin.setText(getArguments().getString(LOGIN_ARGUMENT));
        }

        if (getArguments().getString(PASSWORD_ARGUMENT) != null) {
            mPassword.setText(getArguments().getString(PASSWORD_ARGUMENT));
        }

        if (getArguments().getByteArray(RANDOM_NUMBER_ARGUMENT) != null) {
            try {
                // Bytes from the arguments are appended after any bytes the watchers have just
                // written.
                randomWriter.write(getArguments().getByteArray(RANDOM_NUMBER_ARGUMENT));
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

    private long previousRandom = System.currentTimeMillis();

    @Override
    public void onClick(final View view) {
        if (view == mRegister) {
            onSubmit();
        }
    }


    ////////////////////////////////////////////////

    @Override
    public void onStart() {
        super.onStart();
        // The permission is requested with request code 0 whenever it is missing at start, so it
        // is asked again on each start until granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
        }
    }

    public void showError(final String message) {
        // The message is shown on the login field, and focus moves there so the user sees it.
        mLogin.setError(message);
        mLogin.requestFocus();
    }

    public byte[] getRandom() {
        return this.randomWriter.toByteArray();
    }

    public String getLogin() {
        // Returns null before onSetupView has run, because the field is not set until then.
        return mLogin != null ? mLogin.getText().toString() : null;
    }

    public String getPassword() {
        return mPassword.getText().toString();
    }

    ////////////////////////////////////
    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_active_directory_login;
    }

    public interface ADRegistrationFragmentListener {

        void onRequestLogin(String login, String password, byte[] randomNumber);
    }
}

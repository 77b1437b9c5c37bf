package com.quarano.vega.fragment.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quarano.vega.BuildConfig;
import com.quarano.vega.HasVegaService;
import com.quarano.vega.R;
import com.quarano.vega.VegaService;
import com.quarano.vega.fragment.CommonFragment;
import com.quarano.vega.utils.BundleBuilder;
import com.quarano.vega.utils.FragmentUtils;
import com.quarano.vega.utils.NumberUtils;
import com.quarano.vega.utils.PhoneUtils;
import com.quarano.vega.utils.logging.Log;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/*
 * This class is responsible for the OTP confirmation step.
 */
public class OTPConfirmationFragment  extends CommonFragment
        implements View.OnClickListener, TextView.OnEditorActionListener {

    public interface OTPConfirmationFragmentListener {

        // To confirm the received OTP from the server.
        void onConfirmOTP(String otp);

        // To resend the SMS code (OTP).
        void resendSMSCode();

        // To edit the phone number.
        void onEditPhone();

        // Send the collected random bytes to the listener.
        void updateRandom(byte[] array);
    }

    private EditText mOTP;                       // The OTP that one gets sent by SMS.
    private Button mConfirm;                     // Confirm button.
    private TextView mResendSMSCode;             // Resend button.
    private TextView mPhonenumber;               // Shows the phone number the OTP was sent to.

    private OTPConfirmationFragmentListener mListener; // The listener of this class.

    public static final String COUNTER_START = "counterStart";

    /**
     * Only minutes and seconds are formatted, so the countdown label looks like "01:30".
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");

    private CountDownTimer resendSMSCounter;
    /**
     * 90 seconds, in milliseconds.
     */
    public static final int RESEND_SMS_TIMEOUT = 90 * 1000;

    // Keystroke timing data collected while the code is typed.
    private ByteArrayOutputStream randomWriter = new ByteArrayOutputStream();
    private long previousRandom =  System.currentTimeMillis();

    private Handler handler;

    private String autoConfirmationCode = null;

    /**
     * The random bytes may be null. counterStart is a System.currentTimeMillis() value marking
     * when the SMS wait began.
     */
    public static OTPConfirmationFragment newInstance(String phoneNumber, byte[] random, long counterStart) {
        OTPConfirmationFragment fragment = new OTPConfirmationFragment();
        fragment.setArguments(
                new BundleBuilder()
                        .addString("PHONE_NUMBER", phoneNumber)
                        .addByteArray("RANDOM_NUMBER", random)
                        .addLong(COUNTER_START, counterStart)
                        .build()
        );

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = FragmentUtils.tryActivityCast(getActivity(),
                OTPConfirmationFragmentListener.class, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        mOTP.requestFocus();
        // The handler is created in onSetupView, so that must run before onStart. Focus is
        // requested now and again 1000 ms later.
        handler.postDelayed(new Runnable() {
            public void run() {
                mOTP.requestFocus();
            }
        }, 1000);

        mPhonenumber.setText(PhoneUtils.formatPhone(getArguments().getString("PHONE_NUMBER"), getContext()));

        // Bytes passed in the arguments are taken on the first onStart only and then removed
        // from the arguments, so later starts keep the collected bytes.
        if (getArguments().getByteArray("RANDOM_NUMBER") != null) {
            try {
                randomWriter = new ByteArrayOutputStream();
                randomWriter.write(getArguments().getByteArray("RANDOM_NUMBER"));
                getArguments().remove("RANDOM_NUMBER");
            } catch (IOException e) {
                Log.e("OTPConfirmationFragment", e.getMessage(), e);
            }
        }

        // Started on every onStart and cancelled in onStop. The label is recomputed from
        // COUNTER_START, so a restart still shows the real remaining time.
        resendSMSCounter.start();

        // A pending code is applied only once the service exists; otherwise onVegaServiceBound
        // applies it. The hosting activity must implement HasVegaService.
        if (autoConfirmationCode != null && (((HasVegaService)getActivity()).getVegaService() != null)) {
            autoConfirmCode();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        resendSMSCounter.cancel();
    }

    /**
     * The collected bytes are handed to the listener before the code, so they are available when
     * the code is confirmed.
     */
    protected void onSubmit() {
        if (valid()) {
            // Reset errors.
            mOTP.setError(null);

            //save the random number
            mListener.updateRandom(randomWriter.toByteArray());

            // call listener
            mListener.onConfirmOTP(mOTP.getText().toString());

            // Clear input edit text (to have it clean next time the activity is called).
            mOTP.setText("");
        }
    }

    // Checks if it is good to proceed with the login.
    private boolean valid() {
        boolean isGood = !mOTP.getText().toString().isEmpty();

        if (!isGood) {
            showError(getString(R.string.cannotBeEmpty));
        }
        return isGood;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onViewStateRestored rebuild the collected bytes after recreation.
        outState.putByteArray("RANDOM_NUMBER", randomWriter.toByteArray());
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_otp_confirmation;
    }

    @Override
    protected void onSetupView(View view, Bundle savedInstanceState, Bundle bundleArguments) {
        handler = new Handler();

        mOTP = view.findViewById(R.id.otp);
        mOTP.setOnEditorActionListener(this);
        mOTP.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                try {
                    // Each text change appends four bytes: the milliseconds since the previous
                    // change, or since creation for the first one.
                    randomWriter.write(NumberUtils.intTo4Bytes(System.currentTimeMillis() - previousRandom));
                } catch (IOException e) {
                    Log.e("OTPConfirmationFragment", e.getMessage(), e);
                }
                previousRandom =  System.currentTimeMillis();
                // Submits automatically at four or more characters. Clearing the field after a
                // submit also fires this watcher, which adds bytes but does not resubmit because
                // the length is 0.
                if (s.toString().length() >= 4) {
                    onSubmit();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }
        });

        mConfirm = view.findViewById(R.id.confirm_otp_button);
        mConfirm.setOnClickListener(this);

        mPhonenumber = view.findViewById(R.id.phonenumber);

        mResendSMSCode = view.findViewById(R.id.resend_sms_code);
        mResendSMSCode.setClickable(true);
        mResendSMSCode.setOnClickListener(this);

        // Each start runs a whole window, so a resend gets its full 90 seconds; onTick ends it
        // early once the window since the stored start is over.
        resendSMSCounter = new CountDownTimer(RESEND_SMS_TIMEOUT, 1000) {

            public void onTick(long millisUntilFinished) {
                // Uses the start time in the arguments rather than millisUntilFinished, so a reset
                // at resend is picked up. For example, 75500 ms left sets minute 1 and second 15,
                // shown as "01:15".
                long millis = RESEND_SMS_TIMEOUT - (System.currentTimeMillis() - getArguments().getLong(COUNTER_START));
                // Ends early once the wall-clock window is over, even if the timer itself still
                // has time left.
                if (millis <= 0) {
                    onFinish();
                    cancel();
                } else {
                    try {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.MINUTE, (int) (millis / 1000 / 60));
                        calendar.set(Calendar.SECOND, (int) ((millis / 1000) % 60));

                        mResendSMSCode.setText(getResources().getString(R.string.resend_sms_code_in, simpleDateFormat.format(calendar.getTime())));
                    } catch (Exception e) {
                        // Any failure while updating the label stops the countdown, and the label
                        // keeps its last text.
                        cancel();
                    }
                }
            }

            public void onFinish() {
                mResendSMSCode.setText(getResources().getString(R.string.resend_sms_code));
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("RANDOM_NUMBER")) {
            randomWriter = new ByteArrayOutputStream();
            try {
                randomWriter.write(savedInstanceState.getByteArray("RANDOM_NUMBER"));
            } catch (IOException e) {
                Log.e("OTPConfirmationFragment", e.getMessage(), e);
            }
        }
    }

    /**
     * On the click of the confirm button, get the OTP and call the dedicated listener.
     * @param v Click object.
     */
    @Override
    public void onClick(View v) {
        if (v == mConfirm) {
            onSubmit();
        } else if(v == mResendSMSCode) {
            // A resend is only possible once the label shows the finished text, so taps during the
            // countdown do nothing.
            if (mResendSMSCode.getText().equals(getResources().getString(R.string.resend_sms_code))) {
                if (BuildConfig.REGISTRATION_STRATEGY.canEditPhone()) {
                    // Show the edit phone dialog
                    // Instantiate an AlertDialog.Builder with its constructor
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    // Get the layout inflater
                    LayoutInflater inflater = getActivity().getLayoutInflater();

                    // Inflate and set the layout for the dialog
                    // Pass null as the parent view because its going in the dialog layout
                    View dialogView = inflater.inflate(R.layout.dialog_resend_code, null);
                    TextView editPhone_dialog_phonenumber = dialogView.findViewById(R.id.phonenumber);
                    editPhone_dialog_phonenumber.setText(PhoneUtils.formatPhone(getArguments().getString("PHONE_NUMBER"), getContext()));
                    builder.setView(dialogView)
                            // Add action buttons
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Answers.getInstance().logCustom(new CustomEvent("resendSMSOTP"));
                                    // Clear input edit text (to have it clean next time the activity is called).
                                    mOTP.setText("");
                                    //send the generated number to the listener
                                    mListener.updateRandom(randomWriter.toByteArray());
                                    // call the listener to resent the SMS code.
                                    mListener.resendSMSCode();
                                    // Resetting the start time opens a fresh 90 second window,
                                    // which onTick reads.
                                    getArguments().putLong(COUNTER_START, System.currentTimeMillis());
                                    resendSMSCounter.start();
                                }

                            })
                            .setNegativeButton(R.string.action_edit_phone, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Clear input edit text (to have it clean next time the activity is called).
                                    mOTP.setText("");
                                    //send the generated number to the listener
                                    mListener.updateRandom(randomWriter.toByteArray());
                                    // call the listener to update the phonenumber.
                                    mListener.onEditPhone();
                                }
                            });

                    builder.create().show();
                } else {
                    // Clear input edit text (to have it clean next time the activity is called).
                    mOTP.setText("");
                    //send the generated number to the listener
                    mListener.updateRandom(randomWriter.toByteArray());
                    // call the listener to resend the SMS code.
                    mListener.resendSMSCode();
                }
            }
        }
    }

    /**
     * Set the error message in the OTP field.
     * @param error Error message
     */
    public void showError(String error) {
        // Can be called before the view is set up, in which case nothing is shown.
        if (mOTP != null) {
            mOTP.setError(error);
        }
    }

    /**
     * Returns the random bytes collected so far.
     * @return collected random bytes.
     */
    public byte[] getRandom() {
        return randomWriter.toByteArray();
    }

    /**
     * Stores a code to be confirmed automatically once possible.
     * @param confirmationCode Confirmation code
     */
    public void confirmCode(String confirmationCode) {
        autoConfirmationCode = confirmationCode;
    }

    public void onVegaServiceBound(VegaService service) {
        // A non-null mOTP means the view exists; otherwise onStart applies the pending code.
        if (mOTP != null && autoConfirmationCode != null) {
            autoConfirmCode();
        }
    }

    private void autoConfirmCode() {
        mOTP.setText(autoConfirmationCode);
        // Cleared before submitting so the code is applied only once.
        autoConfirmationCode = null;
        // The text watcher may already have submitted and cleared the field.
        if (mOTP.getText().length() > 0) {
            onSubmit();
        }
    }

    /**
     * Editor actions are not handled here.
     * @param v Text view object.
     * @param actionId Action ID.
     * @return Always false.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves the action to the default handling.
        return false;
    }
}

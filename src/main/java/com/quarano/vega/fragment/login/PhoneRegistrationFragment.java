/*
 * A login screen that collects a country prefix and a local phone number, joins them and passes
 * the result to the host activity through the listener, together with a growing buffer of random
 * bytes. The country spinner and the prefix field update each other, and one shared ReentrantLock
 * keeps each field's change handler from firing the other's in a loop. Each edit of the number
 * appends the time since the previous edit to the byte buffer. The buffer is seeded from the
 * arguments, kept across saved state and sent on submit. On start the fragment asks for
 * phone-state permission and, once it is granted, fills an empty number field from the SIM line
 * number.
 */
package com.quarano.vega.fragment.login;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.fragment.CommonFragment;
import com.quarano.vega.preferences.DiagnosticsActivity;
import com.quarano.vega.utils.BundleBuilder;
import com.quarano.vega.utils.FragmentUtils;
import com.quarano.vega.utils.NumberUtils;
import com.quarano.vega.utils.PhoneUtils;
import com.quarano.vega.utils.logging.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PhoneRegistrationFragment extends CommonFragment implements ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, TextView.OnEditorActionListener
{

    /**
     * Argument key for a number to pre-fill. It may map to null, and onSetupView then skips
     * pre-filling.
     */
    public static final String PHONE_NUMBER_ARGUMENT = "PHONE_NUMBER";
    /**
     * Key for the random bytes, used both in the arguments and in the saved instance state.
     */
    public static final String RANDOM_NUMBER_ARGUMENT = "RANDOM_NUMBER";
    /**
     * Host callback, resolved from the activity in onAttach and called by every submit path.
     */
    private PhoneRegistrationFragmentListener mListener;

    private EditText mPhoneNumber;
    private Spinner countrySelector;
    private EditText mCountryPrefix;
    private Button mRegister;
    private PhoneNumberFormattingTextWatcher phoneNumberFormattingTextWatcher;
    /**
     * Maps country display name to prefix digits, as parsed by fillCountries. HashMap iteration
     * order is unspecified, which decides which entry wins when several match.
     */
    private Map<String, String> countryPrefixesMap = new HashMap<>();
    /**
     * Time of the last edit to the number field. The first recorded delay is measured from when
     * the fragment was constructed.
     */
    private long previousRandom = System.currentTimeMillis();
    /**
     * Accumulated random bytes: argument or restored bytes plus 4 bytes per edit. getRandom and
     * submit return copies of them.
     */
    private ByteArrayOutputStream randomWriter = new ByteArrayOutputStream();
    private ArrayAdapter<CharSequence> arrayAdapter;
    /**
     * Re-entrancy guard between the spinner and prefix listeners. While setPhoneValue holds it,
     * the prefix watcher ignores its own text changes.
     */
    private Lock countrySelectorLock = new ReentrantLock();

    /**
     * Either argument may be null, and onSetupView checks each one separately before using it.
     */
    public static PhoneRegistrationFragment newInstance(String phone_number, byte[] randomNumber)
    {
        PhoneRegistrationFragment result = new PhoneRegistrationFragment();
        result.setArguments(new BundleBuilder()
                .addString(PHONE_NUMBER_ARGUMENT, phone_number)
                .addByteArray(RANDOM_NUMBER_ARGUMENT, randomNumber).build());
        return result;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        mListener = FragmentUtils.tryActivityCast(getActivity(), PhoneRegistrationFragmentListener.class, false);
    }

    protected void onSubmit()
    {
        // Neither branch runs unless both fields are non-empty.
        if (validate())
        {
            mPhoneNumber.setError(null);
            // A local part starting with 0 opens a dialog. Remove zeros drops only the first
            // character, so prefix 32 with 0470123456 sends 32470123456. Keep current sends
            // 320470123456, and Edit just closes the dialog.
            if (mPhoneNumber.getText().toString().startsWith("0"))
            {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.wrongPhoneNumberWarning))
                        .setMessage(getString(R.string.wrongPhoneNumberWarningMessage))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(R.string.remove_zeros, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                mListener.onRequestOTP(getPhoneNumber(true), randomWriter.toByteArray());
                            }
                        })
                        .setNeutralButton(R.string.keep_current, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                mListener.onRequestOTP(getPhoneNumber(false), randomWriter.toByteArray());
                            }
                        })
                        .setNegativeButton(R.string.action_edit_phone, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        })
                        .show();
            }
            else
            {
                // The buffer snapshot is taken at submit time, so it includes every timing
                // recorded so far.
                mListener.onRequestOTP(getPhoneNumber(false), randomWriter.toByteArray());
            }
        }
    }

    /**
     * Both checks always run, so both empty fields can show their errors at the same time. The &=
     * false has the same effect as setting valid to false.
     */
    private boolean validate()
    {
        boolean valid = true;

        if (mPhoneNumber.getText().toString().isEmpty())
        {
            showError(getString(R.string.cannotBeEmpty));
            valid = false;
        }

        if (mCountryPrefix.getText().toString().isEmpty())
        {
            mCountryPrefix.setError(getString(R.string.cannotBeEmpty));
            valid &= false;
        }

        return valid;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keeps the collected timings when the fragment is recreated.
        outState.putByteArray(RANDOM_NUMBER_ARGUMENT, randomWriter.toByteArray());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(RANDOM_NUMBER_ARGUMENT))
        {
            // Replaces the buffer instead of appending to it, so bytes written during view setup
            // are discarded in favour of the saved ones.
            randomWriter = new ByteArrayOutputStream();
            try
            {
                randomWriter.write(savedInstanceState.getByteArray(RANDOM_NUMBER_ARGUMENT));
            }
            catch (IOException e)
            {
                Log.e("PhoneRegistration", e.getMessage(), e);
            }
        }
    }

    @Override
    protected void onSetupView(View view, Bundle savedInstanceState, Bundle extraState)
    {
        mPhoneNumber = (EditText) view.findViewById(R.id.phoneEditText);
        phoneNumberFormattingTextWatcher = new PhoneNumberFormattingTextWatcher();
        // A long press on this view offers to open the diagnostics screen, and it returns true to
        // consume the press.
        view.findViewById(R.id.register_phone).setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Run diagnostics?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                startActivity(new Intent(getContext(), DiagnosticsActivity.class));
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        //do nothing
                    }
                })
                        .show();
                return true;
            }
        });
        mPhoneNumber.addTextChangedListener(new TextWatcher()
        {
            // Set while the watcher rewrites the text. clear and append each fire afterTextChanged
            // again, and the nested calls see true and skip formatting, though they still record a
            // near-zero timing.
            AtomicBoolean atomicBoolean = new AtomicBoolean(false);

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // the delays between edits are collected as extra random data
                try
                {
                    // Records the milliseconds since the previous edit. A 350 ms pause adds the 4
                    // bytes from intTo4Bytes(350), and every call adds exactly 4 bytes.
                    randomWriter.write(NumberUtils.intTo4Bytes(System.currentTimeMillis() - previousRandom));
                    previousRandom = System.currentTimeMillis();
                }
                catch (IOException e)
                {
                    // A write failure is rethrown unchecked because TextWatcher callbacks cannot
                    // throw IOException.
                    throw new RuntimeException(e);
                }
                if (!atomicBoolean.get())
                {
                    atomicBoolean.set(true);
                    if (Build.VERSION.SDK_INT >= 21)
                    {
                        // The ISO code comes from the current prefix field. An unknown or empty
                        // prefix falls back to BE.
                        String countryISO = PhoneUtils.parseCountryISOCodeFromPrefix(mCountryPrefix.getText().toString(), getActivity());
                        if (countryISO == null)
                            countryISO = "BE";
                        String formattedNumber = PhoneNumberUtils.formatNumber(s.toString(), countryISO);
                        // Rewrites the text only when formatting changed it, which avoids edits
                        // and extra callbacks when the text is already formatted.
                        if (formattedNumber != null && !s.toString().equals(formattedNumber))
                        {
                            s.clear();
                            s.append(formattedNumber);
                        }
                    }
                    else
                    {
                        //noinspection deprecation
                        PhoneNumberUtils.formatNumber(s, PhoneNumberUtils.FORMAT_NANP);
                    }

                    atomicBoolean.set(false);
                }
            }
        });

        mCountryPrefix = (EditText) view.findViewById(R.id.prefix);
        mCountryPrefix.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                String newIso = s.toString();
                // Clearing the prefix leaves the spinner where it is.
                if (newIso.length() == 0)
                    return;
                // ReentrantLock.tryLock succeeds for a thread that already holds the lock, so the
                // isHeldByCurrentThread test is what stops this watcher when setPhoneValue or the
                // spinner listener caused the change.
                if (((ReentrantLock) countrySelectorLock).isHeldByCurrentThread() || !countrySelectorLock.tryLock())
                    return;
                try
                {
                    // Every country with this prefix is selected in turn, so when countries share
                    // a prefix the last one in map order stays selected.
                    for (Map.Entry<String, String> e : countryPrefixesMap.entrySet())
                    {
                        if (e.getValue().equals(newIso))
                            countrySelector.setSelection(arrayAdapter.getPosition(e.getKey()));
                    }
                }
                finally
                {
                    countrySelectorLock.unlock();
                }
            }
        });
        countrySelector = (Spinner) view.findViewById(R.id.country_selector);
        // The map and adapter must exist before setPhoneValue below, which looks up both.
        fillCountries();


        mRegister = (Button) view.findViewById(R.id.register_phone_button);
        mRegister.setOnClickListener(this);

        if (getArguments().getString(PHONE_NUMBER_ARGUMENT) != null)
        {
            // The watchers are already attached, so pre-filling records timing bytes before the
            // argument bytes are appended below.
            setPhoneValue(getArguments().getString(PHONE_NUMBER_ARGUMENT));
            mPhoneNumber.requestFocus();
        }
        if (getArguments().getByteArray(RANDOM_NUMBER_ARGUMENT) != null)
        {
            try
            {
                randomWriter.write(getArguments().getByteArray(RANDOM_NUMBER_ARGUMENT));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each resource entry has the form name|prefix. The name goes into the spinner list and the
     * map. A duplicate name appears twice in the list, but the map keeps only the last prefix.
     */
    private void fillCountries()
    {
        countryPrefixesMap.clear();
        String[] values = getResources().getStringArray(R.array.country_phone_prefixes);
        List<CharSequence> countries = new ArrayList<>();
        for (String s : values)
        {
            String[] split = s.split("\\|");
            countryPrefixesMap.put(split[0], split[1]);
            countries.add(split[0]);
        }

        arrayAdapter =
                new ArrayAdapter<>(
                        getContext(), android.R.layout.simple_spinner_dropdown_item, countries);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySelector.setAdapter(arrayAdapter);
        countrySelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // This returns only if another thread holds the lock. On the UI thread it succeeds
                // even inside setPhoneValue's hold, and the finally block releases that extra hold
                // count.
                if (!countrySelectorLock.tryLock())
                    return;
                try
                {
                    // Comparing first avoids a needless text change. When setText does run, the
                    // prefix watcher sees this thread holding the lock and returns, which breaks
                    // the loop.
                    if (!mCountryPrefix.getText().toString().equals(countryPrefixesMap.get(arrayAdapter.getItem(position))))
                        mCountryPrefix.setText(countryPrefixesMap.get(arrayAdapter.getItem(position)));
                }
                finally
                {
                    countrySelectorLock.unlock();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    /**
     * Fills the number from the device only when the field is empty, so it never overwrites user
     * input.
     */
    private void fetchUserPhone()
    {
        if (!mPhoneNumber.getText().toString().isEmpty())
            return;
        TelephonyManager tMgr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            // Without READ_PHONE_STATE the line number cannot be read, so only focus moves to the
            // field.
            mPhoneNumber.requestFocus();
            return;
        }

        String userPhone = tMgr.getLine1Number();
        if (Build.VERSION.SDK_INT >= 21)
        {
            String country = tMgr.getSimCountryIso();
            // The SIM country is preferred, and the network country is the fallback when the SIM
            // reports none.
            if (country == null || country.isEmpty())
                country = tMgr.getNetworkCountryIso();
            if (country != null)
            {
                // Uppercases the ISO code before E.164 formatting. A null result keeps the raw
                // line number.
                String newPhone = PhoneNumberUtils.formatNumberToE164(tMgr.getLine1Number(), country.toUpperCase());
                if (newPhone != null)
                    userPhone = newPhone;
            }
        }
        // A null or empty line number clears both fields through setPhoneValue.
        setPhoneValue(userPhone);
        mPhoneNumber.requestFocus();
    }

    private void setPhoneValue(String phone)
    {
        // Empty input resets both fields and the spinner and moves focus to the spinner.
        if (phone == null || phone.isEmpty())
        {
            mPhoneNumber.setText("");
            mCountryPrefix.setText("");
            countrySelector.setSelected(false);
            countrySelector.requestFocus();
            return;
        }

        // Separators and the plus sign are removed, so +32 470 12 34 56 becomes 32470123456. An
        // entry with prefix 32 then sets the prefix to 32 and the number to 470123456.
        String userPhone = PhoneNumberUtils.stripSeparators(phone).replace("+", "");
        // The lock is held across the updates so the prefix watcher does not move the spinner
        // again.
        countrySelectorLock.lock();
        try
        {
            for (Map.Entry<String, String> e : countryPrefixesMap.entrySet())
            {
                // Every matching prefix is applied in turn, so when 3 and 32 both match, the later
                // entry in map order wins. If no prefix matches, the fields keep their current
                // values.
                if (userPhone.startsWith(e.getValue()))
                {
                    countrySelector.setSelection(arrayAdapter.getPosition(e.getKey()));
                    mCountryPrefix.setText(e.getValue());
                    mPhoneNumber.setText(userPhone.substring(e.getValue().length()));
                }
            }
        }
        finally
        {
            countrySelectorLock.unlock();
        }
    }

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.fragment_phone_entry;
    }

    @Override
    public void onClick(View v)
    {
        // Only the register button triggers submission.
        if (v == mRegister)
        {
            onSubmit();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Returning false leaves the editor action to its default handling.
        return false;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Contacts permissions are added only when phone-state permission is also missing. Request
        // code 100 ties the request to onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED)
        {
            List<String> permissionsToRequest = new ArrayList<>();
            permissionsToRequest.add(Manifest.permission.READ_PHONE_STATE);
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED)
            {
                permissionsToRequest.add(Manifest.permission.WRITE_CONTACTS);
                permissionsToRequest.add(Manifest.permission.READ_CONTACTS);
            }
            requestPermissions(permissionsToRequest.toArray(new String[0]), 100);
        }
        else
            fetchUserPhone();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case 100:
            {
                // Only the first result is checked. It is READ_PHONE_STATE because that permission
                // is always added to the request first.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    fetchUserPhone();
                }
            }
        }
    }

    public void showError(String errorMessage)
    {
        mPhoneNumber.setError(errorMessage);
    }

    public String getPhoneNumber(boolean removeLeadingZero)
    {
        // Returns null until onSetupView has found the view.
        if (mPhoneNumber == null)
            return null;
        String number = mPhoneNumber.getText().toString();
        if (removeLeadingZero && number.startsWith("0"))
            number = number.substring(1);
        // The result is the prefix digits joined directly to the local part, with no plus sign or
        // separator, for example 32 and 470123456 give 32470123456.
        return mCountryPrefix.getText().toString() + number;
    }

    public byte[] getRandom()
    {
        // Returns a fresh copy, so the caller cannot change the buffer.
        return randomWriter.toByteArray();
    }

    public interface PhoneRegistrationFragmentListener
    {
        /**
         * Receives the joined number from getPhoneNumber and a snapshot of the random bytes.
         */
        void onRequestOTP(String phoneNumber, byte[] random);
    }
}

/*
 * Shows progress through the OTP step as five line views. onSetupView looks them up from the
 * layout, then the progress methods set their visibility: progress1 resets the row to a single
 * line, and each later method only turns lines on.
 */
package com.quarano.vega.fragment.login;

import android.os.Bundle;
import android.view.View;

import com.quarano.vega.R;
import com.quarano.vega.fragment.CommonFragment;

/*
 * This class is responsible for the OTP progress step.
 */
public class OTPProgressFragment extends CommonFragment {

    /**
     * Stay null until onSetupView runs.
     */
    private View line1;
    private View line2;
    private View line3;
    private View line4;
    private View line5;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_otp_progress;
    }

    @Override
    protected void onSetupView(View view, Bundle savedInstanceState, Bundle bundleArguments) {
        line1 = view.findViewById(R.id.line1);
        line2 = view.findViewById(R.id.line2);
        line3 = view.findViewById(R.id.line3);
        line4 = view.findViewById(R.id.line4);
        line5 = view.findViewById(R.id.line5);
    }

    public void progress1() {
        // Before the view is set up there is nothing to show, so the call does nothing.
        if (line1 == null) {
            return;
        }
        // Only line1 stays visible and the rest become GONE, so later stages start from one line.
        line1.setVisibility(View.VISIBLE);
        line2.setVisibility(View.GONE);
        line3.setVisibility(View.GONE);
        line4.setVisibility(View.GONE);
        line5.setVisibility(View.GONE);
    }

    public void progress2() {
        line1.setVisibility(View.VISIBLE);
        line2.setVisibility(View.VISIBLE);

    }

    public void progress3() {
        line1.setVisibility(View.VISIBLE);
        line2.setVisibility(View.VISIBLE);
        line3.setVisibility(View.VISIBLE);
    }

    public void progress4() {
        line1.setVisibility(View.VISIBLE);
        line2.setVisibility(View.VISIBLE);
        line3.setVisibility(View.VISIBLE);
        line4.setVisibility(View.VISIBLE);
    }

    public void progress5() {
        line1.setVisibility(View.VISIBLE);
        line2.setVisibility(View.VISIBLE);
        line3.setVisibility(View.VISIBLE);
        line4.setVisibility(View.VISIBLE);
        line5.setVisibility(View.VISIBLE);
    }
}

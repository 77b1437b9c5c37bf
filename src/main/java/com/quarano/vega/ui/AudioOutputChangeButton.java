/*
 * Toggle button that draws the current audio route (phone, speaker or Bluetooth) through custom
 * drawable states. Whether Bluetooth is available decides which of two selector backgrounds is
 * used. The button adds a route state to its drawable state only when Bluetooth is available. The
 * select methods keep at most one route flag true, reload the background and then refresh the
 * drawable state so the selector can pick the matching item.
 */
package com.quarano.vega.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.quarano.vega.R;

public class AudioOutputChangeButton extends ToggleButton {

    /**
     * One-element state arrays; onCreateDrawableState merges at most one of them.
     */
    private static final int[] STATE_PHONE = new int[]{R.attr.state_phone};
    private static final int[] STATE_SPEAKER = new int[]{R.attr.state_speaker};
    private static final int[] STATE_BLUETOOTH = new int[]{R.attr.state_bluetooth};

    private boolean isBlueToothAvailable = false;
    private boolean isSpeaker = false;
    private boolean isPhone = false;
    private boolean isBluetooth = false;

    public AudioOutputChangeButton(Context context) {
        super(context);
        // With saving turned off, the framework neither saves nor restores this view's checked
        // state, so the route has to be set again by calling a select method.
        setSaveEnabled(false);
        initViews();
    }

    public AudioOutputChangeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSaveEnabled(false);
        initViews();
    }

    public AudioOutputChangeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSaveEnabled(false);
        initViews();
    }

    private void initViews() {
        setBackgroundDrawable();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        if (isBlueToothAvailable) {
            // Room for three extra states is reserved, although only one is merged. Until a select
            // method has run, all three flags are false, and this array is dropped in favour of
            // the plain state returned below.
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
            if (isSpeaker) {
                mergeDrawableStates(drawableState, STATE_SPEAKER);
                return drawableState;
            } else if (isPhone) {
                mergeDrawableStates(drawableState, STATE_PHONE);
                return drawableState;
            } else if(isBluetooth){
                mergeDrawableStates(drawableState, STATE_BLUETOOTH);
                return drawableState;
            }
        }
        return super.onCreateDrawableState(extraSpace);
    }

    public void setBlueToothAvailable(boolean blueToothAvailable) {
        // When availability has not changed, the method returns early and skips reloading the
        // drawable.
        if (this.isBlueToothAvailable == blueToothAvailable) return;
        this.isBlueToothAvailable = blueToothAvailable;
        setBackgroundDrawable();
    }

    /**
     * Sets the selector drawable matching whether bluetooth output is available.
     */
    private void setBackgroundDrawable() {
        setBackground(ContextCompat.getDrawable(
                getContext(),
                isBlueToothAvailable ? R.drawable.call_speaker_bluetooth_selector : R.drawable.call_speaker_selector
        ));
    }

    /**
     * A repeated call for the active route returns at once. Otherwise the other two flags are
     * cleared, the background is reloaded, and refreshDrawableState causes onCreateDrawableState
     * to run again.
     */
    public void selectSpeaker() {
        if(isSpeaker){
            return;
        }
        this.isSpeaker = true;
        this.isPhone = false;
        this.isBluetooth = false;
        setBackgroundDrawable();
        refreshDrawableState();
    }

    public void selectPhone() {
        if(isPhone){
            return;
        }
        this.isPhone = true;
        this.isBluetooth = false;
        this.isSpeaker = false;
        setBackgroundDrawable();
        refreshDrawableState();
    }

    public void selectBluetooth() {
        if(isBluetooth){
            return;
        }
        this.isBluetooth = true;
        this.isSpeaker = false;
        this.isPhone = false;
        setBackgroundDrawable();
        refreshDrawableState();
    }


    public boolean isBlueToothAvailable() {
        return isBlueToothAvailable;
    }

    public boolean isSpeaker() {
        return isSpeaker;
    }

    public boolean isPhone() {
        return isPhone;
    }

    public boolean isBluetooth() {
        return isBluetooth;
    }
}

/*
 * Renders the rows of a pick-an-audio-output list on the platform's dialog item layout, giving
 * each row a leading icon. The icon is chosen by the row's position. The row at the selected
 * position gets a tinted icon and text colour, and every other row gets the plain icon and black
 * text.
 */
package com.quarano.vega.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quarano.vega.R;

import java.util.Arrays;
import java.util.List;

public class AudioOutputAdapter extends ArrayAdapter<String> {
    /**
     * Kept so the icon and colour lookups in getView resolve against the context the adapter was
     * built with.
     */
    private Context context;
    private int selectedPosition = 0;
    //available images
    private List<Integer> images = Arrays.asList(R.drawable.ic_volume_up_black_24dp,
            R.drawable.ic_phone_in_talk_black_24dp,
            R.drawable.ic_bluetooth_audio_black_24dp);

    public AudioOutputAdapter(@NonNull Context context, List<String> objects, int selectedPosition) {
        super(context, android.R.layout.select_dialog_item, objects);
        this.context = context;
        this.selectedPosition = selectedPosition;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        TextView textView = view.findViewById(android.R.id.text1);

        if (position == selectedPosition) {
            // A fresh drawable is loaded so the SRC_IN filter can paint the icon's shape entirely
            // in the selected colour.
            Drawable image = ContextCompat.getDrawable(context, images.get(position));
            int iconColor = ContextCompat.getColor(context, R.color.audio_output_selected);
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            textView.setTextColor(iconColor);
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(image, null, null, null);

        } else {
            // Both the icon and the text colour are reset here because recycled row views may
            // still carry the tint from an earlier selected row.
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(images.get(position),
                    0, 0, 0);
            textView.setTextColor(ContextCompat.getColor(context, android.R.color.black));
        }
        // The padding is 12 dp converted to pixels for this screen, so at a density of 2.0 it
        // becomes 24 px.
        textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                12, getContext().getResources().getDisplayMetrics()));

        return view;
    }
}

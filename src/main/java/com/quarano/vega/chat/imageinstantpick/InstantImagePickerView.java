/*
 * Compound view for picking recent media. It inflates its own layout, shows an InstantImageAdapter
 * in a horizontal list, and has a separate gallery text view. The list, the gallery view and the
 * adapter are public fields, so callers reach them directly after construction.
 */
package com.quarano.vega.chat.imageinstantpick;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quarano.vega.R;

public class InstantImagePickerView extends ConstraintLayout {
    /**
     * Set in init, which every constructor calls, so this is not null once the view is built.
     */
    public RecyclerView mList;
    public TextView mFromGallery;
    public InstantImageAdapter adapter;

    public InstantImagePickerView(Context context) {
        super(context);
        init(context);
    }

    public InstantImagePickerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InstantImagePickerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor calls this, so the fields are set however the view is created. The list id
     * is looked up through the spectrum library's R class.
     */
    private void init(final Context context) {
        inflate(getContext(), R.layout.instant_image_picker_view, this);
        mList = findViewById(com.thebluealliance.spectrum.R.id.list);
        mFromGallery = findViewById(R.id.gallery);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        // Horizontal, so the media thumbnails scroll side by side.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mList.setLayoutManager(linearLayoutManager);
        adapter = new InstantImageAdapter(context);
        mList.setAdapter(adapter);
    }
}

/*
 * Row holder that shows a date label above a run of chat messages, formatted for display.
 */
package com.quarano.vega.chat.history;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.utils.DateUtils;

public class StartingDateViewHolder extends RecyclerView.ViewHolder {
    private TextView mDate;

    public StartingDateViewHolder(View itemView) {
        super(itemView);
        mDate = itemView.findViewById(R.id.message_date_meta);
    }

    /**
     * The date comes from item.getDate() and is formatted by DateUtils using the given context.
     */
    public void bind(final Context appContext, final StartingDateData item) {
        mDate.setText(DateUtils.formatUIDate(appContext, item.getDate()));
    }
}

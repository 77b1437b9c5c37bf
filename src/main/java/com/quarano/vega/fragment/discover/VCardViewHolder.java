/*
 * Holds the views of one vCard row and fills the name line and status text from a VCard.
 */
package com.quarano.vega.fragment.discover;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarano.vega.R;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class VCardViewHolder extends RecyclerView.ViewHolder {

    private ImageView mAvatar;
    private TextView mName;
    private TextView mDescription;
    private TextView mDistance;

    public VCardViewHolder(View itemView) {
        super(itemView);
        mAvatar = (ImageView) itemView.findViewById(R.id.contact_avatar);
        mName = (TextView) itemView.findViewById(R.id.name);
        mDescription = (TextView) itemView.findViewById(R.id.description);
        mDistance = (TextView) itemView.findViewById(R.id.distance);
    }

    /**
     * Builds the name from first and last name, joined by a space when both are present, or either
     * one alone, or empty when both are null. A non-empty organization is then appended after ",
     * ". For example, first "Ada", no last name and organization "Acme" give "Ada, Acme", while
     * both names null with organization "Acme" give ", Acme".
     */
    public void bind(final Context context, final VCard vCard) {

        String firstName = vCard.getFirstName();
        String lastName = vCard.getLastName();
        String nameToShow;
        if (firstName == null)
            nameToShow = lastName == null ? "" : lastName;
        else
            nameToShow = lastName == null ? firstName : firstName + " " + lastName;

        String organization = vCard.getOrganization();
        if (organization != null && !organization.isEmpty())
            nameToShow += ", " + organization;

        mName.setText(nameToShow);
        // The status line comes from the custom vCard field X-VEGA-STATUS rather than a standard
        // property.
        mDescription.setText(vCard.getField("X-VEGA-STATUS"));
    }
}

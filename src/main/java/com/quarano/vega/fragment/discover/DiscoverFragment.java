/*
 * Shows a list of vCards with a sliding filter panel that holds a distance bar, an age-range bar
 * and an industry spinner. Loading starts once both the view and the Vega service exist, either
 * from onStart or later from vegaServiceBound, and each run goes through bootstrap. bootstrap
 * swaps in a new adapter, then fetches the user's own vCard on an IO thread over an authenticated
 * XMPP connection. The card is added on the main thread and the list is then refreshed. The search
 * menu item opens the panel, and the Search and Cancel buttons close it.
 */
package com.quarano.vega.fragment.discover;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.quarano.vega.AcceptsVegaService;
import com.quarano.vega.HasVegaService;
import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.VegaService;
import com.quarano.vega.fragment.CommonFragment;
import com.wunderlist.slidinglayer.SlidingLayer;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class DiscoverFragment extends CommonFragment implements View.OnClickListener, AcceptsVegaService {

    private SlidingLayer mSlider;
    private Button mSearch;
    private Button mCancel;
    private TextView mDistanceValue;
    private SeekBar mDistanceSeekBar;
    private RangeSeekBar<Integer> mAgeSeekBar;
    private Spinner mIndustry;
    private RecyclerView recyclerView;
    private VCardListAdapter vCardListAdapter;
    /**
     * Built with the fragment, so its posts run on the looper of the thread that created it; used
     * both to add loaded cards and to open the panel after a delay.
     */
    private Handler mHandler = new Handler();
    private ArrayAdapter<String> industryAdapter;
    /**
     * Filled in onSetupView, keyed by industry key with the matching description as value.
     */
    private Map<String, String> industriesMap = new HashMap<String, String>();
    private Map<String, String> subIndustriesMap = new HashMap<String, String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this flag, onCreateOptionsMenu is not called for this fragment, so the search
        // item would never appear.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_discover, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the search item is handled here; every other item falls through to the superclass.
        switch (item.getItemId()) {

            case R.id.app_bar_search:
                mSlider.openLayer(true);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the service is not bound yet, loading waits for vegaServiceBound instead.
        if (((HasVegaService) getActivity()).getVegaService() != null) {
            bootstrap();
        }
    }

    @Override
    protected void onSetupView(View view, Bundle savedState, Bundle arguments) {
        mSlider = (SlidingLayer) view.findViewById(R.id.slidingLayer1);
        mSearch = (Button) view.findViewById(R.id.search);
        mSearch.setOnClickListener(this);
        mCancel = (Button) view.findViewById(R.id.cancel);
        mCancel.setOnClickListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.search_results);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        vCardListAdapter = new VCardListAdapter();
        recyclerView.setAdapter(vCardListAdapter);

        mDistanceValue = (TextView) view.findViewById(R.id.distance_value);
        mDistanceSeekBar = (SeekBar) view.findViewById(R.id.distance_seek_bar);
        // Keeps the kilometre label in step with the bar on every change, whether the user or code
        // made it.
        mDistanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                mDistanceValue.setText(getString(R.string.kilometers_value, progress));

            }
        });

        // setProgress notifies the listener only when the value actually changes, so the label is
        // also set directly in case the bar already stood at 10.
        mDistanceSeekBar.setProgress(10);
        mDistanceValue.setText(getString(R.string.kilometers_value, 10));

        mAgeSeekBar = (RangeSeekBar<Integer>) view.findViewById(R.id.age_seek_bar);
        mAgeSeekBar.setTextAboveThumbsColorResource(R.color.colorPrimary);

        mIndustry = (Spinner) view.findViewById(R.id.industry);
        // entries are "description|key"
        String[] industryList = getActivity().getResources().getStringArray(R.array.industry_values);
        List<String> descriptionList = new ArrayList<>();
        for (String i : industryList) {
            // The pipe is escaped because split takes a regex; an entry such as "Finance|fin" maps
            // fin to Finance, and entries that do not split into exactly two parts are skipped.
            String[] indAndDescr = i.split("\\|");
            if (indAndDescr.length == 2) {
                industriesMap.put(indAndDescr[1], indAndDescr[0]);
                descriptionList.add(indAndDescr[0]);
            }
        }
        // The spinner shows only descriptions, in the order of the resource array.
        industryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, descriptionList);
        mIndustry.setAdapter(industryAdapter);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(final View view) {
        // Search and Cancel are told apart by identity against the stored buttons.
        if (view == mSearch) {
            search();
        } else if (view == mCancel) {
            mSlider.closeLayer(true);
        }
    }

    private void search() {
        mSlider.closeLayer(true);
    }

    private void bootstrap() {
        // Checked again because this method is also reached through vegaServiceBound.
        if (((HasVegaService) getActivity()).getVegaService() == null) {
            return;
        }

        // A fresh adapter is set on every run so cards from an earlier run are not repeated.
        int shownCards = vCardListAdapter.getItemCount();
        vCardListAdapter = new VCardListAdapter();
        recyclerView.setAdapter(vCardListAdapter);

        // The activity becomes the context handed to each row when it is bound.
        vCardListAdapter.init((VegaActivity) getActivity());

        if (vCardListAdapter != null) {
            //add user own card
            loadVCard().subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .subscribe(new CompletableObserver() {
                        @Override
                        public void onSubscribe(final Disposable d) {

                        }

                        @Override
                        public void onComplete() {
                            // views may only be touched on the UI thread
                            recyclerView.post(vCardListAdapter::notifyDataSetChanged);
                        }

                        @Override
                        public void onError(final Throwable e) {
                            // A failure is only printed; the list stays as it was and no refresh
                            // is posted.
                            e.printStackTrace();
                        }
                    });

            // This count is read before the adapter is replaced. If the list was empty then, the
            // search panel opens after a 300 ms delay.
            if (shownCards == 0) {
                mHandler.postDelayed(() -> mSlider.openLayer(true), 300);
            }
        }
    }

    public Completable loadVCard() {
        // Captured now, so the card goes into the adapter that was current when this was called,
        // even if a later bootstrap replaces it.
        final VCardListAdapter adapter = vCardListAdapter;
        return Completable
                .fromRunnable(() -> {
                    VCard vCard = null;

                    try {
                        final VegaService vegaService = ((VegaActivity) getActivity()).getVegaService();
                        final XMPPConnection connection = vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection();
                        vCard = VCardManager.getInstanceFor(connection).loadVCard();
                    } catch (InterruptedException | IOException | XMPPException | SmackException e) {
                        e.printStackTrace();
                    }

                    if (vCard != null) {
                        final VCard loaded = vCard;
                        // The add is queued here, before onComplete queues the refresh, so on the
                        // main queue the new item is in place before notifyDataSetChanged runs.
                        mHandler.post(() -> adapter.add(loaded));
                    }
                });
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_discover;
    }

    public void vegaServiceBound(final VegaService vegaService) {
        if (vegaService == null) {
            return;
        }
        // the service was not bound yet when onStart ran
        if (recyclerView != null) {
            bootstrap();
        }
    }

    @Override
    public void bootstrap(VegaService vegaService) {
        // Entry point from the AcceptsVegaService contract; it takes the same path as
        // vegaServiceBound.
        vegaServiceBound(vegaService);
    }
}

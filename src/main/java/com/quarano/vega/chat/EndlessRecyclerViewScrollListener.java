/*
 * An abstract RecyclerView scroll listener that asks a subclass to load more history when the user
 * scrolls near either end, in the UP or DOWN direction. The item count is compared with the count
 * remembered at the last request, and the loading flag clears once new items arrive. Subclasses
 * choose the page with findCurrentPage and fetch it in onLoadMore. Callers stop loading in a
 * direction with setHasMoreData and start over with resetState.
 */
package com.quarano.vega.chat;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.quarano.vega.db.HistoryDirectionEnum;

public abstract class EndlessRecyclerViewScrollListener<PAGE> extends RecyclerView.OnScrollListener {
    /**
     * A load is triggered when the visible items come within this many positions of the relevant
     * end.
     */
    private int visibleThreshold = 20;
    private PAGE currentPage = null;
    private int previousTotalItemCount = 0;
    /**
     * Starts as true, so no load is requested until the item count first grows past
     * previousTotalItemCount.
     */
    private boolean loading = true;
    private PAGE startingPageIndex = null;

    private boolean hasMoreDataUp = true;
    private boolean hasMoreDataDown = true;

    LinearLayoutManager mLayoutManager;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        // Scrolls with no vertical movement, such as layout passes, never trigger a load.
        if (dy == 0)
            return;

        int totalItemCount = mLayoutManager.getItemCount();

        // A smaller count means the list was cleared or replaced, so paging state is reset. With
        // zero items, loading stays blocked until items appear again.
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }

        // A grown count is taken as the previous request having completed. For example, a count
        // going from 40 to 60 clears loading and remembers 60.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        if (loading) {
            return;
        }

        if (dy < 0) { //направление вверх
            if (!hasMoreDataUp) {
                return;
            }

            int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();

            // For example, with 50 items and the last visible position at 35, 35 + 20 = 55 > 50,
            // so an UP load is requested.
            if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {

                currentPage = findCurrentPage(HistoryDirectionEnum.UP);

                loading = true;

                previousTotalItemCount = totalItemCount;

                onLoadMore(currentPage, HistoryDirectionEnum.UP, totalItemCount, view);
            }
        } else { //направление вниз
            if (!hasMoreDataDown) {
                return;
            }

            int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();

            // For example, with the first visible position at 10, 10 - 20 < 0, so a DOWN load is
            // requested. The request is made whenever the first visible position is below the
            // threshold.
            if (!loading && (firstVisibleItemPosition - visibleThreshold) < 0) {

                currentPage = findCurrentPage(HistoryDirectionEnum.DOWN);

                loading = true;

                previousTotalItemCount = totalItemCount;

                onLoadMore(currentPage, HistoryDirectionEnum.DOWN, totalItemCount, view);
            }

        }
    }

    public abstract void onLoadMore(PAGE page, HistoryDirectionEnum direction, int totalItemsCount, RecyclerView view);

    protected abstract PAGE findCurrentPage(HistoryDirectionEnum direction);

    /**
     * Resets the page, the count and both more-data flags, but not loading, so a pending load must
     * still finish or be cleared with setLoading.
     */
    public void resetState() {
        this.currentPage = this.startingPageIndex;
        this.previousTotalItemCount = 0;
        this.hasMoreDataUp = true;
        this.hasMoreDataDown = true;
    }

    /**
     * When the last page in a direction comes back short, the subclass should call this with false
     * so scrolling that way stops requesting loads.
     */
    public void setHasMoreData(HistoryDirectionEnum direction, boolean hasMoreData) {
        switch (direction) {
            case UP:
                hasMoreDataUp = hasMoreData;
                break;
            case DOWN:
                hasMoreDataDown = hasMoreData;
                break;
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isHasMoreDataUp() {
        return hasMoreDataUp;
    }

    public boolean isHasMoreDataDown() {
        return hasMoreDataDown;
    }
}

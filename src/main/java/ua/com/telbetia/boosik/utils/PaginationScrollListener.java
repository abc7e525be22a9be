/*
 * Asks its subclass to load the next page when a linear list nears its end. On every scroll it
 * checks positions from the LinearLayoutManager, skipping the check when isLoading or isLastPage
 * is true.
 */
package ua.com.telbetia.boosik.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class PaginationScrollListener extends RecyclerView.OnScrollListener {

    LinearLayoutManager layoutManager;

    public PaginationScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);


        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

        if (!isLoading() && !isLastPage()) {
            // Fires within five items of the end: with 10 visible, first visible 36 and 50 items,
            // 46 >= 45 triggers loading. A first position of -1, when nothing is laid out, is
            // excluded. isLoading must turn true once loading begins, or each further scroll event
            // calls loadMoreItems again.
            if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 5
                    && firstVisibleItemPosition >= 0) {
                loadMoreItems();
            }
        }
    }

    protected abstract void loadMoreItems();
    public abstract int getTotalPageCount();
    public abstract boolean isLastPage();
    public abstract boolean isLoading();
}

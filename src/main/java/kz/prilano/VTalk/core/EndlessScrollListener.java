/*
 * Triggers paging at both ends of a list. On each scroll it asks the subclass for earlier items
 * when the first visible position is within 5 of the top. It asks for later items when the last
 * visible position is within 5 of the end. A flag per direction blocks repeat requests until the
 * subclass reports completion through the matching LoadCallback.
 */
package kz.prilano.VTalk.core;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.utils.Utils;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener implements Constants {

    private String TAG = Utils.getTag(this);

    public abstract void loadNext(LoadCallback l);

    public abstract void loadPrev(LoadCallback l);

    public abstract void loadNextEof();

    private boolean loadingBegin = false;
    private boolean loadingEnd = false;

    /**
     * A result that is not the end of the data re-enables forward loading. At the end, loadingEnd
     * stays true, so loadNext is not called again, and loadNextEof runs instead.
     */
    private LoadCallback loadNextCallback = eof -> {
        if (!eof) {
            loadingEnd = false;
        } else {
            loadNextEof();
        }
    };

    /**
     * At the start of the data, loadingBegin stays true, so backward loading stops for good.
     */
    private LoadCallback loadPrevCallback = eof -> {
        if (!eof) {
            loadingBegin = false;
        }
    };

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        final int VISIBLE_THRESHOLD = 5;
        // The list must use a LinearLayoutManager, or this cast throws.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        int totalItemCount = layoutManager.getItemCount();
        if (!loadingBegin) {
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            if (firstVisibleItemPosition <= VISIBLE_THRESHOLD) {
                loadingBegin = true;
                loadPrev(loadPrevCallback);
            }
        }
        if (!loadingEnd) {
            int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            // With 50 items, last position 45 gives 45 >= 45, so loading starts. With an empty
            // list both positions are -1, so -1 <= 5 and -1 >= -5 both hold and both loads start.
            if (lastVisibleItemPosition >= totalItemCount - VISIBLE_THRESHOLD) {
                loadingEnd = true;
                loadNext(loadNextCallback);
            }
        }
    }

    public interface LoadCallback {
        void finish(boolean eof);
    }
}

/*
 * The project's own LPEndlessAdapter, a variant of cwac-endless's EndlessAdapter kept in the
 * com.commonsware.cwac.endless package, which is missing from the first commit and not served in
 * any form. Written from its seven subclasses (ViewsFragment, FriendFeedFragment,
 * BlockedUserFragment, SympathyFragment, MessagesFragment, GeoChatFragment, CurrentChatFragment)
 * and their callers.
 */
package com.commonsware.cwac.endless;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a ListAdapter and, while it should keep on appending, adds a pending row: at the end of
 * the list, or at its top when fromTop is set (a chat loading older messages). When the list
 * first shows that row, {@link #cacheInBackground()} runs off the main thread; then, on the main
 * thread, its result becomes keepOnAppending, {@link #appendCachedData()} adds what was loaded,
 * {@link #cleanUpAppendTask()} runs and {@link #onDataReady()} drops the pending row. Subclasses'
 * own reload tasks repeat that sequence.
 * <p>
 * {@link #prepareAppendTask()} is the hook run as the task starts, after the pending row is made;
 * callers also run it themselves before {@link #restartAppending()} to set how the next load
 * goes.
 */
public abstract class LPEndlessAdapter extends BaseAdapter {
    private static final String TAG = "LPEndlessAdapter";

    /** Set while a load is started by a pull to refresh; subclasses clear it when done. */
    public final AtomicBoolean fromPull = new AtomicBoolean(false);
    /** True until the first appendCachedData has run. */
    public final AtomicBoolean is1stCall = new AtomicBoolean(true);
    /** Set while the user asked for the reload. */
    public final AtomicBoolean manualUpdate = new AtomicBoolean(false);

    private final Context context;
    private final ListAdapter wrapped;
    private final int pendingResource;
    private final AtomicBoolean keepOnAppending = new AtomicBoolean(true);
    private final AtomicBoolean fromTop = new AtomicBoolean(false);
    private View pendingView;
    /** Where the current pending row sits; fixed from its creation until onDataReady. */
    private boolean pendingAtTop;

    /**
     * @param pendingResource layout of the pending row
     */
    public LPEndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
        this.context = context;
        this.wrapped = wrapped;
        this.pendingResource = pendingResource;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /** Loads the next data; runs off the main thread. Returns whether more may follow. */
    public abstract boolean cacheInBackground();

    /** Adds what cacheInBackground loaded to the wrapped adapter; runs on the main thread. */
    public abstract void appendCachedData();

    /** Run as an append task starts, after its pending row is made. */
    public void prepareAppendTask() {
    }

    /** Run on the main thread after appendCachedData. */
    protected void cleanUpAppendTask() {
    }

    public ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    public ListAdapter getAdapter() {
        return getWrappedAdapter();
    }

    public void setFromTop(boolean fromTop) {
        this.fromTop.set(fromTop);
    }

    public boolean getFromTop() {
        return fromTop.get();
    }

    /** Sets whether a pending row (and so another load) follows; refreshes the list on change. */
    public void setKeepOnAppending(boolean newValue) {
        boolean changed = keepOnAppending.getAndSet(newValue) != newValue;
        if (changed) {
            notifyDataSetChanged();
        }
    }

    /** Shows the pending row again, so the next time the list reaches it, another load starts. */
    public void restartAppending() {
        keepOnAppending.set(true);
        notifyDataSetChanged();
    }

    /** Drops the pending row of the finished load and refreshes the list. */
    public void onDataReady() {
        pendingView = null;
        notifyDataSetChanged();
    }

    /** Inflates the pending row; subclasses adjust it. */
    protected View getPendingView(ViewGroup parent) {
        return LayoutInflater.from(context).inflate(pendingResource, parent, false);
    }

    private boolean hasPendingRow() {
        return keepOnAppending.get();
    }

    private boolean pendingRowAtTop() {
        return pendingView != null ? pendingAtTop : fromTop.get();
    }

    private boolean isPendingPosition(int position) {
        if (!hasPendingRow()) {
            return false;
        }
        return pendingRowAtTop() ? position == 0 : position >= wrapped.getCount();
    }

    /** Position in the wrapped adapter of a non-pending row. */
    private int wrappedPosition(int position) {
        return hasPendingRow() && pendingRowAtTop() ? position - 1 : position;
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (hasPendingRow() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return isPendingPosition(position) ? null : wrapped.getItem(wrappedPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return isPendingPosition(position) ? -1 : wrapped.getItemId(wrappedPosition(position));
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPendingPosition(position) && wrapped.isEnabled(wrappedPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        return isPendingPosition(position)
                ? AdapterView.ITEM_VIEW_TYPE_IGNORE
                : wrapped.getItemViewType(wrappedPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    /**
     * The pending row starts the load the first time it is asked for; later calls return the
     * same row until the load has finished.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isPendingPosition(position)) {
            if (pendingView == null) {
                pendingAtTop = fromTop.get();
                pendingView = getPendingView(parent);
                prepareAppendTask();
                new AppendTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            return pendingView;
        }
        return wrapped.getView(wrappedPosition(position), convertView, parent);
    }

    private static class AppendTask extends AsyncTask<Void, Void, Boolean> {
        private final LPEndlessAdapter adapter;

        AppendTask(LPEndlessAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return adapter.cacheInBackground();
            } catch (RuntimeException e) {
                // A failed load stops appending; what was shown stays.
                Log.e(TAG, "cacheInBackground failed", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean keepOnAppending) {
            adapter.setKeepOnAppending(keepOnAppending);
            adapter.appendCachedData();
            adapter.cleanUpAppendTask();
            adapter.onDataReady();
        }
    }
}

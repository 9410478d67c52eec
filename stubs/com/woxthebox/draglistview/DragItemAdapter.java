/*
 * Stand-in for DragListView (com.woxthebox.draglistview.DragItemAdapter), whose served versions
 * make getItemId final while the app overrides it, written from the app's callers
 * (StickerSetListAdapter, StickerSetFragment): a RecyclerView adapter over a list of items whose
 * view holders start a drag by a long press (or a touch) on their handle view.
 */
package com.woxthebox.draglistview;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

    /** Lets a view holder ask its list to start dragging it. */
    interface DragStartCallback {
        boolean startDrag(ViewHolder holder);
    }

    protected List<T> mItemList;
    private DragStartCallback mDragStartCallback;
    private int mDragPosition = RecyclerView.NO_POSITION;

    public void setItemList(List<T> itemList) {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    public List<T> getItemList() {
        return mItemList;
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    /** Subclasses call this first: it links the holder to its list and marks the dragged row. */
    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.mDragStartCallback = mDragStartCallback;
        holder.itemView.setAlpha(position == mDragPosition ? 0.5f : 1f);
    }

    void setDragStartCallback(DragStartCallback callback) {
        mDragStartCallback = callback;
    }

    void setDragPosition(int position) {
        int old = mDragPosition;
        mDragPosition = position;
        if (old != RecyclerView.NO_POSITION) {
            notifyItemChanged(old);
        }
        if (position != RecyclerView.NO_POSITION) {
            notifyItemChanged(position);
        }
    }

    /** Moves the item at from to to in the item list, as a drag passes over another row. */
    void moveItem(int from, int to) {
        T item = mItemList.remove(from);
        mItemList.add(to, item);
        if (mDragPosition == from) {
            mDragPosition = to;
        }
        notifyItemMoved(from, to);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mGrabView;
        DragStartCallback mDragStartCallback;

        /**
         * @param handleResId     id of the view that starts a drag (the whole row if absent)
         * @param dragOnLongPress whether a long press on it starts the drag, rather than a touch
         */
        public ViewHolder(final View itemView, int handleResId, boolean dragOnLongPress) {
            super(itemView);
            View grab = itemView.findViewById(handleResId);
            mGrabView = grab != null ? grab : itemView;
            if (dragOnLongPress) {
                mGrabView.setOnLongClickListener(v -> startDrag());
            } else {
                mGrabView.setOnTouchListener((v, event) ->
                        event.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag());
            }
            itemView.setOnClickListener(this::onItemClicked);
            if (itemView != mGrabView) {
                itemView.setOnLongClickListener(this::onItemLongClicked);
            }
        }

        private boolean startDrag() {
            return mDragStartCallback != null && mDragStartCallback.startDrag(this);
        }

        public void onItemClicked(View view) {
        }

        public boolean onItemLongClicked(View view) {
            return false;
        }
    }
}

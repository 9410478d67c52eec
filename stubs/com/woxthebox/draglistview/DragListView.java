/*
 * Stand-in for DragListView (com.woxthebox.draglistview.DragListView), whose served versions
 * don't fit the calls, written from the app's caller (StickerSetFragment) and the layout that
 * names it: a RecyclerView list whose rows can be dragged to another place. A drag starts from a
 * row's handle (see DragItemAdapter.ViewHolder); as the finger passes over other rows the item
 * list is reordered, and on release the listener hears onItemDragEnded(from, to).
 */
package com.woxthebox.draglistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

public class DragListView extends FrameLayout implements DragItemAdapter.DragStartCallback {

    public interface DragListListener {
        void onItemDragEnded(int fromPosition, int toPosition);
    }

    /** A DragListListener whose methods do nothing; override the ones needed. */
    public static abstract class DragListListenerAdapter implements DragListListener {
        @Override
        public void onItemDragEnded(int fromPosition, int toPosition) {
        }
    }

    private final RecyclerView mRecyclerView;
    private DragItemAdapter<?, ?> mAdapter;
    private DragListListener mDragListListener;
    private boolean mCanDragHorizontally = true;
    private boolean mDragging;
    private boolean mChildCancelled;
    private int mDragFromPosition = RecyclerView.NO_POSITION;
    private int mDragCurrentPosition = RecyclerView.NO_POSITION;

    public DragListView(Context context) {
        this(context, null);
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mRecyclerView);
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setDragListListener(DragListListener listener) {
        mDragListListener = listener;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        mRecyclerView.setLayoutManager(layout);
    }

    public void setAdapter(DragItemAdapter<?, ?> adapter, boolean hasFixedItemSize) {
        mRecyclerView.setHasFixedSize(hasFixedItemSize);
        mRecyclerView.setAdapter(adapter);
        adapter.setDragStartCallback(this);
        mAdapter = adapter;
    }

    /** Whether the finger's sideways position picks the row it is over (else only its height). */
    public void setCanDragHorizontally(boolean canDragHorizontally) {
        mCanDragHorizontally = canDragHorizontally;
    }

    @Override
    public boolean startDrag(DragItemAdapter.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (mDragging || mAdapter == null || position == RecyclerView.NO_POSITION) {
            return false;
        }
        mDragging = true;
        mChildCancelled = false;
        mDragFromPosition = position;
        mDragCurrentPosition = position;
        mAdapter.setDragPosition(position);
        return true;
    }

    /** While dragging, every touch event goes to the drag, not to the rows. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return super.dispatchTouchEvent(ev);
        }
        if (!mChildCancelled) {
            // The row that saw the long press still holds the gesture: end it there.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            mChildCancelled = true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragTo(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                dragTo(ev.getX(), ev.getY());
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
            default:
                break;
        }
        return true;
    }

    private void dragTo(float x, float y) {
        float listX = mCanDragHorizontally ? x - mRecyclerView.getLeft() : mRecyclerView.getWidth() / 2f;
        float listY = y - mRecyclerView.getTop();
        // Near the top or bottom edge the list scrolls, so a row can be dragged past the screen.
        int edge = mRecyclerView.getHeight() / 10;
        if (listY < edge) {
            mRecyclerView.scrollBy(0, -edge / 2);
        } else if (listY > mRecyclerView.getHeight() - edge) {
            mRecyclerView.scrollBy(0, edge / 2);
        }
        View under = mRecyclerView.findChildViewUnder(listX, listY);
        if (under == null) {
            return;
        }
        int target = mRecyclerView.getChildAdapterPosition(under);
        if (target != RecyclerView.NO_POSITION && target != mDragCurrentPosition) {
            mAdapter.moveItem(mDragCurrentPosition, target);
            mDragCurrentPosition = target;
        }
    }

    private void endDrag() {
        mDragging = false;
        mAdapter.setDragPosition(RecyclerView.NO_POSITION);
        if (mDragListListener != null) {
            mDragListListener.onItemDragEnded(mDragFromPosition, mDragCurrentPosition);
        }
        mDragFromPosition = RecyclerView.NO_POSITION;
        mDragCurrentPosition = RecyclerView.NO_POSITION;
    }
}

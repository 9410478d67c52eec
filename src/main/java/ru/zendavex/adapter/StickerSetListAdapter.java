/*
 * Binds sticker set rows for a draggable list in two modes. MODE_STICKER_SET_LIST shows a price
 * button that opens the set in a StickersFragment. MODE_MY_STICKER_SET_LIST instead shows a drag
 * handle and a switch that stores isVisibleOnPanel in the database. Rows are keyed by stickerSetId
 * through stable ids, so the drag library can follow items while they move. The parent fragment's
 * allow-item-click flag gates opening a set.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.activeandroid.sebbia.query.Select;
import com.chance.dating.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.lang.ref.WeakReference;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.StickersFragment;
import ru.zendavex.ui.UserHomeActivity;

/**
 * Используется для создания адаптера выбора стиков
 */
public class StickerSetListAdapter extends DragItemAdapter<StickerSet, StickerSetListAdapter.ViewHolder>
{
    public class ViewHolder extends DragItemAdapter.ViewHolder
    {
        ImageView stickerSetCover;
        TextView stickerSetName;
        Button stickerSetBuyButtton;
        TextView stickerSetNewBadge;
        SwitchCompat includeToList;
        ImageView dragHandle;

        public ViewHolder(final View itemView)
        {
            // Registers R.id.drag_handle as the handle with the library's holder; the same view is
            // kept below so binding can hide it in MODE_STICKER_SET_LIST.
            super(itemView, R.id.drag_handle, true);
            stickerSetCover = (ImageView) itemView.findViewById(R.id.sticker_set_cover);
            stickerSetName = (TextView) itemView.findViewById(R.id.sticker_set_name);
            stickerSetBuyButtton = (Button) itemView.findViewById(R.id.buy_sticker_set);
            stickerSetNewBadge = (TextView) itemView.findViewById(R.id.sticker_set_new);
            includeToList = (SwitchCompat) itemView.findViewById(R.id.include_this_sticker_set);
            dragHandle = (ImageView) itemView.findViewById(R.id.drag_handle);
        }

        @Override
        public void onItemClicked(View view)
        {

        }

        /**
         * Returning true consumes long clicks, so nothing else reacts to them.
         */
        @Override
        public boolean onItemLongClicked(View view)
        {
            return true;
        }
    }

    private static final String TAG = "StickerSetAdapter";

    private final LayoutInflater mInflater;

    private Context mContext;

    private WeakReference<BaseFragment> parentFragment;

    public final static int MODE_STICKER_SET_LIST = 0;
    public final static int MODE_MY_STICKER_SET_LIST = 1;

    /**
     * Set once in the constructor; every visibility decision in onBindViewHolder reads it.
     */
    private int viewMode = MODE_STICKER_SET_LIST;

    public StickerSetListAdapter(Context context, int viewMode, BaseFragment parentFragment)
    {
        this.mContext = context;
        this.parentFragment = new WeakReference<BaseFragment>(parentFragment);
        this.viewMode = viewMode;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Stable ids come from getItemId, which returns stickerSetId, so ids must be unique across
        // the list.
        setHasStableIds(true);
    }

    @Override
    public StickerSetListAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
    {
        final View view = mInflater.inflate(R.layout.view_row_sticker_set_item, parent, false);
        return new StickerSetListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final StickerSetListAdapter.ViewHolder holder, final int position)
    {
        // Lets DragItemAdapter bind its own state for the row before the row's views are filled.
        super.onBindViewHolder(holder, position);
        final StickerSet stickerSet = getItem(position);
        // Clears the recycled row's previous cover before the new one loads.
        holder.stickerSetCover.setImageDrawable(null);

        holder.stickerSetBuyButtton.setVisibility(viewMode == MODE_STICKER_SET_LIST ? View.VISIBLE : View.GONE);
        // Price text and click handler are set only when cost is above 0; the button's visibility
        // depends only on the mode.
        if (stickerSet.cost > 0)
        {
            holder.stickerSetBuyButtton.setText(LPApplication.getInstance().getString(R.string.str_sticker_set_list_price, stickerSet.cost));
            holder.stickerSetBuyButtton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Opens the set only if the parent fragment still exists and allows clicks,
                    // then turns clicks off so repeated taps cannot add the fragment twice; they
                    // stay off until setAllowItemClick(true) is called.
                    if (parentFragment.get() != null && parentFragment.get().isAllowItemClick())
                    {
                        StickersFragment stickersFragment = new StickersFragment();
                        stickersFragment.setStickerSetId(stickerSet.stickerSetId);
                        stickersFragment.setMode(1);
                        UserHomeActivity.addFragment(stickersFragment, StickersFragment.class.getName(), false);
                        parentFragment.get().setAllowItemClick(false);
                    }
                }
            });
        }

        holder.includeToList.setVisibility(viewMode == MODE_STICKER_SET_LIST ? View.GONE : View.VISIBLE);
        // снимаем слушатель прошлого элемента, чтобы setChecked не изменил чужой набор
        holder.includeToList.setOnCheckedChangeListener(null);
        holder.includeToList.setChecked(stickerSet.isVisibleOnPanel);
        holder.includeToList.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                if (isChecked == false)
                {
                    // Counts owned sets currently visible on the panel, including this one, since
                    // its change is not saved yet.
                    final int currentActiveNumber = new Select().from(StickerSet.class).where("isOwned = ? and isVisibleOnPanel = ?", true, true).count();
                    Log.v("TEST", "currentActiveNumber:" + currentActiveNumber);
                    // At least one owned set must stay visible. With two visible, the count is 2,
                    // so this set is hidden and saved. With only this one, the count is 1, so the
                    // switch is turned back on; that calls this listener again with true, which
                    // saves isVisibleOnPanel as true.
                    if (currentActiveNumber > 1)
                    {
                        stickerSet.isVisibleOnPanel = false;
                        stickerSet.save();
                    }
                    else
                    {
                        compoundButton.setChecked(true);
                    }
                }
                else
                {
                    stickerSet.isVisibleOnPanel = true;
                    stickerSet.save();
                }
            }
        });

        holder.dragHandle.setVisibility(viewMode == MODE_STICKER_SET_LIST ? View.GONE : View.VISIBLE);

        holder.stickerSetName.setText(stickerSet.stickerSetName);
        // The New badge appears only in MODE_STICKER_SET_LIST and only for sets flagged isNew.
        holder.stickerSetNewBadge.setVisibility((viewMode == MODE_MY_STICKER_SET_LIST || stickerSet.isNew == false) ? View.GONE : View.VISIBLE);

        ImageLoaderHelper.getInstance().loadAndDisplayImage(stickerSet.getStickerSetImageURL(), holder.stickerSetCover, R.drawable.stub_default_photo, true, 300, null, null, 5, 0, 0);
    }

    public StickerSet getItem(int position)
    {
        // Reads from the library's item list; returns null at or past the end.
        return position >= getItemCount() ? null : getItemList().get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Calls getItem, so position must be below getItemCount.
        return getItem(position).stickerSetId;
    }
}

/*
 * Feeds a horizontal RecyclerView of sticker set icons and tracks which one is selected. Tapping
 * an icon reports the set's id to the ISelectStickerSet listener, stores the tapped position in
 * selectedItem and rebinds all rows so that only that row gets the selected background. addData
 * swaps in a new list but does not notify the view, so the caller must do that.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chance.dating.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.sticker.StickerSet;

/**
 * Адаптер стикеров
 */
public class StickerSetHorizontalAdapter extends RecyclerView.Adapter<StickerSetHorizontalAdapter.ViewHolder> implements IAddData<StickerSet>
{
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        ImageView stickerSetIcon;

        View stickerIconRoot;

        public ViewHolder(View itemView)
        {
            super(itemView);

            stickerSetIcon = (ImageView) itemView.findViewById(R.id.sticker_set_icon);
            stickerIconRoot = itemView.findViewById(R.id.sticker_set_icon_root);
        }
    }

    private static final String TAG = "StickerSetHorizontalAdapter";

    private final LayoutInflater mInflater;

    private Context mContext;

    /**
     * Holds the list given to the constructor until addData replaces it with a copy.
     */
    private ArrayList<StickerSet> stickerSetList;

    /**
     * Defaults to 0, so the first icon is highlighted before any tap.
     */
    private int selectedItem;

    private WeakReference<Fragment> parentFragment;

    private ISelectStickerSet selectStickerSetListener;

    public StickerSetHorizontalAdapter(Context context, ArrayList<StickerSet> stickerSetList, Fragment parentFragment, ISelectStickerSet selectStickerSetListener)
    {
        this.mContext = context;
        this.stickerSetList = stickerSetList;
        this.parentFragment = new WeakReference<Fragment>(parentFragment);
        this.selectStickerSetListener = selectStickerSetListener;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public StickerSetHorizontalAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
    {
        final View view = mInflater.inflate(R.layout.view_row_sticker_set_horizontal, parent, false);
        return new StickerSetHorizontalAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final StickerSetHorizontalAdapter.ViewHolder holder, final int position)
    {
        final StickerSet stickerSet = getItem(position);
         // Loads the set's icon into the row, with stub_default_photo as the placeholder.
         ImageLoaderHelper.getInstance().loadAndDisplayImage(stickerSet.getStickerSetIconImageURL(), holder.stickerSetIcon, R.drawable.stub_default_photo, true, 300, null, null, 5, 0, 0);

        holder.stickerIconRoot.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectStickerSetListener.onStickerSetSelected(stickerSet.stickerSetId);
                setSelectedItem(position);
                // Rebinds every row, so the old selection loses its highlight and the new one
                // gains it.
                notifyDataSetChanged();
            }
        });

        // The background is the only selection marker; it is set on every bind, so recycled rows
        // never keep a stale highlight.
        holder.stickerIconRoot.setBackgroundColor(LPApplication.getInstance().getResources().getColor(position == selectedItem ? R.color.selected_light_gray_color : R.color.light_gray_color));
    }

    public ArrayList<StickerSet> getItems() {
        return stickerSetList;
    }

    @Override
    public int getItemCount()
    {
        return stickerSetList.size();
    }

    public StickerSet getItem(int position)
    {
        // Returns null at or past the end; onBindViewHolder asks only for positions below
        // getItemCount.
        return position >= getItemCount() ? null : stickerSetList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return Long.valueOf(stickerSetList.get(position).stickerSetId);
    }

    public void setSelectedItem(int position)
    {
        selectedItem = position;
    }

    public int getSelectedItem()
    {
        return selectedItem;
    }

    @Override
    public int addData(Collection<? extends StickerSet> items) {
        // Empties the old list first, which is the constructor's list object if addData has not
        // run yet, then keeps a copy of items. If items is that same list, it is already empty
        // when copied, and 0 is returned.
        stickerSetList.clear();
        stickerSetList =  new ArrayList<StickerSet>(items);
        return items.size();
    }

    public interface ISelectStickerSet {
        void onStickerSetSelected(int stickerSetId);
    }
}

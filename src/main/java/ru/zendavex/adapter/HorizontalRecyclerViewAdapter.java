/*
 * Fills a horizontal list with the cover images held in the shared LPApplication.coverMap, one
 * item per map entry. Each item is fixed at 80 by 45 dp when its holder is created. Binding looks
 * up a cover by position and loads its URL. Tapping an item hands that cover and its coverId to
 * the owning GeoChatCreateFragment.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.chance.dating.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.cover.Cover;
import ru.zendavex.ui.GeoChatCreateFragment;

public class HorizontalRecyclerViewAdapter extends RecyclerView.Adapter<HorizontalRecyclerViewAdapter.HorizontalViewHolder> {

    public class HorizontalViewHolder extends RecyclerView.ViewHolder {
        private ImageView coverItem;

        public HorizontalViewHolder(View itemView) {
            super(itemView);
            coverItem = (ImageView) itemView.findViewById(R.id.geo_chat_cover_item);
            // The size is set once per holder, so every recycled holder keeps it.
            coverItem.getLayoutParams().height = LPApplication.getInstance().convertDPtoPX(45);
            coverItem.getLayoutParams().width = LPApplication.getInstance().convertDPtoPX(80);
        }
    }
    private Context context;
    private GeoChatCreateFragment fragment;
    /**
     * Rewritten on every bind and used only within it. The click listener reads the captured
     * systemCover, not this field.
     */
    private int systemCoverId = 0;
    private static final String TAG = "HorizontalRecyclerViewAdapter";
    public HorizontalRecyclerViewAdapter(FragmentActivity activity, GeoChatCreateFragment fragment) {
        this.context = activity;
        this.fragment = fragment;
    }

    @Override
    public HorizontalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.geo_chat_horizontal_item_view, parent, false);
        return new HorizontalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HorizontalViewHolder holder, int position) {
        // The cover shown depends on position: the map is read with key position + 1, so with
        // 3 covers positions 0, 1, 2 show keys 1, 2, 3.
        systemCoverId = position;
        // A position at or past the map size falls back to key 1.
        if(systemCoverId >= LPApplication.coverMap.size()) systemCoverId = 0;
        final Cover systemCover = LPApplication.coverMap.get(systemCoverId + 1);
        // When no cover exists for the key, the image view is left with whatever it showed before.
        if(systemCover != null){
            ImageLoaderHelper.getInstance().loadAndDisplayImage(systemCover.getCoverImageURL(), holder.coverItem, 0, false, 300, null, null, 5);
        }
        // A new listener is attached on each bind, so a recycled holder reports the cover of its
        // current position.
        holder.coverItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.updateCover(systemCover);
                fragment.curentCoverIndex(systemCover.coverId);
            }
        });
    }

    @Override
    public int getItemCount() {
        Log.d(TAG, "HR coverMap.size = " + LPApplication.coverMap.size());
        // The count is read from the shared map on every call.
        return LPApplication.coverMap.size();
    }
}

/*
 * Shows a sheet of sticker images and turns a tap on a sticker into a send request.
 * onBindViewHolder sizes each image from the sticker's own width and height times the sticker-set
 * density, then loads it asynchronously while a stub image stays visible until the load succeeds.
 * A tap looks up the parent fragment through a weak reference and forwards the sticker id to the
 * StickersFragment send callback. Row ids come from sticker ids, so the adapter reports stable
 * ids.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chance.dating.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.backend.image.ImageLoadingListener;
import ru.zendavex.data.sticker.Sticker;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.ui.StickersFragment;

public class StickersAdapter extends RecyclerView.Adapter<StickersAdapter.ViewHolder> {

  private final LayoutInflater mInflater;
  private ArrayList<Sticker> stickers;
  /**
   * Held weakly so the adapter does not keep the fragment alive; once the fragment is collected,
   * taps do nothing.
   */
  private WeakReference <Fragment> parentFragment;
  private int viewMode = 1;

  public StickersAdapter(ArrayList<Sticker> stickers, int viewMode, Fragment fragment) {
    this.stickers = stickers;
    parentFragment = new WeakReference<>(fragment);
    this.viewMode = viewMode;
    mInflater = (LayoutInflater) LPApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Stable ids rely on getItemId returning stickerId, so each sticker in the list needs a
    // distinct id for RecyclerView to match rows across updates.
    setHasStableIds(true);
  }

  // inflates the row layout from xml when needed
  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Passing the parent with false gives the row the parent's layout params without attaching it;
    // RecyclerView attaches the view itself.
    View view = mInflater.inflate(R.layout.view_row_sticker_item, parent, false);
    ViewHolder viewHolder = new ViewHolder(view);
    return viewHolder;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {

    final Sticker sticker = getItem(position);
    final ViewHolder viewH = holder;

    // The density is an integer multiplier, so a 64 by 40 sticker with density 2 gets a 128 by 80
    // pixel cell. The size is set before loading so the cell has its final size while the stub
    // shows.
    final int density = StickerSet.getDensity();

    holder.stickerImage.getLayoutParams().height = sticker.height * density;
    holder.stickerImage.getLayoutParams().width = sticker.width * density;

    // The stub is shown when loading starts and again on failure, and hidden only on success.
    // requestLayout makes the loaded image use the sizes set above.
    ImageLoadingListener listener = new ImageLoadingListener() {
      @Override
      public void onLoadingStarted(String imageUri, View view) {
        viewH.stickerStub.setVisibility(View.VISIBLE);
      }

      @Override
      public void onLoadingFailed(String imageUri, View view) {
        viewH.stickerStub.setVisibility(View.VISIBLE);
      }

      @Override
      public void onLoadingComplete(String imageUri, View view, Drawable loadedImage) {
        viewH.stickerStub.setVisibility(View.GONE);
        viewH.stickerImage.requestLayout();
      }
    };

    // The image is loaded into stickerImage from the sticker's URL, with the listener above
    // switching the stub.
    ImageLoaderHelper.getInstance().loadAndDisplayImage(sticker.getStickerImageURL(), viewH.stickerImage, 0,
        true, 300, null, listener, 5, 0, 0);

    holder.stickerImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // The click does nothing if the fragment is gone, is not a StickersFragment, or has no
        // send callback set.
        final Fragment fragment = parentFragment.get();

        if (fragment != null && fragment instanceof StickersFragment) {
          StickersFragment stickersFragment = (StickersFragment) fragment;
          if (stickersFragment.getStickerSendCallback() != null)
            stickersFragment.getStickerSendCallback().onStickerSend(sticker.stickerId);
        }
      }
    });
  }

  // total number of rows
  @Override
  public int getItemCount() {
    // A null list counts as zero rows.
    return stickers != null ? stickers.size() : 0;
  }

  // stores and recycles views as they are scrolled off screen
  public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    ImageView stickerImage;
    ImageView stickerStub;

    public ViewHolder(View itemView) {
      super(itemView);
      stickerImage = (ImageView) itemView.findViewById(R.id.sticker_image);
      stickerStub = (ImageView) itemView.findViewById(R.id.sticker_stub);
    }

    @Override
    public void onClick(View view) {
    }
  }

  // convenience method for getting data at click position
  public Sticker getItem(int position) {
    // Returns null when the list is null or the position is at or past its end.
    return stickers != null && position < stickers.size() ? stickers.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    return stickers.get(position).stickerId;
  }
}

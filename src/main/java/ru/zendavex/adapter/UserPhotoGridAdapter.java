/*
 * Adapter position 0 is the upload cell and position p shows photo p - 1, so photo indexes and
 * adapter positions differ by one. What a tap does depends on the fragment's inUploadingState flag
 * and on toDeletePhotoIndex, which the adapter writes just before asking the fragment to delete a
 * photo. Cells are built in code as a FrameLayout holding an image and a centred progress bar.
 * Because holders are reused, each bind resets alpha, spinner visibility and the click listener.
 */
package ru.zendavex.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.chance.dating.R;

import java.util.ArrayList;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Photo;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.MyProfileFragment;

/**
 * Grid of the user's own photos on MyProfileFragment. The first cell adds a photo: it opens the
 * upload menu, and while an upload runs it shows a spinner and a tap cancels the upload. A tap on
 * a photo asks whether to delete it; the photo being deleted shows a spinner. Cells are square,
 * getItemSize() pixels wide, currentNumbersInRow to a row.
 */
public class UserPhotoGridAdapter extends RecyclerView.Adapter<UserPhotoGridAdapter.ViewHolder> {

    /**
     * The two view types let the upload stub use CENTER_INSIDE while photos are cropped to fill
     * their square.
     */
    private static final int TYPE_UPLOAD = 0;
    private static final int TYPE_PHOTO = 1;

    /**
     * Used as the divisor in getItemSize, so it must stay above zero.
     */
    public int currentNumbersInRow = 3;
    // Padding inside each cell
    public int oneSidePadding;
    // Padding of the grid at its edges
    public int outerPadding;
    // Index in the photo list of the photo being deleted, -1 when none
    public int toDeletePhotoIndex = -1;

    private final User user;
    private final MyProfileFragment fragment;
    private ArrayList<Photo> photos = new ArrayList<Photo>();

    public UserPhotoGridAdapter(User user, MyProfileFragment fragment) {
        this.user = user;
        this.fragment = fragment;
        oneSidePadding = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.tiny_margin);
        outerPadding = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.default_margin);
    }

    /**
     * A null list becomes an empty one, so the upload cell is still counted. The list passed in is
     * kept as is, and this method does not notify the adapter.
     */
    public void setPhotos(ArrayList<Photo> photos) {
        this.photos = photos != null ? photos : new ArrayList<Photo>();
    }

    /**
     * Side of a cell: the screen width less the outer padding, shared by the cells of a row.
     */
    public int getItemSize() {
        // Integer division drops the remainder. For example, a width of 1080 with outerPadding 16
        // and 3 cells per row gives (1080 - 32) / 3 = 349 pixels, and 1 pixel stays unused.
        return (LPApplication.displayMetrics.widthPixels - outerPadding * 2) / currentNumbersInRow;
    }

    @Override
    public int getItemCount() {
        // The extra cell is the upload cell, so an empty photo list still shows one cell.
        return photos.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_UPLOAD : TYPE_PHOTO;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The size is fixed when the holder is created; recycled holders keep it, even if
        // currentNumbersInRow changes later.
        int size = getItemSize();
        FrameLayout cell = new FrameLayout(parent.getContext());
        cell.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        cell.setPadding(oneSidePadding, oneSidePadding, oneSidePadding, oneSidePadding);

        ImageView image = new ImageView(parent.getContext());
        image.setScaleType(viewType == TYPE_UPLOAD ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER_CROP);
        cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ProgressBar progress = new ProgressBar(parent.getContext());
        progress.setIndeterminate(true);
        cell.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        return new ViewHolder(cell, image, progress);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position == 0) {
            bindUploadCell(holder);
        } else {
            bindPhotoCell(holder, position - 1);
        }
    }

    private void bindUploadCell(ViewHolder holder) {
        // inUploadingState is also set while a photo is being deleted.
        final boolean uploading = fragment.inUploadingState && toDeletePhotoIndex < 0;
        holder.image.setImageResource(R.drawable.img_upload_photo_stub);
        // The upload cell dims and shows its spinner only for an upload, not while a photo is
        // being deleted.
        holder.image.setAlpha(uploading ? 0.5f : 1f);
        holder.progress.setVisibility(uploading ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap cancels a running upload. During a delete the flag is set but uploading is
                // false, so the tap does nothing. Otherwise it opens the upload menu.
                if (uploading) {
                    fragment.cancelPhotoUpload();
                } else if (!fragment.inUploadingState) {
                    fragment.showUploadPhotoMenu(v);
                }
            }
        });
    }

    private void bindPhotoCell(ViewHolder holder, final int index) {
        final Photo photo = photos.get(index);
        int size = getItemSize();
        // Both requested dimensions equal the cell side, and the stub shows until the image
        // arrives.
        ImageLoaderHelper.getInstance().getFittedImage(user, photo.mUrl, holder.image, R.drawable.stub_default_photo,
                true, size, size, ImageLoaderHelper.DEFAULT_FADE_DURABILITY, null);
        // Reset on every bind, so a reused holder does not keep the spinner of an earlier photo.
        boolean deleting = index == toDeletePhotoIndex;
        holder.image.setAlpha(deleting ? 0.5f : 1f);
        holder.progress.setVisibility(deleting ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog needs the activity, so no dialog opens once the fragment is detached,
                // nor while an upload or delete runs.
                if (!fragment.inUploadingState && fragment.getActivity() != null) {
                    confirmDelete(index, photo);
                }
            }
        });
    }

    private void confirmDelete(final int index, final Photo photo) {
        new AlertDialog.Builder(fragment.getActivity(), R.style.CustomDialogStyle)
                .setTitle(R.string.str_photo)
                .setCancelable(true)
                .setPositiveButton(R.string.str_manage_photo_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // The request may have started from another cell meanwhile.
                        if (!fragment.inUploadingState) {
                            // Set before deletePhoto so that any rebind shows the spinner on this
                            // cell. Nothing in this class sets it back to -1.
                            toDeletePhotoIndex = index;
                            fragment.deletePhoto(photo);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Keeps the two child views built in onCreateViewHolder, so binding needs no view lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ProgressBar progress;

        ViewHolder(View itemView, ImageView image, ProgressBar progress) {
            super(itemView);
            this.image = image;
            this.progress = progress;
        }
    }
}

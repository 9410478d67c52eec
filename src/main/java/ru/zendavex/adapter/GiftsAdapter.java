/*
 * Shows one group of gifts as a grid of image cells. setGiftsGroup must be called first, since
 * getCount reports zero and getItem returns null until a list is set. getView sizes every cell
 * from the parent's current width and a column count that grows in landscape. It keeps the last
 * cell width for getItemSize and rewrites the shared PADDING. Each image is loaded through
 * ImageLoaderHelper, with a gift stub shown until it arrives.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.chance.dating.R;

import java.util.ArrayList;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.gift.Gift;

public class GiftsAdapter extends BaseAdapter {
	/**
	 * Column count in portrait. getView adds 1 in landscape on tablets and 2 on other devices.
	 */
	public static int GIFTS_NUMBER_IN_ROW = 4;
	/**
	 * Last cell width computed in getView. It stays 0 until the first cell is bound, so
	 * getItemSize returns 0 before that.
	 */
	private int imgW;
	private int groupId;
	private ArrayList<Gift> giftGroup;
	private final LayoutInflater mInflater;
	public int startPos;
	public boolean inUploadingState = false;
	/**
	 * Static, and getView overwrites it with a twentieth of the cell width, so every instance sees
	 * the value from the most recent bind.
	 */
	public static int PADDING = 3;

	public GiftsAdapter(Context context) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setGiftsGroup(int groupId, ArrayList<Gift> giftGroup) {
		this.groupId = groupId;
		this.giftGroup = giftGroup;
	}

	public int getItemSize() {
		return imgW;
	}

	public class Holder {
		ImageView img;
	}

	@Override
	public int getCount() {
		// Reports no cells while no group has been set.
		return (this.giftGroup != null) ? this.giftGroup.size() : 0;
	}

	@Override
	public Gift getItem(int position) {
		// Positions past the end give null, and getView dereferences the result, so binding needs
		// an in-range position.
		return (this.giftGroup != null && position < this.giftGroup.size()) ? this.giftGroup.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		Holder holder;

		if (convertView == null) {
			view = mInflater.inflate(R.layout.view_gift, parent, false);
			// The progress view is hidden once, at inflation. Recycled views keep that state.
			view.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);
			holder = new Holder();
			holder.img = (ImageView)view.findViewById(R.id.gift_image);
			view.setTag(holder);
		} else {
			holder = (Holder)convertView.getTag();
			view = convertView;
		}

		ViewGroup.LayoutParams paramsMain = view.getLayoutParams();
		int mainWidth = parent.getWidth();
		// Example: a 720 px parent on a phone in landscape gives divisor 4 + 2 = 6, so imgW = 120,
		// PADDING = 6 and the image is 114 px square.
		int divisor = GIFTS_NUMBER_IN_ROW + (LPApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? (LPApplication.isTablet ? 1 : 2) : 0);
		imgW = mainWidth/divisor;
		// The assignment inside the expression updates the static PADDING before it is subtracted.
		paramsMain.height = imgW - (PADDING = imgW / 20);
		paramsMain.width = imgW - PADDING;

		ViewGroup.LayoutParams params = holder.img.getLayoutParams();
		params.height = imgW - PADDING;
		params.width = imgW - PADDING;

		// The cell is given a full imgW square, while the image inside stays imgW - PADDING on
		// each side.
		view.setLayoutParams(new AbsListView.LayoutParams(imgW, imgW));
		view.setClickable(false);
		view.setFocusable(false);
		holder.img.setClickable(false);
		holder.img.setFocusable(false);

		ImageLoaderHelper.getInstance().loadAndDisplayImage(getItem(position).getGiftImageURL(1), holder.img,
				R.drawable.img_attach_gift_stub, true, 300, null, null, 5);

		return view;
	}
}

/*
 * Shows the stickers of one sticker set in a staggered grid and, in buy mode, a header with the
 * set's name, cover and a purchase button. The host passes the set id and mode through the setters
 * before the view is created. onSaveInstanceState stores both values and onCreateView reads them
 * back, so a recreated fragment shows the same set. The set is looked up in
 * LPApplication.stickerSetMap; if the id is not there, the grid gets no adapter. The purchase
 * button sends a payment request carrying the set id and cost.
 */
package ru.zendavex.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.chance.dating.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.zendavex.adapter.StickersAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.sticker.IStickerSend;
import ru.zendavex.data.sticker.StickerSet;

public class StickersFragment extends BaseFragment {
	private static final String TAG = "StickersFragment";

	private RecyclerView stickerGrid;

	private int stickerSetId;

	/**
	 * onCreateView only checks for MODE_BUY_STICKER_SET, so any other value behaves like use mode.
	 */
	private int mode = MODE_USE_STICKER_SET;

	public StickersAdapter stickerSetAdapter;

	public static final int MODE_USE_STICKER_SET = 0;
	public static final int MODE_BUY_STICKER_SET = 1;

	/**
	 * Held only so that getStickerSendCallback can hand it to whoever needs it.
	 */
	private IStickerSend stickerSendCallback;

	public StickersFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater  inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		root = inflater.inflate(R.layout.fragment_stickers, null);

		// Values are restored only when the saved key exists, so a fresh fragment keeps what the
		// setters put in.
		if ((savedInstanceState != null) && savedInstanceState.containsKey("sticker_set_id")) {
			stickerSetId = savedInstanceState.getInt("sticker_set_id", 1);
			mode = savedInstanceState.getInt("mode", MODE_USE_STICKER_SET);
		}

		UserHomeActivity.currentInflatedRoot = root;

		final StickerSet stickerSet = LPApplication.stickerSetMap.get(stickerSetId);

		stickerGrid = (RecyclerView) root.findViewById(R.id.stickers_list);

		// Two columns in portrait and four in landscape, based on the application-wide orientation
		// value rather than this view's own configuration.
		stickerGrid.setLayoutManager(new StaggeredGridLayoutManager (LPApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 2, StaggeredGridLayoutManager.VERTICAL));
		if(stickerSet != null) {
			// The adapter gets a new list built from the set's sticker map values, together with
			// the mode and this fragment.
			StickersAdapter stickerAdapter = new StickersAdapter(new ArrayList<>(stickerSet.stickerSetMap.values()), mode, this);
			stickerGrid.setAdapter(stickerAdapter);
			stickerGrid.setItemAnimator(null);

			// In use mode no header is shown, so the padding of the stickers root is removed
			// instead.
			if(mode == MODE_BUY_STICKER_SET) {
				((TextView)root.findViewById(R.id.sticker_set_name)).setText(stickerSet.stickerSetName);
				ImageLoaderHelper.getInstance().loadAndDisplayImage(stickerSet.getStickerSetImageURL(), (ImageView) root.findViewById(R.id.sticker_set_cover), R.drawable.stub_default_photo, true, 300, null, null, 5, 0, 0);
				Button buyStickerSetBtn = (Button)root.findViewById(R.id.buy_sticker_set);
				// A cost above zero shows the buy label; a cost of 0 or below shows the free
				// label.
				buyStickerSetBtn.setText((stickerSet.cost > 0) ? R.string.str_sticker_set_list_buy : R.string.str_sticker_set_list_price_free);
				buyStickerSetBtn.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The click gate is closed after the request, so a second tap
								// cannot send a second payment request; this code never reopens
								// it.
								if (isAllowItemClick()) {
									List<NameValuePair> paymentExtraParams = new ArrayList<NameValuePair>();
									paymentExtraParams.add(new BasicNameValuePair("id", String.valueOf(stickerSetId)));
									paymentExtraParams.add(new BasicNameValuePair("sticker_cost", String.valueOf(stickerSet.cost)));

									// Payment service "sticks" with extras; for example, set 3
									// costing 50 sends id "3" and sticker_cost "50".
									LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "sticks", paymentExtraParams);

									setAllowItemClick(false);
								}
							}
						}
				);
			} else
				root.findViewById(R.id.stickers_root).setPadding(0, 0, 0, 0);
		}

		// This runs outside the null check, so the buy bar follows the mode even when the set
		// could not be found.
		root.findViewById(R.id.buy_sticker_container).setVisibility(mode == MODE_BUY_STICKER_SET ? View.VISIBLE : View.GONE);

		return root;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (getActivity() != null) {
			if(newConfig != null) {
				// Rebuilds the layout manager with the column count for the new orientation. This
				// relies on LPApplication.currentOrientation already being updated and on
				// onCreateView having set stickerGrid.
				stickerGrid.setLayoutManager(new StaggeredGridLayoutManager (LPApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 2, StaggeredGridLayoutManager.VERTICAL));
			}
		}
	}

	@Override
	public String getActionBarTitle() {
		// Stays null in use mode; only buy mode has its own title.
		String actionBarTitle = null;

		if (getActivity() != null) {
			if(mode == MODE_BUY_STICKER_SET)
				actionBarTitle = getString(R.string.str_sticker_set_list_buy_title);
		}

		return actionBarTitle;
	}

	public void setStickerSetId(int stickerSetId) {
		this.stickerSetId = stickerSetId;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setStickerSendCallback(IStickerSend stickerSendCallback) {
		this.stickerSendCallback = stickerSendCallback;
	}

	public IStickerSend getStickerSendCallback() {
		return stickerSendCallback;
	}

	@Override
	public void onSaveInstanceState(android.os.Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys must match the ones read back in onCreateView.
		outState.putInt("sticker_set_id", stickerSetId);
		outState.putInt("mode", mode);
	}

	@Override
	public void cleanUp() {


	}
}

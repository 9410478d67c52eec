/*
 * Shows one page of a pager: a caption text and an image chosen by the page position. setDetail
 * must be called before the view is created, because onCreateView reads item and position directly
 * and they are not saved in any bundle.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chance.dating.R;

import ru.zendavex.app.LPApplication;

public class BuyPremiumViewPagerFragment extends BaseFragment {
    private String item;
    private int    position;
    private ImageView image;
    private TextView  text;
    private View      view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.buy_premium_view_pager_item, null);
        image = (ImageView) view.findViewById(R.id.buy_premium_view_pager_item_image);
        text = (TextView) view.findViewById(R.id.buy_premium_view_pager_item_text_view);
        // Finds the drawable by name, using position plus one: position 0 loads
        // "icon_buy_premium_view_pager_1". A missing drawable makes getIdentifier return 0.
        image.setImageResource(LPApplication.getInstance().getResources().getIdentifier("icon_buy_premium_view_pager_" + (position + 1), "drawable", LPApplication.getInstance().getResources().getString(R.string.package_name_for_resources)));
        text.setText(item);
        return view;
    }

    @Override
    public void cleanUp() {
    }

    /**
     * Stores the caption and zero-based page index that onCreateView uses.
     */
    public void setDetail(final String item, final int position){
        this.item = item;
        this.position = position;
    }
}

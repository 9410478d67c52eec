/*
 * Pages through the premium descriptions, one page per entry of the premium_popup_descr string
 * array. Each page is a new BuyPremiumViewPagerFragment given its description text and page index.
 * As a FragmentStatePagerAdapter, it may destroy pages that scroll away and call getItem again to
 * rebuild them.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.chance.dating.R;

import java.lang.ref.WeakReference;

import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.BuyPremiumViewPagerFragment;
import ru.zendavex.ui.GooglePurchaseFragment;

public class buyPremiumViewPagerAdapter extends FragmentStatePagerAdapter {

    private String[] itemList;
    private Context context;
    /**
     * Holds only the page most recently created by getItem.
     */
    private ru.zendavex.ui.BuyPremiumViewPagerFragment BuyPremiumViewPagerFragment;
    private WeakReference<GooglePurchaseFragment> parentFragment = new WeakReference<>(null);

    public buyPremiumViewPagerAdapter(FragmentManager fm,Context context, GooglePurchaseFragment fragment) {
        super(fm);
        this.context = context;
        parentFragment=new WeakReference<>(fragment);
        Resources res=LPApplication.getInstance().getResources();
        itemList=res.getStringArray(R.array.premium_popup_descr);
    }

    @Override
    public Fragment getItem(int position) {
        // The position must be below the array length, which getCount reports, so the pager never
        // asks for a page beyond the last description.
        String item = itemList[position];
        BuyPremiumViewPagerFragment = new BuyPremiumViewPagerFragment();
        BuyPremiumViewPagerFragment.setDetail(item,position);

        return BuyPremiumViewPagerFragment;
    }

    @Override
    public int getCount() {
        return itemList.length;
    }
}

/*
 * Drives a two-page premium purchase panel inside a given root view: one page to pick the payment
 * method and one page listing Google Play subscription offers. switchBuyPremiumPage hides both
 * pages, shows the requested one, stores it as currentPageId and calls updateUI. On the method
 * page, updateUI wires the method button to switch pages; on the offers page, it builds or
 * refreshes one button and one price label per offer. The offer texts come from a static map that
 * the first constructor call fills from the application's SKU details for the first three
 * subscription ids, and every later instance reuses that map. Tapping an offer appends its id and
 * type to statParams and starts the purchase flow for that SKU.
 */
package ru.zendavex.utill;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.chance.dating.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.User;

public class BuyPremiumHelper {
    /**
     * Page ids are also view ids: switchBuyPremiumPage passes them straight to findViewById, and
     * updateUI switches on them.
     */
    public final static int SELECT_BUY_PREMIUM_METHOD = R.id.buy_premium_page_select_payment_method;
    public final static int BUY_PREMIUM_METHOD_GOOGLE_PLAY = R.id.buy_premium_page_payment_method_google_play;
    public View root;

    /**
     * Starts on the method page and is changed by switchBuyPremiumPage.
     */
    public int currentPageId = SELECT_BUY_PREMIUM_METHOD;

    private User user;

    private PopupWindow currentPopup;

    private Activity mActivity;

    private View.OnClickListener lastClickedListener;

    /**
     * The constructor replaces this with the caller's list reference, so offer clicks append to
     * that list rather than to a private copy.
     */
    private ArrayList<NameValuePair> statParams = new ArrayList<>();

    /**
     * Leaves root null, so switchBuyPremiumPage and updateUI return at once.
     */
    BuyPremiumHelper() {}

    public BuyPremiumHelper(Activity activity, View root, User user, PopupWindow currentPopup,  ArrayList<NameValuePair> statParams){
        this.mActivity = activity;
        this.root = root;
        this.user = user;
        this.currentPopup = currentPopup;
        this.statParams = statParams;

        // Filled only while still null, so the SKU details present at the first construction are
        // kept for every later helper. Each of the first three ids in GOOGLE_SKU_SUBS_LIST needs
        // its details loaded at that point.
        if (BuyPremiumHelper.buyPremiumGooglePlayArrayString == null ) {
            BuyPremiumHelper.buyPremiumGooglePlayArrayString = new HashMap<>();

            for (int i = 0; i < 3; i++) {
                String[] strings = new String[3];
                strings[0] = LPApplication.getInstance().skuDetailsList.get(LPApplication.GOOGLE_SKU_SUBS_LIST[i]).getPrice();
                // Example: a title "Monthly (App)" becomes "Monthly ", trailing space included;
                // only the text before the first opening parenthesis is kept, and a title with no
                // parenthesis is kept whole.
                strings[1] = LPApplication.getInstance().skuDetailsList.get(LPApplication.GOOGLE_SKU_SUBS_LIST[i]).getTitle().split("\\(")[0];
                // The index is stored as text so the click handler can recover the SKU position
                // with parseInt.
                strings[2] = String.valueOf(i);
                BuyPremiumHelper.buyPremiumGooglePlayArrayString.put(i, strings);
            }
        }

    }


    /**
     * pageId must be one of the two page view ids, or findViewById returns null and setVisibility
     * throws; with a null root nothing changes, not even currentPageId.
     */
    public void switchBuyPremiumPage(int pageId)
    {
        if (root != null){
            root.findViewById(R.id.buy_premium_page_select_payment_method).setVisibility(View.GONE);
            root.findViewById(R.id.buy_premium_page_payment_method_google_play).setVisibility(View.GONE);

            root.findViewById(pageId).setVisibility(View.VISIBLE);
        } else {
            return;
        }

        currentPageId = pageId;
        updateUI();
    }

    /**
     * Synchronized on the helper instance, so two calls on the same helper never build rows at the
     * same time.
     */
    public synchronized void updateUI() {
        if (root == null) {
            return;
        }
        // A missing constant dictionary only starts an asynchronous load; this call still draws
        // the page without waiting for it.
        if (LPApplication.constantDictionary == null) {
            LPApplication.getInstance().getAccountService().getConstantDictionaryAsync();
        }
        switch (currentPageId) {
            case BUY_PREMIUM_METHOD_GOOGLE_PLAY:
                // Three rows, matching the three entries in the static map; a failure in one row
                // is caught inside setPriceRowGooglePlayText and the other rows still run.
                for (int i = 0; i < 3; i++) {
                    setPriceRowGooglePlayText(i);
                }
                break;
            case SELECT_BUY_PREMIUM_METHOD:
                // The listener is set again on every refresh of this page, replacing the previous
                // one.
                root.findViewById(R.id.method_google_play_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchBuyPremiumPage(BUY_PREMIUM_METHOD_GOOGLE_PLAY);
                    }
                });
                break;
            default:
                break;
        }
        root.invalidate();
    }

    /**
     * Keyed by offer index 0 to 2; each value holds the price, the shortened title and the index
     * as text, in that order.
     */
    private static Map<Integer, String[]> buyPremiumGooglePlayArrayString;

    /**
     * Returns true once the row is built or refreshed, and false on a null root or any exception.
     * The price string serves as the button tag, so a repeat call finds the existing button and
     * label and only updates their text and listener instead of adding new views.
     */
    private boolean setPriceRowGooglePlayText(final int itemIndex)
    {
        if (root == null) {
            return false;
        }
        try {
            final Button button;
            Button newButton = (Button)root.findViewWithTag(buyPremiumGooglePlayArrayString.get(itemIndex)[0]);
            button = (newButton == null) ? new Button(mActivity) : newButton;
            if (newButton == null) {
                button.setTag(BuyPremiumHelper.buyPremiumGooglePlayArrayString.get(itemIndex)[0]);

                button.setAllCaps(true);
                // The first offer gets a 50 dp white button with a black stroke and black text;
                // the others get 60 dp black buttons with white text.
                button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LPApplication.getInstance().convertDPtoPX((itemIndex ==0)?50:60)));
                ((LinearLayout.LayoutParams)button.getLayoutParams()).leftMargin =mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams)button.getLayoutParams()).rightMargin =mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                button.setBackgroundResource((itemIndex ==0)?R.drawable.button_white_with_black_stroke:R.drawable.rounded_black_button_with_shadow);
                button.setTextColor(itemIndex ==0?Color.BLACK:Color.WHITE);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                ((LinearLayout)root.findViewById(R.id.premium_items_google)).addView(button);
            }

            // The title goes on the button, and the price goes on the label added after it.
            button.setText(buyPremiumGooglePlayArrayString.get(itemIndex)[1]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the index from the map at click time; it equals itemIndex because the
                    // map stores i under key i.
                    int sqn = Integer.parseInt(buyPremiumGooglePlayArrayString.get(itemIndex)[2]);
                    // Every click appends two more pairs to the shared list, so repeated clicks
                    // keep adding entries.
                    statParams.add(new BasicNameValuePair("value",LPApplication.GOOGLE_SKU_SUBS_LIST[sqn]));
                    statParams.add(new BasicNameValuePair("type","gp"));
                    LPApplication.getInstance().getAccountService().runBuyPlayGoogleSKUSequence(
                            LPApplication.getInstance().skuDetailsList.get(LPApplication.GOOGLE_SKU_SUBS_LIST[sqn]),"elite",statParams);
                }
            });

            String str = buyPremiumGooglePlayArrayString.get(itemIndex)[0];
            SpannableStringBuilder spanStr = new SpannableStringBuilder();

            // The builder starts empty, so the black span covers the whole price, from 0 to its
            // length.
            int start = spanStr.length();
            spanStr.append(str);
            spanStr.setSpan( new ForegroundColorSpan(Color.BLACK), start, spanStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

            TextView tv;
            // The label tag is the price plus _tv, which keeps it distinct from the button's tag.
            TextView newTv = (TextView) root.findViewWithTag(str + "_tv");
            tv = (newTv == null) ? new TextView(mActivity) : newTv;
            if (newTv == null) {
                tv.setTag(str + "_tv");
                tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ((LinearLayout.LayoutParams)tv.getLayoutParams()).leftMargin =mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams)tv.getLayoutParams()).rightMargin =mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams)tv.getLayoutParams()).bottomMargin =mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin_large);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                ((LinearLayout)root.findViewById(R.id.premium_items_google)).addView(tv);
            }
            tv.setText(spanStr);

            return true;
        } catch (Exception e){
            // Any failure is logged and reported as false; views added before the failure stay in
            // the layout.
            e.printStackTrace();
            return false;
        }
    }
}

/*
 * Shows a paywall with three subscription plans and starts a Google Play purchase for the plan the
 * user taps. When the view is created, prepareSKU checks the application's billing client and
 * cached SKU details. Until both are ready it shows a "not available" view and retries itself
 * every 500 ms. Once ready it fills each row's price from the SKU list, wires one shared click
 * listener and preselects the middle row, while setSelection restyles the rows so exactly one
 * looks highlighted. Alongside this, a pager auto-scrolls promo pages, the terms section toggles
 * on tap, and the back button logs a close event before leaving.
 */
package ru.zendavex.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.chance.dating.R;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import pl.pzienowicz.autoscrollviewpager.AutoScrollViewPager;

import ru.zendavex.adapter.buyPremiumViewPagerAdapter;
import ru.zendavex.app.LPApplication;

public class GooglePurchaseFragment extends BaseFragment {

    /**
     * Name/value pairs passed along with the purchase request; the click handler appends the
     * chosen SKU id and a "gp" type entry to it before each purchase call.
     */
    private ArrayList<NameValuePair> statParams = new ArrayList<NameValuePair>();
    private TextView subscriptionTerms;
    private RelativeLayout google_play_container;
    private View paymentContainer;
    private View termsContainer;
    private View purchaseNotAvailable;
    private View purchaseLightning;
    private View purchaseStar;
    private View purchaseCrown;
    private ImageView purchaseLightImg;
    private ImageView purchaseStarImg;
    private ImageView purchaseCrownImg;
    private TextView purchaseLightningText;
    private TextView purchaseStarText;
    private TextView purchaseCrownText;
    private TextView purchaseLightningPrice;
    private TextView purchaseStarPrice;
    private TextView purchaseCrownPrice;
    private boolean isShowTerms = false;
    /**
     * Weak reference used by the delayed retry in prepareSKU, so a pending 500 ms callback does
     * not keep the fragment reachable; set in onCreateView before prepareSKU can run.
     */
    WeakReference<GooglePurchaseFragment> instance;
    /**
     * Analytics source id sent with plan clicks; it stays "54" unless the fragment arguments carry
     * a non-null "paysource" string.
     */
    private String paysource = "54";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // создаем слабую ссылку по которой будет вызываться колбек инициализации адаптера для покупок
        instance = new WeakReference<>(this);
        // Asks the application to fetch cached SKU details before the view is built; prepareSKU
        // later reads the results through skuDetailsList and isSKUSubsDetailsReady.
        LPApplication.getInstance().fetchCachedSkuDetails();
        // A missing argument bundle or a missing "paysource" key both keep the default value.
        if ((getArguments() != null) && (getArguments().getString("paysource") != null)) {
            paysource = getArguments().getString("paysource");
        }

        // Inflated without a parent into the base class field root, which every later findViewById
        // call in this class goes through.
        root = inflater.inflate(R.layout.popup_buy_premium_new, null);
        return root;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        LPApplication.hideSoftKeyboard(getActivity());

        paymentContainer = root.findViewById(R.id.buy_premium_page_payment_method_google_play);
        purchaseNotAvailable = root.findViewById(R.id.google_purchase_not_available);

        purchaseLightning = root.findViewById(R.id.google_purchase_lightning);
        purchaseLightningText = root.findViewById(R.id.google_purchase_lightning_text);
        purchaseLightningPrice = root.findViewById(R.id.google_purchase_lightning_price);
        purchaseLightImg = root.findViewById(R.id.google_purchase_light_img);

        purchaseStar = root.findViewById(R.id.google_purchase_star);
        purchaseStarText = root.findViewById(R.id.google_purchase_star_text);
        purchaseStarPrice = root.findViewById(R.id.google_purchase_star_price);
        purchaseStarImg = root.findViewById(R.id.google_purchase_star_img);

        purchaseCrown = root.findViewById(R.id.google_purchase_crown);
        purchaseCrownText = root.findViewById(R.id.google_purchase_crown_text);
        purchaseCrownPrice = root.findViewById(R.id.google_purchase_crown_price);
        purchaseCrownImg = root.findViewById(R.id.google_purchase_crown_img);

        termsContainer = root.findViewById(R.id.title_text_container_bottom);

        google_play_container = root.findViewById(R.id.google_play_container);

        subscriptionTerms = root.findViewById(R.id.subscription_terms_tv);
        // LinkMovementMethod makes links inside the terms text respond to taps.
        subscriptionTerms.setMovementMethod(LinkMovementMethod.getInstance());

        AutoScrollViewPager viewPager = root.findViewById(R.id.popup_buy_premium_view_pager);
        FragmentManager childFragmentManager = getChildFragmentManager();
        // The pages are handled by the child fragment manager, so they are attached to this
        // fragment rather than to the activity.
        buyPremiumViewPagerAdapter adapter = new buyPremiumViewPagerAdapter(childFragmentManager, getContext(), this);
        viewPager.setAdapter(adapter);
        // Pages advance every 2000 ms. Since stop-on-touch is disabled here, pausing is handled by
        // the touch listener below, which restarts scrolling after the same 2000 ms.
        viewPager.setInterval(2000);
        viewPager.setStopScrollWhenTouch(false);
        viewPager.setSlideBorderMode(AutoScrollViewPager.SlideBorderMode.TO_PARENT);
        viewPager.startAutoScroll();

        TabLayout tabLayout = root.findViewById(R.id.dots);
        // The true argument makes the dot tabs refresh automatically when the adapter's content
        // changes.
        tabLayout.setupWithViewPager(viewPager, true);

        viewPager.setOnTouchListener(new View.OnTouchListener() {
            /**
             * Pauses auto scroll on touch and resumes it after 2 seconds.
             * Returns false so the pager still handles the touch itself.
             */
            @Override
            public boolean onTouch(View view, final MotionEvent motionEvent) {
                viewPager.stopAutoScroll();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.startAutoScroll();
                    }
                }, 2000);
                return false;
            }
        });

        // Tapping the collapsed terms bar hides it, shows the terms title block and scrolls the
        // root view to its bottom. The scroll is posted so that it runs after the layout pass
        // caused by the visibility changes.
        termsContainer.setOnClickListener((View v1) -> {
            isShowTerms = true;
            termsContainer.setVisibility(View.GONE);
            root.findViewById(R.id.str_premium_trial_popup_subscription_terms_title_container).setVisibility(View.VISIBLE);
            root.findViewById(R.id.popup_buy_premium_root).post(() -> root.findViewById(R.id.popup_buy_premium_root).scrollTo(0, root.findViewById(R.id.popup_buy_premium_root).getBottom()));
        });

        // Tapping the terms title reverses the toggle: the bottom bar reappears and the title
        // block hides again.
        root.findViewById(R.id.str_premium_trial_popup_subscription_terms_title_container).setOnClickListener((View v1) -> {
            isShowTerms = true;
            termsContainer.setVisibility(View.VISIBLE);
            root.findViewById(R.id.str_premium_trial_popup_subscription_terms_title_container).setVisibility(View.GONE);
        });

        // Logs "paywall_close" with paysource fixed at "54", independent of the paysource
        // argument, then hands control to the activity's back handling.
        root.findViewById(R.id.btn_back).setOnClickListener((View v1) -> {
            Bundle bundle = new Bundle();
            bundle.putString("paysource", "54");
            bundle.putString("paywall_scr_type", "subscription");
            bundle.putString("service", "elite");
            bundle.putString("subscr_type", "nottrial");
            LPApplication.sendFireBaseEvent("paywall_close", bundle);
            UserHomeActivity.getInstance().onBackPressed();
        });

        // Called once per view creation; if billing is not ready yet, the method keeps
        // rescheduling itself.
        prepareSKU();

    }

    /**
     * Static map keyed by position in GOOGLE_SKU_SUBS_LIST, holding {price, title text before the
     * first "(", position as a string}; it is rebuilt on each successful prepareSKU pass. For
     * example, the title "Premium (App)" is stored as "Premium ".
     */
    private static Map<Integer, String[]> buyPremiumGooglePlayArrayString;

    /**
     * Fills the plan rows once billing is ready. Otherwise it shows the not-available view,
     * creates the billing client if it is null and posts itself again after 500 ms. Retrying stops
     * when the activity instance is null or the fragment is no longer added. Any exception while
     * reading SKU details is sent to Crashlytics, and the not-available view is shown instead.
     */
    private void prepareSKU() {
        if (UserHomeActivity.getInstance() == null || !isAdded())
            return;

        // All four conditions must hold. An empty skuDetailsList counts as not ready even when
        // isSKUSubsDetailsReady is set.
        if (LPApplication.getInstance().billingClient != null && LPApplication.getInstance().billingClient.isReady() && LPApplication.isSKUSubsDetailsReady && !LPApplication.getInstance().skuDetailsList.isEmpty()) {
            paymentContainer.setVisibility(View.VISIBLE);
            purchaseNotAvailable.setVisibility(View.GONE);
        } else {
            // пробуем сделать через 500мс
            new Handler().postDelayed(() -> {
                // The retry goes through the weak reference, so no further attempts are made once
                // the fragment has been garbage collected.
                if (instance.get() != null) {
                    instance.get().prepareSKU();
                }
            }, 500);

            // проверяем на нулл и шелюем если что
            if (LPApplication.getInstance().billingClient == null) {
                // The billing client is created only when it is null; later retries just wait for
                // it to report ready.
                LPApplication.getInstance().setupGoogleVending();
            }

            // скрываем контейнер из расчета что подписку купить пока нельзя
            paymentContainer.setVisibility(View.GONE);
            purchaseNotAvailable.setVisibility(View.VISIBLE);
            return;
        }

        try {
            buyPremiumGooglePlayArrayString = new HashMap<>();
            for (int i = 0; i < LPApplication.GOOGLE_SKU_SUBS_LIST.length; i++) {

                String sku = LPApplication.GOOGLE_SKU_SUBS_LIST[i];

                // Details are looked up by SKU id. Any exception thrown here, for example for an
                // id with no entry, is caught below and results in the not-available view.
                String[] resources = new String[]{
                        LPApplication.getInstance().skuDetailsList.get(sku).getPrice(),
                        LPApplication.getInstance().skuDetailsList.get(sku).getTitle().split("\\(")[0],
                        String.valueOf(i)
                };

                buyPremiumGooglePlayArrayString.put(i, resources);
                // setPriceRowGooglePlayText fills only rows 0 to 2, so any SKU beyond the third is
                // stored in the map but not displayed.
                setPriceRowGooglePlayText(i);
            }

            // A single listener serves all three rows and tells them apart by view id. Each
            // accepted click ends with setAllowItemClick(false), so isAllowItemClick rejects the
            // taps that follow.
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (isAllowItemClick()) {
                        Bundle params = new Bundle();
                        params.putString("paysource", paysource);
                        params.putString("paywall_scr_type", "subscription");
                        params.putString("subscr_type", "nottrial");
                        params.putString("service", "elite");
                        // skuNumber stays -1 when the id matches no row, and in that case neither
                        // the analytics event nor the purchase is sent.
                        int skuNumber = -1;
                        if (view.getId() == purchaseLightning.getId()) {
                            // The index is parsed back from the stored string, so row 0 buys
                            // GOOGLE_SKU_SUBS_LIST[0]. The buy_type values 7, 30 and 90 correspond
                            // to the 7-day, 1-month and 3-month titles.
                            skuNumber = Integer.parseInt(buyPremiumGooglePlayArrayString.get(0)[2]);
                            setSelection(view, 0);
                            params.putString("buy_type", "7");
                        } else if (view.getId() == purchaseStar.getId()) {
                            skuNumber = Integer.parseInt(buyPremiumGooglePlayArrayString.get(1)[2]);
                            setSelection(view, 1);
                            params.putString("buy_type", "30");
                        } else if (view.getId() == purchaseCrown.getId()) {
                            skuNumber = Integer.parseInt(buyPremiumGooglePlayArrayString.get(2)[2]);
                            setSelection(view, 2);
                            params.putString("buy_type", "90");
                        }
                        if (skuNumber != -1) {
                            statParams.add(new BasicNameValuePair("value", LPApplication.GOOGLE_SKU_SUBS_LIST[skuNumber]));
                            statParams.add(new BasicNameValuePair("type", "gp"));
                            LPApplication.sendFireBaseEvent("paywall_to_pay_click", params);
                            // Starts the Play purchase flow with that SKU's details, the service
                            // "elite" and statParams.
                            LPApplication.getInstance().getAccountService().runBuyPlayGoogleSKUSequence(LPApplication.getInstance().skuDetailsList.get(LPApplication.GOOGLE_SKU_SUBS_LIST[skuNumber]), "elite", statParams);
                        }
                        // Clicks are disabled even when no row matched the tapped view.
                        setAllowItemClick(false);
                    }

                }
            };

            purchaseLightning.setOnClickListener(clickListener);
            purchaseStar.setOnClickListener(clickListener);
            purchaseCrown.setOnClickListener(clickListener);

            // The middle row, the one-month plan, is highlighted by default; nothing is bought
            // until a row is tapped.
            setSelection(purchaseStar, 1);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            paymentContainer.setVisibility(View.GONE);
            purchaseNotAvailable.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stays null until prepareSKU gets past the readiness check.
     */
    private @Nullable View.OnClickListener clickListener;

    /**
     * Writes the fixed plan title and the stored price into row 0, 1 or 2. Any other rowId, or an
     * empty map, leaves the views unchanged. Returns false only when root is null.
     */
    private boolean setPriceRowGooglePlayText(int rowId) {

        if (root == null) {
            return false;
        }

        if (!buyPremiumGooglePlayArrayString.isEmpty()) {
            if (rowId == 0) {

                purchaseLightningText.setText(LPApplication.getInstance().getResources().getString(R.string.str_premium_purchase_title_7_days));
                purchaseLightningPrice.setText(buyPremiumGooglePlayArrayString.get(rowId)[0]);

            } else if (rowId == 1) {

                purchaseStarText.setText(LPApplication.getInstance().getResources().getString(R.string.str_premium_purchase_title_1_month));
                purchaseStarPrice.setText(buyPremiumGooglePlayArrayString.get(rowId)[0]);

            } else if (rowId == 2) {

                purchaseCrownText.setText(LPApplication.getInstance().getResources().getString(R.string.str_premium_purchase_title_3_months));
                purchaseCrownPrice.setText(buyPremiumGooglePlayArrayString.get(rowId)[0]);

            }
        }

        return true;

    }

    /**
     * Resets all three rows to a grey-stroked white background with black text, icon tint and
     * price, then gives view a black background and turns the row chosen by position white.
     * position is handled separately from view, and any value other than 0 or 1 recolors the crown
     * row, so callers must pass a view and position that match.
     */
    private void setSelection(View view, int position) {
        purchaseLightning.setBackground(LPApplication.getInstance().getDrawable(R.drawable.rounded_white_button_with_grey_stroke));
        purchaseStar.setBackground(LPApplication.getInstance().getDrawable(R.drawable.rounded_white_button_with_grey_stroke));
        purchaseCrown.setBackground(LPApplication.getInstance().getDrawable(R.drawable.rounded_white_button_with_grey_stroke));

        purchaseLightningText.setTextColor(LPApplication.getInstance().getResources().getColor(R.color.black));
        purchaseStarText.setTextColor(LPApplication.getInstance().getResources().getColor(R.color.black));
        purchaseCrownText.setTextColor(LPApplication.getInstance().getResources().getColor(R.color.black));

        purchaseLightImg.setColorFilter(LPApplication.getInstance().getResources().getColor(R.color.black));
        purchaseStarImg.setColorFilter(LPApplication.getInstance().getResources().getColor(R.color.black));
        purchaseCrownImg.setColorFilter(LPApplication.getInstance().getResources().getColor(R.color.black));

        purchaseLightningPrice.setTextColor(LPApplication.getInstance().getResources().getColor(R.color.black));
        purchaseStarPrice.setTextColor(LPApplication.getInstance().getResources().getColor(R.color.black));
        purchaseCrownPrice.setTextColor(LPApplication.getInstance().getResources().getColor(R.color.black));

        view.setBackground(LPApplication.getInstance().getDrawable(R.drawable.rounded_black_button));

        if (position == 0) {

            purchaseLightningText.setTextColor(LPApplication.getInstance().getResources().getColor(R.color.white));
            purchaseLightImg.setColorFilter(LPApplication.getInstance().getResources().getColor(R.color.white));
            purchaseLightningPrice.setTextColor(LPApplication.getInstance().getResources().getColor(R.color.white));

        } else if (position == 1) {

            purchaseStarText.setTextColor(LPApplication.getInstance().getResources().getColor(R.color.white));
            purchaseStarImg.setColorFilter(LPApplication.getInstance().getResources().getColor(R.color.white));
            purchaseStarPrice.setTextColor(LPApplication.getInstance().getResources().getColor(R.color.white));

        } else {

            purchaseCrownText.setTextColor(LPApplication.getInstance().getResources().getColor(R.color.white));
            purchaseCrownImg.setColorFilter(LPApplication.getInstance().getResources().getColor(R.color.white));
            purchaseCrownPrice.setTextColor(LPApplication.getInstance().getResources().getColor(R.color.white));

        }

    }

    @Override
    public void cleanUp() {
    }

    @Override
    public String getActionBarTitle() {
        return "";
    }

    /**
     * Reapplies the same full-screen setup as onResume.
     */
    @Override
    public void onBackEvent() {
        setupActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();

        setupActionBar();
    }

    /**
     * Hides the support action bar and the custom toolbar and clears the frame padding so the
     * paywall fills the screen; the bottom menu is hidden when it exists. It dereferences
     * UserHomeActivity.getInstance() directly, so the activity must exist when this runs.
     */
    private void setupActionBar() {

        UserHomeActivity.getInstance().getSupportActionBar().hide();

        UserHomeActivity.getInstance().toolbarChance.setVisibility(View.GONE);
        UserHomeActivity.getInstance().frame.setPadding(0, 0, 0, 0);

        // Выключаем нижнее меню в этом экране
        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }

        // Invalidate menu
        getActivity().supportInvalidateOptionsMenu();

    }

}

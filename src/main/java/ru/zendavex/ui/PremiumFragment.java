/*
 * Shows a two-card paywall where the user chooses a subscription or a wallet refill, then opens a
 * list of Play Billing products for that card and starts the purchase. setData builds both lists
 * from the application's cached SkuDetails and the current user's balance. It runs once while the
 * view is created and again on every resume, rebuilding both adapters each time. The
 * premiumSelected flag, set by the two card clicks, decides which list the main continue button
 * opens. Each list's own continue button takes its adapter's selected item and passes the matching
 * SkuDetails to the account service, and every step sends an analytics event with a shared set of
 * paywall parameters.
 */
package ru.zendavex.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.chance.dating.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.User;

public class PremiumFragment extends BaseFragment {
    public static final String TAG = "PremiumFragment";
    /**
     * Which card is active: true for the subscription card, false for the wallet card. It starts
     * true and is not reset by setData, so the choice survives a resume.
     */
    private boolean premiumSelected = true;
    private View premiumCardSelected, walletCardSelected, premiumItemsLayout, walletItemsLayout;
    private RecyclerView premiumItems, walletItems;
    private TextView premiumPrice, walletPrice, walletAmount, walletAmountValue;
    private View premiumCard;
    private View walletCard;
    private View popular;
    /**
     * Both adapters are rebuilt by every setData call, and they stay null if the first setData
     * fails before reaching them.
     */
    private PremiumAdapter premiumAdapter, walletAdapter;

    public PremiumFragment() {
        isRootFragment = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        root = inflater.inflate(R.layout.fragment_premium, null);

        // Called before setData reads skuDetailsList, and setData calls it again on each resume.
        LPApplication.getInstance().fetchCachedSkuDetails();

        Bundle fireBaseParams = new Bundle();
        fireBaseParams.putString("paysource", "100");
        fireBaseParams.putString("paywall_scr_type", "subscription_and_refill");
        fireBaseParams.putString("subscr_type", "nottrial");
        fireBaseParams.putString("service", "videocall");
        fireBaseParams.putString("step", "primary");
        // Every event on this screen carries these same five base parameters; only "step" and
        // "buy_type" vary between events.
        LPApplication.sendFireBaseEvent("scr_paywall_shown", fireBaseParams);

        premiumCard = root.findViewById(R.id.premium_card);
        walletCard = root.findViewById(R.id.wallet_card);
        premiumCardSelected = root.findViewById(R.id.premium_card_selected);
        walletCardSelected = root.findViewById(R.id.wallet_card_selected);
        premiumItemsLayout = root.findViewById(R.id.premium_items_layout);
        walletItemsLayout = root.findViewById(R.id.wallet_items_layout);
        premiumItems = root.findViewById(R.id.premium_items);
        walletItems = root.findViewById(R.id.wallet_items);
        premiumPrice = root.findViewById(R.id.premium_price);
        walletAmount = root.findViewById(R.id.wallet_amount);
        walletAmountValue = root.findViewById(R.id.wallet_amount_value);
        walletPrice = root.findViewById(R.id.wallet_price);
        popular = root.findViewById(R.id.popular);

        // Runs before the listeners are attached because it sets the initial card highlight from
        // premiumSelected and fills both lists.
        setData();

        // Tapping a card only switches the highlight and the flag; no product list opens until the
        // continue button is pressed.
        premiumCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                premiumSelected = true;
                premiumCardSelected.setVisibility(View.VISIBLE);
                walletCardSelected.setVisibility(View.GONE);

                Bundle fireBaseParams = new Bundle();
                fireBaseParams.putString("paysource", "100");
                fireBaseParams.putString("paywall_scr_type", "subscription_and_refill");
                fireBaseParams.putString("subscr_type", "nottrial");
                fireBaseParams.putString("service", "videocall");
                fireBaseParams.putString("step", "primary");
                fireBaseParams.putString("buy_type", "subscription");
                LPApplication.sendFireBaseEvent("paywall_buy_type_click", fireBaseParams);
            }
        });

        walletCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                premiumSelected = false;
                premiumCardSelected.setVisibility(View.GONE);
                walletCardSelected.setVisibility(View.VISIBLE);

                Bundle fireBaseParams = new Bundle();
                fireBaseParams.putString("paysource", "100");
                fireBaseParams.putString("paywall_scr_type", "subscription_and_refill");
                fireBaseParams.putString("subscr_type", "nottrial");
                fireBaseParams.putString("service", "videocall");
                fireBaseParams.putString("step", "primary");
                fireBaseParams.putString("buy_type", "refill");
                LPApplication.sendFireBaseEvent("paywall_buy_type_click", fireBaseParams);
            }
        });

        // Opens the product list for the active card as an overlay inside this screen; the close
        // buttons below hide it again.
        root.findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle fireBaseParams = new Bundle();
                fireBaseParams.putString("paysource", "100");
                fireBaseParams.putString("paywall_scr_type", "subscription_and_refill");
                fireBaseParams.putString("subscr_type", "nottrial");
                fireBaseParams.putString("service", "videocall");
                fireBaseParams.putString("step", "primary");

                if (premiumSelected) {
                    fireBaseParams.putString("buy_type", "subscription");
                    LPApplication.sendFireBaseEvent("paywall_to_pay_click", fireBaseParams);

                    premiumItemsLayout.setVisibility(View.VISIBLE);
                } else {
                    fireBaseParams.putString("buy_type", "refill");
                    LPApplication.sendFireBaseEvent("paywall_to_pay_click", fireBaseParams);

                    walletItemsLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        root.findViewById(R.id.premium_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                premiumItemsLayout.setVisibility(View.GONE);
            }
        });

        root.findViewById(R.id.btn_continue_premium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The click flag is checked here but is not cleared on this path, unlike the
                // wallet button below.
                if (!isAllowItemClick()) return;
                if (walletAdapter == null) return;

                Bundle fireBaseParams = new Bundle();
                fireBaseParams.putString("paysource", "100");
                fireBaseParams.putString("paywall_scr_type", "subscription_and_refill");
                fireBaseParams.putString("subscr_type", "nottrial");
                fireBaseParams.putString("service", "videocall");
                fireBaseParams.putString("step", "pay_type");
                // subscribeInd keeps the item's original index in GOOGLE_SKU_SUBS_LIST, so 1 maps
                // to "1month", 2 to "3month" and 0 to "1week". The reordering in setData does not
                // change this mapping.
                fireBaseParams.putString("buy_type", premiumAdapter.getSelectedItem().subscribeInd == 1 ? "1month" : premiumAdapter.getSelectedItem().subscribeInd == 2 ? "3month" : "1week");
                LPApplication.sendFireBaseEvent("paywall_to_pay_click", fireBaseParams);

                final ArrayList<NameValuePair> additionalParams = new ArrayList<>();

                // Looks up the SkuDetails for the selected index and starts the purchase with the
                // "elite" argument and an empty extra-parameter list. The screen is then left
                // through the activity's back handling, without waiting for a result.
                LPApplication.getInstance().getAccountService().runBuyPlayGoogleSKUSequence(LPApplication.getInstance().skuDetailsList.get(LPApplication.GOOGLE_SKU_SUBS_LIST[premiumAdapter.getSelectedItem().subscribeInd]), "elite", additionalParams);

                getActivity().onBackPressed();

            }
        });

        root.findViewById(R.id.wallet_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                walletItemsLayout.setVisibility(View.GONE);
            }
        });

        root.findViewById(R.id.btn_continue_wallet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!isAllowItemClick()) return;
                if (walletAdapter == null) return;

                // Clears the item-click flag checked at the top before the purchase starts.
                setAllowItemClick(false);

                PremiumItem selectedItem = walletAdapter.getSelectedItem();
                Bundle fireBaseParams = new Bundle();
                fireBaseParams.putString("paysource", "100");
                fireBaseParams.putString("paywall_scr_type", "subscription_and_refill");
                fireBaseParams.putString("subscr_type", "nottrial");
                fireBaseParams.putString("service", "videocall");
                fireBaseParams.putString("step", "pay_type");
                // Index 0 maps to "points_400", 1 to "points_80", 2 to "points_1600" and 3 to
                // "points_8000"; any other index also falls through to "points_400".
                fireBaseParams.putString("buy_type", selectedItem.subscribeInd == 1 ? "points_80" : selectedItem.subscribeInd == 2 ? "points_1600" : selectedItem.subscribeInd == 3 ? "points_8000" : "points_400");
                LPApplication.sendFireBaseEvent("paywall_to_pay_click", fireBaseParams);

                final ArrayList<NameValuePair> additionalParams = new ArrayList<>();
                // Uses GOOGLE_SKU_LIST rather than the subscription list, because wallet items are
                // built from it with subscribeInd equal to their index there.
                LPApplication.getInstance().getAccountService().runBuyPlayGoogleSKUSequence(LPApplication.getInstance().skuDetailsList.get(LPApplication.GOOGLE_SKU_LIST[selectedItem.subscribeInd]), "contact_add", additionalParams);

                getActivity().onBackPressed();
            }
        });

        return root;
    }

    /**
     * Fills both product lists and the price and balance labels. Any exception inside the try
     * block, such as a missing SkuDetails, ends the method quietly and leaves the views and
     * adapters as they were.
     */
    private void setData() {

        LPApplication.getInstance().fetchCachedSkuDetails();

        // The user type picks between the blue and red backgrounds for the wallet card and the
        // popular badge.
        if (LPApplication.getInstance().isUserRomanticType()) {
            walletCard.setBackgroundResource(R.drawable.wallet_card_blue_bg);
            popular.setBackgroundResource(R.drawable.red_rectangle_blue_bg);
        } else {
            walletCard.setBackgroundResource(R.drawable.wallet_card_red_bg);
            popular.setBackgroundResource(R.drawable.red_rectangle_red_bg);
        }

        // Restores the card highlight from the flag, so a resume shows the card that was last
        // chosen.
        if (premiumSelected) {
            premiumCardSelected.setVisibility(View.VISIBLE);
            walletCardSelected.setVisibility(View.GONE);
        } else {
            premiumCardSelected.setVisibility(View.GONE);
            walletCardSelected.setVisibility(View.VISIBLE);
        }

        try {
            User user = LPApplication.getInstance().getAccountService().getUser();

            String sku = LPApplication.GOOGLE_SKU_SUBS_LIST[0];

            // The subscription card's "from" price always uses the first subscription SKU.
            String price3 = LPApplication.getInstance().skuDetailsList.get(sku).getPrice();
            premiumPrice.setText(LPApplication.getInstance().getString(R.string.str_vip_premium_from, price3));

            List<PremiumItem> items = new ArrayList<>();

            // Assumes GOOGLE_SKU_SUBS_LIST has at least three entries. Item 1 gets the popular
            // badge, item 0 starts selected, and items 1 and 2 also get a sale text.
            for (int i = 0; i < 3; i++) {
                sku = LPApplication.GOOGLE_SKU_SUBS_LIST[i];

                String price = LPApplication.getInstance().skuDetailsList.get(sku).getPrice();
                String title = LPApplication.getInstance().skuDetailsList.get(sku).getTitle().split("\\(")[0];

                boolean popular = i == 1;
                boolean selected = i == 0;
                String label = "";
                if (i == 0) label = LPApplication.getInstance().getResources().getString(R.string.str_premium_purchase_title_7_days);
                String mount = "";
                if (i == 1) {
                    label = LPApplication.getInstance().getResources().getString(R.string.str_premium_purchase_title_1_month);
                    mount = LPApplication.getInstance().getResources().getString(R.string.str_vip_sale_35);
                }
                if (i == 2) {
                    label = LPApplication.getInstance().getResources().getString(R.string.str_premium_purchase_title_3_months);
                    mount = LPApplication.getInstance().getResources().getString(R.string.str_vip_sale_50);
                }
                items.add(new PremiumItem(sku, price, label, mount, popular, selected, i));
            }

            // the first subscription goes to the end of the list
            PremiumItem item = items.get(0);
            // Moves item 0 to the end, so the indices [0, 1, 2] are shown as [1, 2, 0]. The
            // popular item appears first and the preselected one last, while each keeps its own
            // subscribeInd.
            items.remove(0);
            items.add(item);

            premiumAdapter = new PremiumAdapter(items);
            premiumItems.setAdapter(premiumAdapter);

            items = new ArrayList<>();

            // One wallet item per entry in GOOGLE_SKU_LIST; item 0 is both popular and
            // preselected, and no wallet item has a sale text.
            for (int i = 0; i < LPApplication.GOOGLE_SKU_LIST.length; i++) {
                sku = LPApplication.GOOGLE_SKU_LIST[i];

                SkuDetails details = LPApplication.getInstance().skuDetailsList.get(sku);

                String price = details.getPrice();
                // keep only the digits of the title (the amount of units)
                String title = details.getTitle().replaceAll("[\\D]*", "");

                boolean popular = i == 0;
                boolean selected = i == 0;

                if (i == 1) {
                    // The wallet card's "from" price comes from the second wallet SKU, not the
                    // first.
                    walletPrice.setText(LPApplication.getInstance().getString(R.string.str_vip_premium_from, price));
                }

                String label = title + " " + getActivity().getString(R.string.str_wallet_units);
                String mount = "";
                items.add(new PremiumItem(sku, price, label, mount, popular, selected, i));
            }

            // The same balance is shown in two formats, one on the card and one in the wallet
            // list.
            walletAmount.setText(getString(R.string.str_vip_balance, user.balance));
            walletAmountValue.setText(getString(R.string.str_wallet_total_units, user.balance));

            walletAdapter = new PremiumAdapter(items);
            walletItems.setAdapter(walletAdapter);

        } catch (Exception e) {
        }
    }

    @Override
    public void updateUI() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds both adapters on every resume, which resets each list's selection to its
        // index-0 item.
        setData();
    }

    ///////////////////////////////////////////////////////////
    //////////////////////// EVENTS ///////////////////////////
    ///////////////////////////////////////////////////////////

    @Override
    public void onBackEvent() {
    }

    ///////////////////////////////////////////////////////////
    //////////////////////// TITLE ////////////////////////////
    ///////////////////////////////////////////////////////////

    @Override
    public String getActionBarTitle() {
        // getString needs an attached activity; while detached the method returns null.
        if (getActivity() != null) {
            return getString(R.string.str_premium_screen_get_premium);
        }
        return null;
    }

    /**
     * Sets up the shared action bar for this screen. It shows the up arrow with the ic_back icon,
     * removes the frame padding, hides toolbarChance and the bottom menu when one exists, sets the
     * title text to black, then shows the bar and invalidates the options menu.
     */
    private void setupActionBar() {
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        UserHomeActivity.getInstance().frame.setPadding(0,0,0,0);

        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(null);
        UserHomeActivity.getInstance().toolbarChance.setVisibility(View.GONE);

        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.black));
        LPApplication.getInstance().switchTitleBar(getActivity(), false);

        if (UserHomeActivity.getInstance().bottomMenuView != null)
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);

        UserHomeActivity.getInstance().getSupportActionBar().show();
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void cleanUp() {
        // Sends the close event with the "primary" step and no buy_type.
        Bundle fireBaseParams = new Bundle();
        fireBaseParams.putString("paysource", "100");
        fireBaseParams.putString("paywall_scr_type", "subscription_and_refill");
        fireBaseParams.putString("subscr_type", "nottrial");
        fireBaseParams.putString("service", "videocall");
        fireBaseParams.putString("step", "primary");
        LPApplication.sendFireBaseEvent("paywall_close", fireBaseParams);
    }

    /**
     * One row in either list. subscribeInd is the index into the SKU array the row was built from,
     * and sale is an empty string when the row has none.
     */
    class PremiumItem {
        private String sku;
        private String price;
        private String label;
        private String sale;
        private boolean popular;
        private boolean selected;
        private int subscribeInd;

        public PremiumItem(String sku, String price, String label, String sale, boolean popular, boolean selected, int subscribeInd) {
            this.sku = sku;
            this.sale = sale;
            this.subscribeInd = subscribeInd;
            this.popular = popular;
            this.price = price;
            this.label = label;
            this.selected = selected;
        }
    }

    class PremiumAdapter extends RecyclerView.Adapter<PremiumAdapter.PremiumItemViewHolder> {

        private List<PremiumItem> items;

        public PremiumAdapter(List<PremiumItem> items) {
            this.items = items;
        }

        /**
         * Returns the last item whose selected flag is set, or the first item if none is set. An
         * empty list makes items.get(0) throw.
         */
        public PremiumItem getSelectedItem() {
            PremiumItem selected = items.get(0);
            for (PremiumItem item: items) {
                if (item.selected) selected = item;
            }
            return selected;
        }

        @NonNull
        @Override
        public PremiumItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates with the parent but attach set to false, because RecyclerView adds the row
            // itself.
            return new PremiumItemViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.buy_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PremiumItemViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class PremiumItemViewHolder extends RecyclerView.ViewHolder {
            private TextView price, name, sale, popular;
            private CheckBox selected;

            private PremiumItem premiumItem;

            public PremiumItemViewHolder(@NonNull View itemView) {
                super(itemView);

                this.price = itemView.findViewById(R.id.price);
                this.name= itemView.findViewById(R.id.name);
                this.sale= itemView.findViewById(R.id.sale);
                this.popular= itemView.findViewById(R.id.popular);
                this.selected= itemView.findViewById(R.id.check_box);

                // Makes the selection single-choice. It clears the flag on every item in this
                // adapter's list, sets it on the row's current item, then rebinds all rows so
                // exactly one checkbox shows checked.
                itemView.findViewById(R.id.card).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (PremiumItem premiumItem:items) {
                            premiumItem.selected = false;
                        }
                        // Reads the item stored by the latest bind, which stays correct after the
                        // holder is recycled for another position.
                        premiumItem.selected = true;
                        notifyDataSetChanged();
                    }
                });
            }

            public void bind(PremiumItem premiumItem) {
                this.premiumItem = premiumItem;
                price.setText(premiumItem.price);
                name.setText(premiumItem.label);
                // Without a sale text, the sale view is hidden and the name takes at least two
                // lines in its place.
                if (premiumItem.sale.isEmpty()) {
                    sale.setVisibility(View.GONE);
                    name.setMinLines(2);
                } else {
                    sale.setVisibility(View.VISIBLE);
                    sale.setText(premiumItem.sale);
                    name.setMinLines(1);
                }
                selected.setChecked(premiumItem.selected);
                // INVISIBLE rather than GONE, so the badge's space is kept and rows with and
                // without it line up.
                popular.setVisibility(premiumItem.popular ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
}

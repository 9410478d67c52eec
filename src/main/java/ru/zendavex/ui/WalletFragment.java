/*
 * Shows the coin packages sold through Google Play and starts a purchase when a row's buy button
 * is tapped. updateUI, called on every resume, rebuilds one row per entry of
 * LPApplication.GOOGLE_SKU_LIST from the cached SkuDetails and sets the title to either the user's
 * balance or the service being paid for. setWalletMode picks that mode, the service name, its
 * price and the parameters passed on to the purchase; these are written to and read back from the
 * instance state bundle.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.chance.dating.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.User;

/*
 * The fragment for Wallet
 */
public class WalletFragment extends BaseFragment {
	
	private static final String TAG = "WalletFragment";
	/**
	 * Name/value pairs passed unchanged to runBuyPlayGoogleSKUSequence; kept in the bundle as a
	 * flat string array.
	 */
	private ArrayList<NameValuePair> initParams;
	
	public static final int WALLET_MODE_NORMAL 					= 0;
	public static final int WALLET_MODE_BUY_SERVICE_AFTER_PAYMENT 	= 1;
    /**
     * Saving shown per package, indexed like GOOGLE_SKU_LIST; getSavePercent gives 0 past the end.
     */
    private static final int[] SAVE_PERCENT = { 20, 0, 50, 60 };
	
	private int walletMode = WALLET_MODE_NORMAL;
	public String servicePrice = null;

	private User user;
	private String serviceName;
	/**
	 * Event name sent with every buy click.
	 */
	private String eventName = "scr_purse";

	public WalletFragment() {
		this.isRootFragment = false;
		this.overlapIsForbidden = true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Prefetch SKU details
		LPApplication.getInstance().fetchCachedSkuDetails();
		
		root = inflater.inflate(R.layout.fragment_wallet, null);
		// Read once here; updateUI uses its balance for the title in normal mode.
		user = LPApplication.getInstance().getAccountService().getUser();
		
		// Consume clicks on the wallet root
		root.findViewById(R.id.wallet_root).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Do nothing
			}
		});
		
		// Restoring hangs on the initParams key, which is written only when there were params, so
		// without it walletMode, serviceName and servicePrice keep their current values.
		if( savedInstanceState != null && savedInstanceState.containsKey("initParams") )
		{
			String[] strings = savedInstanceState.getStringArray("initParams");
			initParams = new ArrayList<NameValuePair>();
			if (strings != null) {
				// onSaveInstanceState writes names and values in pairs, e.g. ["a","1","b","2"]
				// becomes (a,1) and (b,2).
				for (int i = 0; i < strings.length; i+=2) {
					initParams.add(new BasicNameValuePair(strings[i], strings[i + 1]));
				}
			}
			walletMode = savedInstanceState.getInt("walletMode");
			serviceName = savedInstanceState.getString("serviceName");
			servicePrice = savedInstanceState.getString("servicePrice");
		}

		LPApplication.sendFireBasePayWallEvent("scr_paywall_shown", "refill", null, "primary", "gp", "profile_purse", null );

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Adds one package row for the given index and returns true; returns false with no row when
	 * the view is gone or that SKU's details have not been fetched yet.
	 */
	private boolean setPriceRowGooglePlayText(int skuIndex) {
		if( root == null )
		{
			return false;
		}
		
		String sku = LPApplication.GOOGLE_SKU_LIST[skuIndex];

		SkuDetails skuDetails = LPApplication.getInstance().skuDetailsList.get(sku);
		
		if (skuDetails == null)
		{
			return false;
		}
		
		String priceFormatted = skuDetails.getPrice();
		// Keeps only the digits of the product title, e.g. a title "400 coins" gives "400".
		String priceValue = skuDetails.getTitle().replaceAll("[\\D]*", "");
		
		LayoutInflater inflater = (LayoutInflater) root.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View rowView = inflater.inflate(R.layout.wallet_item, null);
	    ((LinearLayout)root.findViewById(R.id.wallet_items)).addView(rowView);
	    
	    // Index 0 gets the priority look; index 1 and the rest differ only by icon.
	    if (skuIndex == 0) {
            ((ImageView) rowView.findViewById(com.paginate.R.id.icon)).setImageResource(R.drawable.ic_carrots_blue);
            rowView.findViewById(R.id.buy).setBackgroundResource(R.drawable.wallet_priority_item_bg);
        } else if(skuIndex == 1) {
            ((ImageView) rowView.findViewById(com.paginate.R.id.icon)).setImageResource(R.drawable.ic_carrot_red);
            rowView.findViewById(R.id.buy).setBackgroundResource(R.drawable.wallet_not_priority_item_bg);
		} else {
			((ImageView) rowView.findViewById(com.paginate.R.id.icon)).setImageResource(R.drawable.ic_carrots_red);
			rowView.findViewById(R.id.buy).setBackgroundResource(R.drawable.wallet_not_priority_item_bg);
		}
	    ((TextView)rowView.findViewById(com.paginate.R.id.title)).setText(priceValue + " " + root.getContext().getString(R.string.str_wallet_units));

		SpannableStringBuilder builder = new SpannableStringBuilder();
		int start = builder.length();
		builder.append( " " + root.getContext().getString(R.string.str_wallet_total_price) + ": " + priceFormatted );
		builder.setSpan( new ForegroundColorSpan( Color.BLACK ), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

		((TextView)rowView.findViewById(R.id.total_price)).setText( root.getContext().getString(R.string.str_wallet_total_price) + ": " + priceFormatted );

        // The saving line is hidden when the percent is 0, e.g. index 1 or any index past the
        // table.
        if(getSavePercent(skuIndex) > 0) {
            ((TextView) rowView.findViewById(R.id.save_percent)).setText(root.getContext().getString(R.string.str_wallet_save_percent, getSavePercent(skuIndex)));
            ((TextView) rowView.findViewById(R.id.save_percent)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) rowView.findViewById(R.id.save_percent)).setVisibility(View.GONE);
        }
		
	    ((View)rowView.findViewById(R.id.buy)).setOnClickListener( new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {	        	

	        	// The click flag is cleared on the first tap, so repeated taps do nothing until it
	        	// is allowed again.
	        	if (!isAllowItemClick()) return;
	        	setAllowItemClick(false);
	        	
	        	// If billing or SKU details are not ready, setup is started and this tap buys
	        	// nothing.
	        	if (!LPApplication.isGoogleVendingReady || !LPApplication.isSKUInappDetailsReady) {
                    LPApplication.getInstance().setupGoogleVending();
                    return;
                }
	        	
	        	// Only one purchase may run at a time across the app.
	        	if( LPApplication.purchaseRequestInProgress ) // prevent from more than 1 purchases at time
	        	{
	        		return;
	        	}
	        	
	        	
	        	// Label for the payment event by package index; an index above 3 sends null.
	        	String scrPayment = null;
	        	if(skuIndex == 0) scrPayment = new String("400_units");
                else if(skuIndex == 1) scrPayment = new String("80_units");
                else if(skuIndex == 2) scrPayment = new String("1600_units");
                else if(skuIndex == 3) scrPayment = new String("8000_units");
                LPApplication.sendFireBasePaySourceEvent(eventName, LPApplication.lastScreenType, scrPayment, null);

                LPApplication.sendFireBasePayWallEvent("paywall_to_pay_click", "refill", null, "primary", "gp", "profile_purse", null  );

				// In service mode the purchase carries the service name so the service is bought
				// after payment; otherwise it is tagged "wallet".
				LPApplication.getInstance().getAccountService().runBuyPlayGoogleSKUSequence(skuDetails,
				        walletMode == WALLET_MODE_BUY_SERVICE_AFTER_PAYMENT ? serviceName : "wallet",
                        initParams);

	        }
	    });
	    
	    return true;
	}


	@Override
	public void updateUI() {
        Log.v("TEST", "updateUI:");
        if(root == null) {
            return;
        }
        ((LinearLayout)root.findViewById(R.id.wallet_items)).removeAllViews();
        for(int i = 0; i < LPApplication.GOOGLE_SKU_LIST.length; i++) {
            setPriceRowGooglePlayText(i);
        }
        root.invalidate();

        TextView title = (TextView) root.findViewById(R.id.wallet_title);

        // In service mode the title shows the service and its price, falling back to the default
        // price string when servicePrice is null or empty.
        if(walletMode == WALLET_MODE_BUY_SERVICE_AFTER_PAYMENT) {
            title.setText(
                    LPApplication.getInstance().getString(R.string.str_units_for_service, getServiceName(serviceName)) +
                            "\n" +
                            ((servicePrice != null && !servicePrice.isEmpty()) ? servicePrice : LPApplication.getInstance().getString(R.string.str_units_for_service_price)));
        } else {
            title.setText(root.getContext().getString(R.string.str_wallet_total_units, user.balance));
        }

    }

    /**
     * Maps a server service code to its display string.
     */
    private String getServiceName(String serviceName) {
	    int resId = 0;
	    if("meeting_up".equals(serviceName)) {
	        resId = R.string.str_units_for_service_up;
        } else if("gift".equals(serviceName)) {
	        resId = R.string.str_units_for_service_gift;
        } else if("crgchat".equals(serviceName)) {
            resId = R.string.str_units_for_service_geo_chat;
        } else if("sticks".equals(serviceName)) {
            resId = R.string.str_units_for_service_stickers;
        } else if("karma".equals(serviceName)) {
            resId = R.string.str_units_for_service_karma;
        } else if("contact_add".equals(serviceName)) {
            resId = R.string.str_units_for_service_videocall;
        }

        return root.getContext().getString(resId);
    }

    /**
     * Leaves the price null, so the title uses the default price string.
     */
    public void setWalletMode( int walletMode, String serviceName, ArrayList<NameValuePair> initParams ) {
		setWalletMode(walletMode, serviceName, initParams, null);
	}

	public void setWalletMode( int walletMode, String serviceName, ArrayList<NameValuePair> initParams, String servicePrice )
	{
		this.walletMode = walletMode;
		this.serviceName = serviceName;
		this.initParams = initParams;
		this.servicePrice = servicePrice;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		setupActionBar();
		updateUI();
	}
	
	@Override
	public void onBackEvent()
	{
		setupActionBar();
	}

    @Override
    public String getActionBarTitle() {
        if (this.getActivity() != null) {
            // Empty title while attached; null once detached.
            return "";
        } else {
            return null;
        }
    }
	
	@Override
	public void cleanUp() {
		
	}

	/**
	 * Example: pos 2 gives 50, pos 4 gives 0.
	 */
	public int getSavePercent(int pos) {
        if(SAVE_PERCENT.length > pos) {
            return SAVE_PERCENT[pos];
        } else {
            return 0;
        }
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if( initParams != null && initParams.size() > 0 )
        {
        	// Flattens n pairs into 2n strings, name at 2i and value at 2i+1, the layout
        	// onCreateView reads back.
        	String[] values = new String[initParams.size() * 2];
        	for( int i = 0; i < initParams.size(); i++ )
        	{
        		values[i * 2] = initParams.get(i).getName();
        		values[i * 2 + 1] = initParams.get(i).getValue();
        	}
        	outState.putStringArray("initParams", values);
        }
        
        outState.putInt("walletMode", walletMode);
        outState.putString("serviceName", serviceName);
        outState.putString("servicePrice", servicePrice);
    }
	
	private void setupActionBar()
	{
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);

		UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_white);

		// No top padding here, unlike screens that keep content below the action bar.
		UserHomeActivity.getInstance().frame.setPadding(0,0,0,0);

		UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(null);
		UserHomeActivity.getInstance().toolbarChance.setVisibility(View.GONE);
		UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.white));

		LPApplication.getInstance().switchTitleBar(getActivity(), false);

		if( UserHomeActivity.getInstance().bottomMenuView != null ) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }

		UserHomeActivity.getInstance().getSupportActionBar().show();
		
		getActivity().supportInvalidateOptionsMenu();
	}
}

/*
 * Holds the mode, service name and request parameters for a wallet popup, which are set together
 * through setWalletMode; the public constructor finds the wallet_root view inside the popup and
 * gives it an empty click listener.
 */
package ru.zendavex.utill;

import android.view.View;
import android.widget.PopupWindow;

import com.chance.dating.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

import ru.zendavex.data.user.User;

public class WalletHelper {

    public String serviceName = null;
    public ArrayList<NameValuePair> initParams;
    public int walletMode;
    public View root;

    WalletHelper() {};

    public WalletHelper(View popupView, User mUser, final PopupWindow walletDialog) {
        View root = popupView.findViewById(R.id.wallet_root);
        // An empty click listener makes the view clickable, so taps on it are handled there rather
        // than passing to views behind it.
        root.setOnClickListener(v -> {});
    }

    public synchronized void updateUI() {

    }

    public synchronized void getSKUPrices() {

    }

    /**
     * Replaces all three fields in one call; the list is stored by reference, not copied.
     */
    public void setWalletMode(final int walletMode, final String serviceName, final ArrayList<NameValuePair> initParams) {
        this.walletMode = walletMode;
        this.serviceName = serviceName;
        this.initParams = initParams;
    }
}

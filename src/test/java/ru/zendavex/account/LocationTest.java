package ru.zendavex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;

import org.junit.Test;

import java.net.URLEncoder;

import ru.zendavex.app.AfterPushLauncher;
import ru.zendavex.app.InstallReferrerReceiver;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.AccountService;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.utill.GeoLocationService;
import ru.zendavex.utill.Settings;

/**
 * The location upload and the attribution (the pay source kept for analytics is checked in
 * PaymentTest). The location-settings check needs a GoogleApiClient connected to Google Play
 * services, which the Robolectric host has not: its result never comes.
 */
public class LocationTest extends AccountAppTest {

    private static Location fix(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void aNewLocationFixIsUploadedOnceAndKeptOnTheServer() throws Exception {
        ApiClient me = account("la", "Marina", 2);
        shadowOf(LPApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        openHome(me.login, PASSWORD);
        GeoLocationService geo = LPApplication.getInstance().getGeoLocation();

        // the fused provider reports Saint Petersburg
        geo.onLocationChanged(fix(59.9343, 30.3351));
        assertEquals(59.9343, Settings.getLastLocation().getLatitude(), 1e-6);
        waitFor("the upload", () -> stored(me.login).getLong("map_x") == geo.getLastX()
                && stored(me.login).getLong("map_y") == geo.getLastY());

        // the same point again is not sent: the server keeps what it has since been told
        me.call("location", "x", 1, "y", 1);
        geo.onLocationChanged(fix(59.9343, 30.3351));
        idle(5000);
        assertEquals(1, stored(me.login).getLong("map_x"));

        // a point elsewhere is
        geo.onLocationChanged(fix(41.0082, 28.9784));
        waitFor("the second upload", () -> stored(me.login).getLong("map_x") == geo.getLastX());
    }

    @Test
    public void theInstallReferrerSetsTheAffiliateAndOpensItsLink() throws Exception {
        String link = "chance://user/view?login=someone";
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "af_sub2%3Dspring%26af_sub3%3Dpartner7%26af_sub5%3D" + URLEncoder.encode(link, "UTF-8"));
        new InstallReferrerReceiver().onReceive(LPApplication.getInstance(), broadcast);

        assertEquals("partner7", AccountService.AFFILIATE_ID);
        assertEquals("spring", AccountService.AFFILIATE_TRACK);
        assertEquals("partner7", Settings.getAffiliateId());
        Intent opened = shadowOf(LPApplication.getInstance()).getNextStartedActivity();
        assertEquals(AfterPushLauncher.class.getName(), opened.getComponent().getClassName());
        assertEquals(link, opened.getStringExtra("deeplink"));
        assertTrue(opened.getBooleanExtra("isStartedFromNotification", false));
        AccountService.REFERRER = AccountService.AFFILIATE_ID = AccountService.AFFILIATE_TRACK = null;
    }
}

/*
 * Shows that purchase validation against the local host ends in error 343 in each case tried here.
 * A signed-in user with a full item gets it both synchronously and through the Async callback, and
 * items with an empty product id or an empty receipt get it too. The second test runs signed out,
 * so a complete item fails with 3001 while the empty ones fail with 343. That difference separates
 * a request that reached the session check from one turned away earlier. KSPurchaseItem takes the
 * id and receipt first, and the other three arguments are the same in every item.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.account;

import static com.dordezo.androidkeepsolidcommon.SdkCalls.failure;
import static com.dordezo.androidkeepsolidcommon.SdkCalls.signUp;
import static org.junit.Assert.assertEquals;

import com.dordezo.androidkeepsolidcommon.SdkCalls.Delivery;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSPurchaseManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSPurchaseItem;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.selvevo.vpn.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerImplTest {
    /**
     * The expected text for code 343, shared by the synchronous and Async checks.
     */
    private static final String UNPAID = "The purchase could not be validated (code 343).";

    @Test
    public void purchaseIsNeverValidated() throws Exception {
        AppHost host = new AppHost(false);
        signUp(host);
        KSPurchaseManager purchases = VPNUFacade.getInstance().getPurchaseManager();
        // The two booleans and the null are repeated unchanged in every item, so only the id and
        // the receipt vary between cases.
        KSPurchaseItem item = new KSPurchaseItem("sub.month", "receipt-1", true, false, null);

        KSException error = failure(host, () -> purchases.validatePurchaseItem(item));
        assertEquals(343, error.getResponse().getResponseCode());
        assertEquals(UNPAID, error.getMessage());
        Delivery<Boolean> async = new Delivery<>();
        purchases.validatePurchaseItemAsync(item, async);
        // The Async form passes an error with the same message to the Delivery.
        assertEquals(UNPAID, async.error(host).getMessage());
    }

    @Test
    public void emptyIdOrReceiptFailsBeforeSending() {
        AppHost host = new AppHost(false);
        KSPurchaseManager purchases = VPNUFacade.getInstance().getPurchaseManager();

        // Signed out: anything sent would fail with 3001, so 343 shows nothing was sent.
        assertEquals(3001, failure(host, () -> purchases.validatePurchaseItem(
                new KSPurchaseItem("sub.month", "receipt-1", true, false, null))).getResponse().getResponseCode());
        // An empty product id gives 343 even while signed out, so it fails before any session
        // check.
        KSException noId = failure(host, () -> purchases.validatePurchaseItem(
                new KSPurchaseItem("", "receipt-1", true, false, null)));
        assertEquals(343, noId.getResponse().getResponseCode());
        assertEquals(UNPAID, noId.getMessage());
        // An empty receipt fails the same way with 343.
        assertEquals(343, failure(host, () -> purchases.validatePurchaseItem(
                new KSPurchaseItem("sub.month", "", true, false, null))).getResponse().getResponseCode());
    }
}

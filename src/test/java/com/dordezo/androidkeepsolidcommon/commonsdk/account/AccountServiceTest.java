/*
 * Robolectric tests of the account manager for a just-registered, signed-in user, through blocking
 * calls and then through the Async forms, plus a check of KSAccountDevice equality. The first two
 * tests each build an AppHost, sign up a random login and run every SDK call through SdkCalls, so
 * the main looper keeps turning while they wait.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.account;

import static com.dordezo.androidkeepsolidcommon.SdkCalls.blocking;
import static com.dordezo.androidkeepsolidcommon.SdkCalls.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dordezo.androidkeepsolidcommon.SdkCalls.Delivery;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSAccountManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountDevice;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountDeviceStatistic;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountStatus;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.selvevo.vpn.host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest {
    /**
     * Identifier the tests expect for the only device on a new account, the one the app signed in
     * from.
     */
    private static final String DEVICE_ID = "A1B2C3D4E5F60718";

    @Test
    public void accountCallsAnswerForTheSignedInUser() throws Exception {
        AppHost host = new AppHost(false);
        // signUp leaves the new account signed in, so each later call answers for this login.
        String login = signUp(host);
        KSAccountManager account = VPNUFacade.getInstance().getAccountManager();

        KSAccountUserInfo info = blocking(host, account::getUserInfo);
        assertEquals(login, info.getUserName());
        // A fresh registration is expected to still need confirmation.
        assertTrue(info.isNeedConfirmation());

        KSAccountStatus status = blocking(host, account::getStatus);
        assertEquals(login, status.getVpnUsername());
        // The new account is expected to be active and not expired right away.
        assertTrue(status.isVpnActive());
        assertFalse(status.isExpired());

        // The device the app signed in from, with the traffic its requests made today.
        List<KSAccountDevice> devices = blocking(host, account::getDevices);
        assertEquals(1, devices.size());
        assertEquals(DEVICE_ID, devices.get(0).getIdentifier());
        assertTrue(devices.get(0).getTraffic() > 0);
        // Statistics are fetched for the device object just returned, and exactly one daily row is
        // expected.
        List<KSAccountDeviceStatistic> days = blocking(host, () -> account.getStatisticsForDevice(devices.get(0)));
        assertEquals(1, days.size());
        assertEquals(DEVICE_ID, days.get(0).getDeviceID());
        // Compared with the current year from the test machine's clock.
        assertEquals(LocalDate.now().getYear(), days.get(0).getYear());
        assertTrue(days.get(0).getInputTraffic() > 0 && days.get(0).getOutputTraffic() > 0);

        // changeUserName returns true on success; the re-read shows the full name as first and
        // last joined by one space.
        assertTrue(blocking(host, () -> account.changeUserName("Ada", "Lovelace")));
        info = blocking(host, account::getUserInfo);
        assertEquals("Ada Lovelace", info.getName());
        assertEquals("Ada", info.getFirstName());
        assertEquals("Lovelace", info.getLastName());
    }

    @Test
    public void asyncFormsDeliverOnTheMainThread() throws Exception {
        AppHost host = new AppHost(false);
        String login = signUp(host);
        KSAccountManager account = VPNUFacade.getInstance().getAccountManager();

        Delivery<KSAccountUserInfo> info = new Delivery<>();
        // Delivery fails the test if called off the main thread or twice; result pumps the looper
        // for up to 30 seconds.
        account.getUserInfoAsync(info);
        assertEquals(login, info.result(host).getUserName());

        Delivery<KSAccountStatus> status = new Delivery<>();
        account.getStatusAsync(status);
        assertEquals(login, status.result(host).getVpnUsername());

        Delivery<List<KSAccountDevice>> devices = new Delivery<>();
        account.getDevicesAsync(devices);
        KSAccountDevice device = devices.result(host).get(0);
        assertEquals(DEVICE_ID, device.getIdentifier());

        Delivery<List<KSAccountDeviceStatistic>> days = new Delivery<>();
        account.getStatisticsForDeviceAsync(device, days);
        assertEquals(DEVICE_ID, days.result(host).get(0).getDeviceID());
    }

    @Test
    public void deviceWithoutIdIsKeptApartFromOthers() throws Exception {
        // Only one of the two has a deviceid; the test requires that the missing id neither
        // matches the other device nor collapses the pair in the set.
        KSAccountDevice unnamed = new KSAccountDevice(new JSONObject().put("name", "Tablet").put("platform", "android"));
        KSAccountDevice device = new KSAccountDevice(new JSONObject().put("deviceid", "ab12").put("name", "Phone"));

        Set<KSAccountDevice> devices = new HashSet<>(Arrays.asList(unnamed, device));
        assertEquals(2, devices.size());
        // Also requires the device without an id to equal itself and to be found again by its
        // hash.
        assertTrue(devices.contains(unnamed));
        assertFalse(device.equals(unnamed));
        assertFalse(unnamed.equals(device));
    }
}

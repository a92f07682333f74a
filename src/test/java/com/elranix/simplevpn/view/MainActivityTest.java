/*
 * Each test points Firebase Storage at a fresh temporary folder and writes numbered .ovpn configs
 * into it. It sets subscriptions on PlayBillingService, then drives MainActivity through AppHost
 * and checks status text, button text and image together. Assertions after settle see where a
 * connect ended. Assertions made straight after a tap or a state update see what was set without
 * running the looper.
 */
package com.elranix.simplevpn.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elranix.simplevpn.AppHost;
import com.elranix.simplevpn.features.servers.ServerConfigFetcher;
import com.google.firebase.storage.StorageReference;

import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SUBSCRIPTION = "monthly_subscriptions";

    /**
     * A new empty folder for each test, deleted after it, so configs never carry over between
     * tests.
     */
    @Rule
    public TemporaryFolder bucket = new TemporaryFolder();

    private AppHost host;

    @Before
    public void setUp() {
        // StorageReference reads this property at each lookup, so configs written later in a test
        // are still found.
        System.setProperty(StorageReference.BUCKET_DIR_PROPERTY, bucket.getRoot().getPath());
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
        System.clearProperty(StorageReference.BUCKET_DIR_PROPERTY);
    }

    @Test
    public void startShowsDisconnectedWithBillingInitializedAndVpnServiceBound() {
        MainActivity activity = host.start();

        assertScreen("Disconnected", "Connect", "disconnected");
        // getPurchases in the request log shows that owned purchases were read during start.
        assertTrue(host.billing.requests.contains("getPurchases"));
        assertSame(host.vpnService, activity.mService);
    }

    @Test
    public void connectWithoutSubscriptionStartsPurchaseThatIsDeclined() throws IOException {
        // A valid config is present, so the disconnected result comes only from the missing
        // subscription: PlayBillingService declines the purchase request.
        writeConfig("1.ovpn", "remote first.example.org 1194\n");
        host.start();

        host.tap();
        host.settle();

        assertScreen("Disconnected", "Connect", "disconnected");
        assertTrue(host.billing.requests.contains("getBuyIntent"));
        assertNull(ProfileManager.getConnectedVpnProfile());
    }

    @Test
    public void connectWithSubscriptionThenDisconnect() throws IOException {
        // Two configs; the connected profile's server comes from the first, since ServersUtil uses
        // only configs.get(0).
        writeConfig("1.ovpn", "client\nremote first.example.org 443\n");
        writeConfig("2.ovpn", "client\nremote second.example.org\n");
        host.billing.addSubscription(SUBSCRIPTION, true);
        host.start();

        host.tap();
        // Read before settle, so this is the state set by the tap itself.
        assertEquals("Connecting…", host.status());
        host.settle();
        assertScreen("Connected", "Disconnect", "connected");
        assertEquals("first.example.org", ProfileManager.getConnectedVpnProfile().serverName);

        host.tap();
        host.settle();
        assertScreen("Disconnected", "Connect", "disconnected");
        assertNull(ProfileManager.getConnectedVpnProfile());
        assertNull(host.vpnService.getManagement());
    }

    @Test
    public void connectFailsWithoutConfigOrWithoutRemote() throws IOException {
        host.billing.addSubscription(SUBSCRIPTION, true);
        host.start();

        // No 1.ovpn yet, so the fetch gives no config and the connect fails.
        host.tap();
        assertEquals("Connecting…", host.status());
        host.settle();
        assertScreen("Disconnected", "Connect", "disconnected");

        // Now a config exists but has no remote line, so ConfigParser throws during the second
        // tap.
        writeConfig("1.ovpn", "client\ndev tun\n");
        host.tap();
        assertEquals("Connecting…", host.status());
        host.settle();
        assertScreen("Disconnected", "Connect", "disconnected");
        assertFalse(VpnStatus.isVPNActive());
    }

    @Test
    public void engineStatesReachTheView() throws IOException {
        writeConfig("1.ovpn", "remote first.example.org\n");
        host.billing.addSubscription(SUBSCRIPTION, true);
        // A screen destroyed before, as on a rotation, gets no more states.
        ActivityController<MainActivity> earlier = Robolectric.buildActivity(MainActivity.class).setup();
        earlier.pause().stop().destroy();
        host.start();

        // Shows on status and button without settle, so the state update reaches the live view at
        // once.
        VpnStatus.updateStateString("RECONNECTING", "", 0,
                VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
        assertEquals("Connecting…", host.status());
        assertEquals("Connecting…", host.button());
        assertEquals("Connect", earlier.get().connectionToggleButton.getText().toString());

        // AUTH_FAILED starts the VPN again, which connects.
        VpnStatus.updateStateString("AUTH_FAILED", "", 0,
                VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED);
        host.settle();
        assertScreen("Connected", "Disconnect", "connected");

        // A second AUTH_FAILED in a row, as from a server that keeps refusing, shows disconnected.
        VpnStatus.updateStateString("AUTH_FAILED", "", 0,
                VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED);
        VpnStatus.updateStateString("AUTH_FAILED", "", 0,
                VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED);
        assertScreen("Disconnected", "Connect", "disconnected");
    }

    @Test
    public void subscriptionWatchStopsVpnAndNonRenewingReadsUnsubscribed() throws IOException {
        writeConfig("1.ovpn", "remote first.example.org\n");
        // Not auto-renewing, which the app reads as unsubscribed, so the first tap ends in a buy
        // request.
        host.billing.addSubscription(SUBSCRIPTION, false);
        host.start();

        host.tap();
        host.settle();
        assertScreen("Disconnected", "Connect", "disconnected");
        assertTrue(host.billing.requests.contains("getBuyIntent"));

        // Same product id, so this replaces the entry with an auto-renewing one.
        host.billing.addSubscription(SUBSCRIPTION, true);
        host.tap();
        host.settle();
        assertScreen("Connected", "Disconnect", "connected");

        host.billing.removeSubscription(SUBSCRIPTION);
        // The app's subscription watch polls on its own thread and sleeps ten seconds between
        // rounds; runUntil's 30-second limit leaves room for a full round.
        assertTrue(host.runUntil(() -> host.status().equals("Disconnected")));
        assertNull(host.vpnService.getManagement());
    }

    @Test
    public void serverConfigsStopAtTheFirstMissingNumber() throws IOException {
        // With 1, 2 and 4 present, the fetch reads 1 and 2, misses 3 and stops, so "four" is never
        // in the list.
        writeConfig("1.ovpn", "one");
        writeConfig("2.ovpn", "two");
        writeConfig("4.ovpn", "four");

        final AtomicReference<List<String>> configs = new AtomicReference<>();
        ServerConfigFetcher.serverDataList().subscribe(configs::set);

        // runUntil runs the main looper and polls until the list is set, or gives up after 30
        // seconds.
        assertTrue(host.runUntil(() -> configs.get() != null));
        assertEquals(Arrays.asList("one", "two"), configs.get());
    }

    private void writeConfig(String name, String text) throws IOException {
        // newFile throws if the name already exists in the folder, so each name can be written at
        // most once per test.
        Files.write(bucket.newFile(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void assertScreen(String status, String button, String image) {
        assertEquals(status, host.status());
        assertEquals(button, host.button());
        assertEquals(image, host.image());
    }
}

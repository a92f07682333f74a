package com.elranix.simplevpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingService;
import com.elranix.simplevpn.view.MainActivity;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Does the Android system's part for the app under Robolectric, and no more: serves MainActivity's
 * bind of OpenVPNService from one instance and hands that instance each start that the engine's
 * VPNLaunchHelper sends, serves the Play billing stand-in as if the Play Store were installed,
 * and drives MainActivity. Used by the launcher and the tests.
 */
public class AppHost {
    /**
     * Upper bound for one runUntil, 30 seconds.
     */
    private static final long WAIT_MILLIS = 30000;

    public final PlayBillingService billing = new PlayBillingService();
    /**
     * The same instance answers the bind and receives every started intent.
     */
    public final OpenVPNService vpnService = Robolectric.setupService(OpenVPNService.class);
    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApplication = shadowOf(application);
    private ActivityController<MainActivity> controller;
    private int startId;

    public AppHost() {
        Intent vpnIntent = new Intent(application, OpenVPNService.class)
                .setAction(OpenVPNService.START_SERVICE);
        // A bind with the start-service intent gets this instance's binder.
        shadowApplication.setComponentNameAndServiceForBindServiceForIntent(vpnIntent,
                vpnIntent.getComponent(), vpnService.onBind(vpnIntent));

        Intent billingIntent = new Intent(PlayBillingService.BIND_ACTION)
                .setPackage(PlayBillingService.PACKAGE);
        ResolveInfo billingInfo = new ResolveInfo();
        billingInfo.serviceInfo = new ServiceInfo();
        billingInfo.serviceInfo.packageName = PlayBillingService.PACKAGE;
        billingInfo.serviceInfo.name = PlayBillingService.class.getName();
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(billingIntent, billingInfo);
        shadowApplication.setComponentNameAndServiceForBindServiceForIntent(billingIntent,
                new ComponentName(PlayBillingService.PACKAGE, billingInfo.serviceInfo.name),
                billing);
    }

    /**
     * Launches MainActivity and waits until billing has settled: the stand-in was asked and then
     * not again for two seconds, so the purchase history load and the subscription watch's first
     * round, which run on other threads, are done. The watch then sleeps for ten seconds.
     */
    public MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // [0] is the request count last seen and [1] is when it last changed. It is an array so
        // the lambda can write it.
        final long[] lastRequest = {0, System.currentTimeMillis()};
        runUntil(() -> {
            long now = System.currentTimeMillis();
            if (billing.requests.size() != lastRequest[0]) {
                lastRequest[0] = billing.requests.size();
                lastRequest[1] = now;
            }
            // At least one request is needed, so a start before billing has asked anything does
            // not count as settled. Requests at 0 ms and 500 ms settle at about 2500 ms.
            return lastRequest[0] > 0 && now - lastRequest[1] > 2000;
        });
        return controller.get();
    }

    public void tap() {
        toggleButton().performClick();
    }

    /**
     * Runs the main looper until the view no longer shows "Connecting…".
     */
    public void settle() {
        runUntil(() -> !status().equals(application.getString(R.string.state_connecting)));
    }

    /**
     * Runs the main looper, and hands started services to OpenVPNService, until the condition
     * holds or the wait runs out; tells which.
     */
    public boolean runUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        try {
            while (true) {
                Intent started;
                while ((started = shadowApplication.getNextStartedService()) != null) {
                    // startId counts every start over this host's life, beginning at 1.
                    vpnService.onStartCommand(started, 0, ++startId);
                }
                // Idled after the starts are handed over, so work they post runs in the same
                // round.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return true;
                // The condition is checked before the deadline, so a condition that holds on the
                // last round still returns true.
                if (System.currentTimeMillis() > end) return false;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Interruption and exceptions from the condition become unchecked.
            throw new IllegalStateException(e);
        }
    }

    public String status() {
        // Throws before start(), since there is no activity yet.
        return ((TextView) controller.get().findViewById(R.id.connection_status_text_view))
                .getText().toString();
    }

    public String button() {
        return toggleButton().getText().toString();
    }

    /**
     * "connected" or "disconnected", after the image that shows.
     */
    public String image() {
        ImageView image = controller.get().findViewById(R.id.connection_status_image_view);
        int id = shadowOf(image.getDrawable()).getCreatedFromResId();
        // Any other drawable reads "unknown".
        return id == R.drawable.ic_connected ? "connected"
                : id == R.drawable.ic_disconnected ? "disconnected" : "unknown";
    }

    /**
     * Destroys the activity and clears the engine stand-in's state for the next start. Runs the
     * main looper first, so that a tap's debounce ends here even when a test stopped right after
     * it (the flag is static).
     */
    public void stop() {
        shadowOf(Looper.getMainLooper()).idle();
        // Safe to call when start() never ran.
        if (controller != null) controller.pause().stop().destroy();
        // Profile and status state is static, so without this it would carry into the next host.
        ProfileManager.setConntectedVpnProfileDisconnected(application);
        VpnStatus.reset();
    }

    public View screen() {
        return controller.get().getWindow().getDecorView();
    }

    private Button toggleButton() {
        return controller.get().findViewById(R.id.toggle_vpn_button);
    }
}

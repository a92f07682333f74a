/*
 * Shows the VPN connection state and drives it with a single toggle button. A listener registered
 * with the VPN library's status feed passes each state string to setupView on the UI thread, which
 * sets the status text, the button label and the image, and on AUTH_FAILED retries once. A tap
 * picks start or stop by reading the displayed status text. Starting goes through the billing
 * helper, which either connects through the servers helper or opens the subscription flow, and a
 * finished purchase starts the VPN. The activity binds to the OpenVPN service between onStart and
 * onStop, and stopping uses that bound service when it is available.
 */
package com.elranix.simplevpn.view;

import android.arch.core.util.Function;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elranix.simplevpn.R;
import com.elranix.simplevpn.features.billing.BillingUtil;
import com.elranix.simplevpn.features.billing.SubscriptionEndedException;
import com.elranix.simplevpn.features.servers.ServersUtil;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

public class MainActivity extends AppCompatActivity {

    /**
     * Set once the bound service connects and null before that or after it disconnects, so stopVpn
     * checks it before use.
     */
    protected OpenVPNService mService;

    /**
     * Kept so that onDestroy can unregister the exact instance that setupStatus added.
     */
    private VpnStatus.StateListener stateListener;

    // Set by the retry after an AUTH_FAILED; cleared by a connection or a tap.
    private boolean authRetried;

    /**
     * Built with this activity when the field is initialized; it is not usable until initIap calls
     * initialize.
     */
    private BillingUtil billingUtil = new BillingUtil(this);


    /**
     * These view fields are null until ButterKnife.bind runs in onCreate.
     */
    @BindView(R.id.connection_status_image_view)
    ImageView connectionStatusImageView;

    @BindView(R.id.connection_status_text_view)
    TextView connectionStatusTextView;

    @BindView(R.id.toggle_vpn_button)
    Button connectionToggleButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must follow setContentView because the binding looks the views up in the window's decor
        // view, and must precede setupStatus, which may write to those views.
        ButterKnife.bind(this);

        FirebaseAnalytics.getInstance(this);

        setupStatus();
        initIap();
    }

    private void initIap() {
        billingUtil.initialize();
        // Only SubscriptionEndedException stops the VPN; any other billing error is ignored. The
        // callback returns null because its result type is Void.
        billingUtil.setOnBillingError(new Function<Throwable, Void>() {
            @Override
            public Void apply(Throwable error) {
                if(error instanceof SubscriptionEndedException) {
                    if (!"prod".equals("staging")) {
                        stopVpn();
                    }
                }
                return null;
            }
        });

        // A completed purchase goes back through startVpn, which checks the subscription again
        // before connecting.
        billingUtil.setOnProductPurchased(new Function<TransactionDetails, Void>() {
            @Override
            public Void apply(TransactionDetails details) {
              startVpn();
              return null;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes every activity result to the billing helper so it can finish a purchase flow
        // started by subscribe.
        billingUtil.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        billingUtil.onDestroy();
        // Without this, the status feed would keep the listener and call setupView on a destroyed
        // activity.
        VpnStatus.removeStateListener(stateListener);
        super.onDestroy();
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // This cast holds only because OpenVPNService runs in this process and returns its
            // LocalBinder.
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        // BIND_AUTO_CREATE creates the service if it is not already running. mService is filled in
        // later by the callback, so it can still be null right after onStart.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the binding made in onStart, keeping binds and unbinds paired across start and
        // stop cycles.
        unbindService(mConnection);

    }


    private void setupStatus() {
        // Status updates can arrive on a non-UI thread, so the callback posts to the UI thread.
        // setupView posts again on its own.
        VpnStatus.addStateListener(stateListener = new VpnStatus.StateListener() {
            @Override
            public void updateState(final String state, final String logmessage, final int localizedResId, final VpnStatus.ConnectionStatus level) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        setupView(state);
                        Log.d("State=>", state);
                    }
                });
            }
        });

        // Shows the connected layout at creation when a tunnel is already up, without waiting for
        // the next status update.
        if (VpnStatus.isVPNActive()) {
            setupView(ConnectionStatus.CONNECTED);
        }
    }


    /**
     * The action is chosen by comparing the displayed text with string resources. While the text
     * reads connecting, neither comparison matches and the tap does nothing. Resetting authRetried
     * gives a manual start a fresh retry.
     */
    @OnClick(R.id.toggle_vpn_button)
    void onVpnToggled(){
        authRetried = false;
        if (connectionStatusTextView.getText().equals(getString(R.string.vpn_status_disconnected))) {
            startVpn();
        } else if (connectionStatusTextView.getText().equals(getString(R.string.vpn_status_connected))) {
            stopVpn();
        }
    }

    private void stopVpn() {
        // The profile is marked disconnected first. The tunnel itself is stopped only if the
        // service is bound and its management interface exists, so otherwise only that flag
        // changes.
        ProfileManager.setConntectedVpnProfileDisconnected(MainActivity.this);
        if (mService != null && mService.getManagement() != null) {
            mService.getManagement().stopVPN(false);
        }
    }

    private void startVpn() {
        // Staging builds skip the subscription check
        boolean staging =  "prod".equals("staging");

        if(staging) {
            setupView(ConnectionStatus.CONNECTING);
            runVpnConnection();
        } else {
            // A subscribed user sees CONNECTING and is connected. Otherwise the view shows
            // disconnected and the subscription flow opens, and the purchase callback starts the
            // VPN later.
            if (billingUtil.isSubscribed()) {
                setupView(ConnectionStatus.CONNECTING);
                runVpnConnection();
            } else {
                setupView(ConnectionStatus.NOPROCESS);
                billingUtil.subscribe();
            }
        }
    }

    private void runVpnConnection() {
        ServersUtil serversUtil = new ServersUtil();
        serversUtil.connectVpn(this, new ServersUtil.ConnectionCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {
                // A failed server connection resets the view to disconnected so the button offers
                // connect again.
                setupView(ConnectionStatus.NOPROCESS);
            }
        });
    }

    /**
     * Every change is posted to the UI thread, so callers on any thread can use this. A null state
     * would throw NullPointerException in the string switch.
     */
    private void setupView(final String state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case ConnectionStatus.NOPROCESS:
                        connectionStatusTextView.setText(R.string.vpn_status_disconnected);
                        connectionToggleButton.setText(R.string.connect_to_vpn);
                        connectionStatusImageView.setImageResource(R.drawable.ic_disconnected);
                        break;
                    case ConnectionStatus.CONNECTED:
                        authRetried = false;
                        connectionStatusTextView.setText(R.string.vpn_status_connected);
                        connectionToggleButton.setText(R.string.disconnect_to_vpn);
                        connectionStatusImageView.setImageResource(R.drawable.ic_connected);
                        break;
                    // AUTH_FAILED retries once through startVpn, which checks the subscription
                    // again and shows CONNECTING; a second one in a row shows disconnected.
                    case ConnectionStatus.AUTH_FAILED:
                        if (authRetried) {
                            setupView(ConnectionStatus.NOPROCESS);
                        } else {
                            authRetried = true;
                            startVpn();
                        }
                        break;
                    // Any other state, including CONNECTING and the library's own state names,
                    // shows the connecting text on both the label and the button and keeps the
                    // current image.
                    default:
                        connectionStatusTextView.setText(R.string.state_connecting);
                        connectionToggleButton.setText(R.string.state_connecting);

                }
            }
        });

    }

}

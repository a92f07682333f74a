/*
 * Runs the connect as asynchronous steps: connectVpn decides whether an anonymous sign-in comes
 * first, and startFirstServer, reached directly or from the sign-in listener, fetches the config
 * list and hands the first config to the engine. Once the steps finish, the callback gets one
 * call. onSuccess follows the launch call returning, so it means the engine was asked to start,
 * not that the tunnel is up.
 */
package com.elranix.simplevpn.features.servers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiConsumer;

import java.io.StringReader;
import java.util.List;

/**
 * Connects to the first server config in storage: signs in anonymously when no user is signed
 * in, fetches the configs, parses the first one and hands it to the VPN engine. The callback
 * may come on any thread.
 */
public class ServersUtil {
    private static final String TAG = "ServersUtil";

    public interface ConnectionCallback {
        void onSuccess();

        void onError();
    }

    public void connectVpn(final Context context, final ConnectionCallback callback) {
        FirebaseAuthorizationUtil authorization = FirebaseAuthorizationUtil.getInstance();
        if (authorization.isUserAuthorized()) {
            startFirstServer(context, callback);
            return;
        }
        authorization.signInUserAnon(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    startFirstServer(context, callback);
                } else {
                    Log.w(TAG, "signInAnonymously:failure", task.getException());
                    callback.onError();
                }
            }
        });
    }

    /**
     * The Disposable from subscribe is dropped, so nothing here can cancel the fetch once it
     * starts.
     */
    @SuppressLint("CheckResult")
    private void startFirstServer(final Context context, final ConnectionCallback callback) {
        ServerConfigFetcher.serverDataList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BiConsumer<List<String>, Throwable>() {
                    @Override
                    public void accept(List<String> configs, Throwable throwable) {
                        // On an error RxJava passes configs as null, so the throwable test must
                        // come first; an empty list logs no stack trace.
                        if (throwable != null || configs.isEmpty()) {
                            Log.w(TAG, "No server config", throwable);
                            callback.onError();
                            return;
                        }
                        try {
                            ConfigParser parser = new ConfigParser();
                            // Only the first config is used. A config without a remote line, or
                            // any failure to build the profile or launch it, throws into onError.
                            parser.parseConfig(new StringReader(configs.get(0)));
                            VpnProfile profile = parser.convertProfile();
                            ProfileManager.addProfile(profile);
                            VPNLaunchHelper.startOpenVpn(profile, context);
                        } catch (Exception e) {
                            Log.w(TAG, "Could not start the server config", e);
                            callback.onError();
                            return;
                        }
                        // Outside the try, so an exception from onSuccess itself is not caught and
                        // cannot also produce onError.
                        callback.onSuccess();
                    }
                });
    }
}

/*
 * Downloads the text of every server config file whose URL the storage helper returns and emits
 * those texts as one list. The URL lookup and the blocking downloads run on new threads, not on
 * the subscriber's thread. A download that fails is logged and left out, so the list can be
 * shorter than the URL list. Only a failure of the URL lookup itself fails the Single.
 */
package com.elranix.simplevpn.features.servers;

import android.annotation.SuppressLint;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class ServerConfigFetcher {

    public static Single<List<String>> serverDataList() {
        return Single.create(new SingleOnSubscribe<List<String>>() {
            @SuppressLint("CheckResult")
            @Override
            public void subscribe(final SingleEmitter<List<String>> emitter) throws Exception {
                FirebaseStorageUtil
                        .getInstance()
                        .getFilesUrls()
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(Schedulers.newThread())
                        .subscribe(new Consumer<List<String>>() {
                            @Override
                            public void accept(List<String> list) throws Exception {
                                // Reads each URL fully as UTF-8 text, one after another, so the
                                // config order follows the URL list order.
                                List<String> configs = new ArrayList<>();

                                for (String strUrl : list) {
                                    InputStream inputStream = null;
                                    try {
                                        URL url = new URL(strUrl);
                                        inputStream = url.openStream();

                                        configs.add(IOUtils.toString(inputStream, StandardCharsets.UTF_8));
                                        inputStream.close();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        try {
                                            inputStream.close();
                                        } catch (Exception ee) {
                                            ee.printStackTrace();
                                        }
                                    }
                                }
                                // Emits nothing if the caller disposed while the downloads were
                                // running.
                                if (!emitter.isDisposed()) {
                                    emitter.onSuccess(configs);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Passes URL lookup errors on; tryOnError drops them if the caller
                                // has already disposed.
                                emitter.tryOnError(throwable);
                            }
                        });
            }
        });
    }
}

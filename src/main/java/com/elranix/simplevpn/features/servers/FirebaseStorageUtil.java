/*
 * Finds numbered .ovpn files in the default Firebase Storage bucket and resolves their download
 * URLs as RxJava Singles. Names are found by probing 1.ovpn, 2.ovpn and so on, one at a time,
 * until a probe fails. The URLs of all found names are then requested together, and the successful
 * ones are emitted as one list. The singleton holds the storage root, and each getFiles call
 * builds a new FilesRetriever, so numbering restarts at 1.
 */
package com.elranix.simplevpn.features.servers;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class FirebaseStorageUtil {
    private static final FirebaseStorageUtil ourInstance = new FirebaseStorageUtil();
    private FirebaseStorage storage;
    private StorageReference storageRef;

    public static FirebaseStorageUtil getInstance() {
        return ourInstance;
    }

    private FirebaseStorageUtil() {
        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();
    }

    public Single<List<String>> getFiles() {
        FilesRetriever filesRetriever = new FilesRetriever();
        return filesRetriever.retrieveFilesName();
    }

    /**
     * Emits the file's download URL as text, or the Task's exception when the lookup fails.
     */
    public Single<String> getFileUrl(final String name) {
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(final SingleEmitter<String> emitter) throws Exception {
                storageRef.child(name).getDownloadUrl()
                        .addOnCompleteListener(new OnCompleteListener<Uri>() {
                            @Override
                            public void onComplete(@NonNull Task<Uri> task) {
                                if (task.isSuccessful()) {
                                    emitter.onSuccess(task.getResult().toString());
                                } else {
                                    emitter.onError(task.getException());
                                }
                            }
                        });
            }
        });
    }

    public Single<List<String>> getFilesUrls() {
        return Single.create(new SingleOnSubscribe<List<String>>() {
            @SuppressLint("CheckResult")
            @Override
            public void subscribe(final SingleEmitter<List<String>> emitter) throws Exception {
                getFiles()
                        .subscribe(new Consumer<List<String>>() {
                            @Override
                            public void accept(final List<String> strings) throws Exception {
                                final List<String> urls = new ArrayList<>();

                                // An empty name list succeeds at once; otherwise no lookup would
                                // ever run and onSuccess would never be called.
                                if (strings.isEmpty()) emitter.onSuccess(urls);
                                else {
                                    // A one-element array lets the anonymous callbacks change the
                                    // count, since a captured local must be effectively final.
                                    final Integer[] counter = {0};
                                    for (String s : strings) {
                                        getFileUrl(s)
                                                .subscribe(new BiConsumer<String, Throwable>() {
                                                    @Override
                                                    public void accept(String s, Throwable throwable) throws Exception {
                                                        // Failures are counted too, so the Single finishes
                                                        // once every lookup has answered. Example: three
                                                        // names with one failed lookup end with counter 3
                                                        // and two URLs. URLs are added in completion order,
                                                        // which need not match name order.
                                                        counter[0]++;
                                                        if (throwable == null) urls.add(s);
                                                        if (counter[0] >= strings.size()) {
                                                            emitter.onSuccess(urls);
                                                        }
                                                    }
                                                });
                                    }
                                }
                            }
                        }, new Consumer<Throwable>() {
                            // A failure while listing files is printed and passed on.
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                throwable.printStackTrace();
                                // tryOnError rather than onError, so if the emitter is already
                                // disposed the error is dropped instead of going to RxJava's
                                // global error handler.
                                emitter.tryOnError(throwable);
                            }
                        });

            }
        });
    }

    /**
     * Per-listing state: the next number to probe and the names found so far.
     */
    private class FilesRetriever {
        private int curIndex = 1;
        private List<String> configsList = new ArrayList<>();

        public Single<List<String>> retrieveFilesName() {
            return Single.create(new SingleOnSubscribe<List<String>>() {
                @Override
                public void subscribe(SingleEmitter<List<String>> emitter) throws Exception {
                    getConfigs(emitter);
                }
            });
        }

        @SuppressLint("CheckResult")
        private void getConfigs(final SingleEmitter<List<String>> emitter) {
            // The index is read before the increment so the callback adds the name that was
            // actually probed.
            final int reqIndex = curIndex;
            curIndex++;

            isExists(reqIndex)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean isPresent) throws Exception {
                            // Each found file triggers the next probe, so probes run one after
                            // another. Example: with 1.ovpn and 2.ovpn present and 3.ovpn absent,
                            // three probes give [1.ovpn, 2.ovpn]. If 2.ovpn is missing, listing
                            // stops there and a 3.ovpn is never seen.
                            if (isPresent) {
                                configsList.add(reqIndex + getFileSuffix());
                                getConfigs(emitter);
                            } else emitter.onSuccess(configsList);
                        }
                    });
        }

        private Single<Boolean> isExists(final int index) {
            return Single.create(new SingleOnSubscribe<Boolean>() {
                @Override
                public void subscribe(final SingleEmitter<Boolean> emitter) throws Exception {
                    storageRef.child(index + getFileSuffix())
                            .getDownloadUrl()
                            .addOnCompleteListener(new OnCompleteListener<Uri>() {
                                @Override
                                public void onComplete(@NonNull Task<Uri> task) {
                                    // Any failed URL lookup counts as absent, not only a missing
                                    // file; the disposed check stops emitting after the subscriber
                                    // has gone.
                                    if (!emitter.isDisposed()) {
                                        Log.i("LOG", "File exists: " + index + getFileSuffix() + " = " + task.isSuccessful());
                                        emitter.onSuccess(task.isSuccessful());
                                    }
                                }
                            });

                }
            });
        }

        private String getFileSuffix() {
            return ".ovpn";
        }
    }
}

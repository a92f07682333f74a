package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for a Firebase Cloud Storage reference (see FirebaseStorage): a path in the bucket
 * folder, which is read from the system property firebase.storage.dir at each lookup.
 */
public class StorageReference {
    public static final String BUCKET_DIR_PROPERTY = "firebase.storage.dir";

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String name) {
        return new StorageReference(path.isEmpty() ? name : path + "/" + name);
    }

    /**
     * Succeeds with the file: URI of an existing object and fails for a missing one.
     */
    public Task<Uri> getDownloadUrl() {
        String bucket = System.getProperty(BUCKET_DIR_PROPERTY);
        File file = bucket == null ? null : new File(bucket, path);
        if (file == null || !file.isFile()) {
            // Fails with FileNotFoundException, unlike Firebase's StorageException.
            return Tasks.forException(new FileNotFoundException("Object does not exist: " + path));
        }
        return Tasks.forResult(Uri.fromFile(file.getAbsoluteFile()));
    }
}

package com.google.firebase.storage;

/**
 * Stand-in for Firebase Cloud Storage, which is not served here: a small working replacement
 * whose bucket is a folder on this machine, named by the system property firebase.storage.dir
 * (see StorageReference).
 */
public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}

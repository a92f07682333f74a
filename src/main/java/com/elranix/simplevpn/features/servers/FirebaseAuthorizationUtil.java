/*
 * Holds one eagerly created instance that, when the class is first loaded, signs the user into
 * Firebase anonymously if no user is signed in yet. Sign-in completes asynchronously, so
 * isUserAuthorized can still return false right after getInstance returns.
 */
package com.elranix.simplevpn.features.servers;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

class FirebaseAuthorizationUtil {
    private static final FirebaseAuthorizationUtil ourInstance = new FirebaseAuthorizationUtil();

    private FirebaseAuth mAuth;
    private static final String TAG = "Firebase auth util";

    static FirebaseAuthorizationUtil getInstance() {
        return ourInstance;
    }

    private FirebaseAuthorizationUtil() {
        mAuth = FirebaseAuth.getInstance();

        if (!isUserAuthorized()) {
            signInUserAnon();
        }
    }

    public boolean isUserAuthorized() {
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    /**
     * Callers pass their own listener to learn the outcome; each call starts a new anonymous
     * sign-in.
     */
    public void signInUserAnon(OnCompleteListener<AuthResult> listener) {
        mAuth.signInAnonymously().addOnCompleteListener(listener);
    }

    /**
     * The default listener only logs the outcome; a failure is not retried.
     */
    private void signInUserAnon() {
        signInUserAnon(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "signInAnonymously:success");
                } else {
                    Log.w(TAG, "signInAnonymously:failure", task.getException());
                }
            }
        });
    }
}

package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's user (see FirebaseAuth); each sign-in makes a new one.
 */
public class FirebaseUser {
}

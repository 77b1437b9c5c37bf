// Stand-in for com.google.firebase.auth.FirebaseAuth (sign-in service, not available here): no
// Firebase sign-in happens, so there is no current user.
package com.google.firebase.auth;

public final class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return null;
    }
}

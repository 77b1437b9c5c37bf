// Stand-in for com.google.firebase.auth.FirebaseUser (sign-in service, not available here).
package com.google.firebase.auth;

public abstract class FirebaseUser {
}

// Stand-in for Firebase App Check.
package com.google.firebase.appcheck;

import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;

public class FirebaseAppCheck {

    private static final FirebaseAppCheck instance = new FirebaseAppCheck();

    public static FirebaseAppCheck getInstance() {
        return instance;
    }

    /**
     * Does nothing, unlike Firebase, which installs the given provider factory.
     */
    public void installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory factory) {
    }
}

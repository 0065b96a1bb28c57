/*
 * First screen. It stores the API host and domain, resets dialogopen, then fetches server settings
 * with retry on. Once a settings reply parses, it opens Home if the user is logged in, otherwise
 * AuthLogin, and closes itself.
 */
package com.cyvalia.game.Activities;

import android.os.Bundle;

import com.cyvalia.game.R;

public class Splash extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        putShared("host", DOMAIN + "/api/");
        putShared("domain", DOMAIN);
        putShared("dialogopen", "false");

        Volley_Company(true, () -> {
            if (getShared("Logged").equals("true")) {
                startActivityFade(Home.class);
            } else {
                startActivityFade(AuthLogin.class);
            }
            finish();
        });
    }
}

/*
 * Lets the user pick how to recover a forgotten password. Each of the two option buttons opens its
 * recovery screen with a fade, and the back button closes this screen.
 */
package com.cyvalia.game.Activities;

import android.os.Bundle;

import com.cyvalia.game.R;

public class AuthForgotPasswordDevice extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_device);
        findViewById(R.id.fgd_sms).setOnClickListener(v -> {
            startActivityFade(AuthForgotPasswordSMS.class);
        });
        findViewById(R.id.fgd_phone).setOnClickListener(v -> {
            startActivityFade(AuthForgotPasswordFB.class);
        });
        findViewById(R.id.fgd_back).setOnClickListener(v -> {
            finish();
        });
    }
}

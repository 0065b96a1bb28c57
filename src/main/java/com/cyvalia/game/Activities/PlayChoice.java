/*
 * Lets the player choose a play mode for the current game while watching the game's play window.
 * onCreate inflates the screen into the drawer shell and plays a slide-in whose direction depends
 * on the Anim flag. It also starts a one-second loop that refreshes the balance and goes to
 * PlayGame once the countdown reports "ended". Three buttons each store a playchoice value and
 * open the matching screen.
 */
package com.cyvalia.game.Activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.core.view.GravityCompat;

import com.cyvalia.game.R;

public class PlayChoice extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // include drawer menu
        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_play_choice);
        viewStub.inflate();

        LinearLayout llStatus = findViewById(R.id.layout_status);
        if (llStatus != null) llStatus.setVisibility(View.GONE);

        findViewById(R.id.top_ic).setOnClickListener(v -> {
            dl(R.id.drawer_layout).openDrawer(GravityCompat.START);
        });

        setUserData(tv(R.id.uname), tv(R.id.unumber));
        tv(R.id.top_txt2).setText(getShared("gamename"));
        NotifyUser(R.id.bell1, R.id.bell2);
        setToolbarBalance(R.id.bal);

        // The Anim flag is consumed here. Only the first creation after onBackPressed set it
        // slides up; every other creation slides down.
        if (getShared("Anim").equals("true")) {
            putShared("Anim", "");
            Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_up);
            slideUp.setDuration(1000);
            findViewById(R.id.animateTxt).startAnimation(slideUp);
        } else {
            Animation slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_down);
            slideDown.setDuration(1000);
            findViewById(R.id.animateTxt).startAnimation(slideDown);
        }

        // Refresh balance every second and leave once the play time has ended, until the screen is
        // destroyed
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The next tick is scheduled before the work, so an exception below cannot stop
                // the loop; it stops only once the activity is destroyed.
                if (!isDestroyed()) mHandler.postDelayed(this, 1000);

                // While the window lacks focus, for example behind a dialog or another screen, the
                // tick does nothing but is still rescheduled.
                if (hasWindowFocus()) {
                    try {
                        setToolbarBalance(R.id.bal);

                        // Splits getCountdown's result on ";" and checks its third field. A result
                        // with fewer than three fields throws, the exception is swallowed, and the
                        // check runs again a second later.
                        String[] parts = getCountdown(
                                getShared("PlayStartTime"),
                                getShared("PlayEndTime")
                        ).split(";");

                        if (parts[2].contains("ended")) {
                            startActivityFade(PlayGame.class);
                        }

                    } catch (Exception mex) {
                    }
                }
            }
        }, 1);
        
        findViewById(R.id.play).setOnClickListener(view -> {
            putShared("playchoice", "Jodi");      
            startActivityFade(PlayJodi.class);
        });

        findViewById(R.id.play2).setOnClickListener(view -> {
            putShared("playchoice", "Cross");          
            startActivityFade(PlayOther.class);
        });
        findViewById(R.id.play3).setOnClickListener(view -> {
            putShared("playchoice", "NtoN");
            startActivityFade(PlayNtoN.class);
        });
    }

    @Override
    public void onBackPressed() {
        // Setting Anim before returning to PlayGame makes the next creation of this screen slide
        // up instead of down.
        putShared("Anim","true");
        startActivityFade(PlayGame.class);
    }

}

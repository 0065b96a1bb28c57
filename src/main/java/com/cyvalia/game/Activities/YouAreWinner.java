/*
 * Congratulates the player after a win, using the amount, game name and stake passed as Intent
 * extras. The invite button copies the player's referral code and opens a share message that
 * includes the code and "appUrl". A timer returns to Home after a long wait once the window has
 * focus. Any exception during setup is swallowed, which leaves the button and timer unset.
 */
package com.cyvalia.game.Activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.cyvalia.game.R;

public class YouAreWinner extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_you_are_winner);

        getWindow().setNavigationBarColor(getResources().getColor(R.color.neotoolight));

        try{
            Intent winintent = getIntent();
            // A missing "win" extra gives null, and the string join shows it as "null".
            String won = winintent.getStringExtra("win");

            tv(R.id.earned).setText("You Won - ₹"+won);

            tv(R.id.desc).setText("From the game you played on "+winintent.getStringExtra("gamename")+" with ₹"+winintent.getStringExtra("bid")+" today.");

            findViewById(R.id.invite).setOnClickListener(v->{
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", getShared("ownrefcode"));
                clipboard.setPrimaryClip(clip);
                sendToast("Referral Code Copied Successfully");
                shareText("I won ₹"+won+" from this awesome app. Install this app, Register with applying my referral code : "+getShared("ownrefcode")+" and win like me.\n\n"+ getShared("appUrl"));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            });

        Handler handler = new Handler();
        // The first check comes 500,000 ms (over eight minutes) after launch, and checks then
        // repeat every 5 seconds until the activity is destroyed.
        handler.postDelayed(new Runnable() { @Override public void run() {
            try {
                if (!isDestroyed()) handler.postDelayed(this, 5000);
                // Returns home only while this window has focus, so dialogs or other screens in
                // front stop the return.
                if (YouAreWinner.this.hasWindowFocus()) {goback();}
            }
            catch (Exception e) {log("ERROR1", e.getMessage());}
        }}, 500000);

        }catch (Exception ignore){}

        
    }

    @Override
    public void onBackPressed() {
        // Runs the default back handling before opening Home with the fade transition.
        super.onBackPressed();
        goback();
    }

    void goback(){
        startActivityFade(Home.class);
    }
}

/*
 * Shows the user's referral code, the referral percentage and referral winnings from shared
 * storage, and fetches the total referral count from the server. Copy puts the code on the
 * clipboard, and share copies it too before sending a message built from the share text, the app
 * link, the referral text and the code.
 */
package com.cyvalia.game.Activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.GravityCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.cyvalia.game.R;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ReferEarn extends MainActivity {



    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_drawer_menu);
        // Sets the navigation bar colour before the stub is inflated; the screen then follows the
        // same drawer setup as the other menu screens.
        getWindow().setNavigationBarColor(getResources().getColor(R.color.neotoolight));

        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_refer_earn);
        viewStub.inflate();

        LinearLayout topStatusLayout = findViewById(R.id.layout_status);
        if (topStatusLayout != null) topStatusLayout.setVisibility(View.GONE);

        findViewById(R.id.top_ic).setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(GravityCompat.START));
        setUserData(tv(R.id.uname), tv(R.id.unumber));
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1, R.id.bell2);

        tv(R.id.mycode).setText(getShared("ownrefcode"));
        tv(R.id.percent).setText("Get " + getShared("referral") + "% Add Money");
        tv(R.id.mywinnings).setText(getShared("stats_referral"));

        Volley_TotalReferrals();
        // Opens the referral history screen through the same fade transition used elsewhere.
        findViewById(R.id.myreferrals).setOnClickListener(v -> startActivityFade(HistoryReferral.class));
        findViewById(R.id.copy).setOnClickListener(view -> {
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Falls back to "XX" when no referral code is stored.
                ClipData clip = ClipData.newPlainText("label", getShared("ownrefcode", "XX"));
                clipboard.setPrimaryClip(clip);
                sendToast("Referral Code Copied Successfully");
            } catch (Exception ignored) {}
        });

        findViewById(R.id.share).setOnClickListener(view -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", getShared("ownrefcode", "XX"));
            clipboard.setPrimaryClip(clip);
            sendToast("Referral Code Copied Successfully");
            // The message joins sharetext, the app link, shareReferralText and the code with blank
            // lines between sections.
            shareText(getShared("sharetext") + "\n\nApp Link : " + getShared("appUrl")+"\n\n"+getShared("shareReferralText")+"\nReferral Code : "+getShared("ownrefcode"));
        });
    }

    void Volley_TotalReferrals() {
        String url = getShared("host") + "totalReferrals.php?a=" + getShared("userID");
        StringRequest mStringRequest = new StringRequest(Request.Method.GET, url, response -> {
            try {
                JSONObject obj = new JSONObject(new JSONTokener(response));
                // The total is shown only when status equals "true"; otherwise the view keeps its
                // layout text and parse errors are only logged.
                if (obj.getString("status").equals("true")) tv(R.id.totalreferrals).setText("Total Referrals : " + obj.getString("total_referrals"));
            } catch (Exception e) { log("REFERRALS", e.getMessage()); }
        }, error -> log("REFERRALS", error.toString()));
        mRequestQueue.add(mStringRequest);
    }

    @Override public void onBackPressed() { startActivityFade(Home.class); }
}

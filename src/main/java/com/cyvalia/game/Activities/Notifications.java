/*
 * Shows the notification history kept in shared preferences as a list of cards. onCreate inflates
 * the screen into the drawer shell and copies count1 into count2 and count3. Notifications_Filler
 * then parses the stored response, sorts it and inflates one card per entry, or reveals the
 * empty-state view when there are none.
 */
package com.cyvalia.game.Activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.cyvalia.game.Models.NotificationModel;
import com.cyvalia.game.R;

import java.util.ArrayList;
import java.util.List;

public class Notifications extends MainActivity {

    List<NotificationModel> Notifications = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_notifications);
        viewStub.inflate();

        LinearLayout llStatus = findViewById(R.id.layout_status);
        if (llStatus != null) llStatus.setVisibility(View.GONE);

        findViewById(R.id.top_ic).setOnClickListener(v -> {
            dl(R.id.drawer_layout).openDrawer(GravityCompat.START);
        });

        setUserData(tv(R.id.uname), tv(R.id.unumber));
        setToolbarBalance(R.id.bal);

        tv(R.id.top_txt2).setText("Notifications");

        putShared("count3", getShared("count1", "0"));
        putShared("count2", getShared("count1", "0"));

        Notifications_Filler();
    }

    void Notifications_Filler() {
        try {
            Notifications = custstrToNotiList(getShared("NotificationResponse"));

            // List.sort exists only from API 24 (N), so older devices keep the parsed order. A
            // stable sort by time and then by date lets the second comparator decide the order,
            // with ties keeping the first comparator's order.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Notifications.sort(new MainActivity.TimeSorter());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Notifications.sort(new MainActivity.DateSorter());
            }

            Typeface face = Typeface.createFromAsset(getAssets(), "font1.ttf");
            Typeface boldFace = Typeface.createFromAsset(getAssets(), "fontbold.ttf");

            LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout container = findViewById(R.id.ntcontainer);

            findViewById(R.id.loading).setVisibility(View.GONE);

            // The loading view is already hidden here, so an empty list shows only the cntent
            // view.
            if (Notifications.size() == 0) {
                findViewById(R.id.cntent).setVisibility(View.VISIBLE);
            }

            View minicard;

            for (int w = 0; w < Notifications.size(); w++) {

                // Inflated without a parent, so the card root's layout_ attributes are not applied
                // and the container gives it default parameters.
                minicard = inflater.inflate(R.layout.notifications, null);

                TextView title    = minicard.findViewById(R.id.title);
                TextView message  = minicard.findViewById(R.id.desc);
                TextView datetime = minicard.findViewById(R.id.time);

                title.setTypeface(boldFace);
                message.setTypeface(face);
                datetime.setTypeface(face);

                // An opening <b> tag bolds the title in the HTML, on top of the bold typeface.
                title.setText(Html.fromHtml("<b>" + Notifications.get(w).getTitle()));
                message.setText(Html.fromHtml(Notifications.get(w).getMessage()));
                // Date and time are formatted separately, joined as "<date> at <time>" and then
                // parsed as HTML.
                datetime.setText(Html.fromHtml(
                        formatDate(Notifications.get(w).getAdd_date()) +
                        " at " +
                        formatTime(Notifications.get(w).getAdd_time())
                ));

                container.addView(minicard);
            }

        } catch (Exception ex) {
            // Only the first stack frame and the message are logged. Cards added before the
            // failure stay, and a failure before the loading view is hidden leaves it visible.
            log("VOLLEY_ERROR", "Error :LINE " + ex.getStackTrace()[0] + " : " + ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        startActivityFade(Home.class);
    }
}

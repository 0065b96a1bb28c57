/*
 * Lets the user give the app a one to five star rating with an optional review, inside the shared
 * drawer screen. The stars are painted by setRating, which also stores the chosen value, and
 * loadRating fetches any earlier rating and review so that the form starts from them. Submitting
 * sends the rating and the trimmed review as query parameters and, on any successful response,
 * clears the review and resets to five stars.
 */
package com.cyvalia.game.Activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.GravityCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.cyvalia.game.R;

import org.json.JSONObject;

public class RateUs extends MainActivity {

    /**
     * Defaults to 5 and is the value the submit handler sends, so it must change only through
     * setRating to stay in step with the stars.
     */
    int rating = 5;
    ImageView star1, star2, star3, star4, star5;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drawer_menu);
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_rateus);
        viewStub.inflate();

        LinearLayout topStatusLayout = findViewById(R.id.layout_status);
        if (topStatusLayout != null) topStatusLayout.setVisibility(View.GONE);

        findViewById(R.id.top_ic).setOnClickListener(v -> dl(R.id.drawer_layout).openDrawer(GravityCompat.START));
        setUserData(tv(R.id.uname), tv(R.id.unumber));
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1, R.id.bell2);

        tv(R.id.top_txt2).setText("Rate Us");

        star1 = findViewById(R.id.star1);
        star2 = findViewById(R.id.star2);
        star3 = findViewById(R.id.star3);
        star4 = findViewById(R.id.star4);
        star5 = findViewById(R.id.star5);

        star1.setOnClickListener(v -> setRating(1));
        star2.setOnClickListener(v -> setRating(2));
        star3.setOnClickListener(v -> setRating(3));
        star4.setOnClickListener(v -> setRating(4));
        star5.setOnClickListener(v -> setRating(5));

        findViewById(R.id.submit).setOnClickListener(v -> {
            String review = edt(R.id.review).getText().toString().trim();
            String url = Uri.parse(getShared("host") + "submitRating.php").buildUpon()
                    .appendQueryParameter("userid", getShared("userID"))
                    .appendQueryParameter("rating", String.valueOf(rating))
                    .appendQueryParameter("review", review)
                    .build().toString();

            // Any successful response counts as accepted; its body is not inspected before the
            // form is reset.
            StringRequest req = new StringRequest(Request.Method.GET, url, response -> {
                sendToast("Thank you for rating us");
                edt(R.id.review).setText("");
                setRating(5);
            }, error -> sendToast("Something went wrong"));
            mRequestQueue.add(req);
        });

        // Five stars are shown first, and loadRating may overwrite them once the saved rating
        // arrives.
        setRating(5);
        loadRating();
    }

    /**
     * Fills every star up to r and empties the rest, so setRating(3) fills star1 to star3 and
     * empties star4 and star5.
     */
    void setRating(int r) {
        rating = r;
        star1.setImageResource(r >= 1 ? R.drawable.star : R.drawable.star_empty);
        star2.setImageResource(r >= 2 ? R.drawable.star : R.drawable.star_empty);
        star3.setImageResource(r >= 3 ? R.drawable.star : R.drawable.star_empty);
        star4.setImageResource(r >= 4 ? R.drawable.star : R.drawable.star_empty);
        star5.setImageResource(r >= 5 ? R.drawable.star : R.drawable.star_empty);
    }

    void loadRating() {
        String url = getShared("host") + "getRating.php?userid=" + getShared("userID");
        StringRequest req = new StringRequest(Request.Method.GET, url, response -> {
            try {
                JSONObject j = new JSONObject(response);
                // A response without a rating falls back to 5, matching the screen's default.
                int oldRating = j.optInt("rating", 5);
                String oldReview = j.optString("review");
                setRating(oldRating);
                edt(R.id.review).setText(oldReview);
                // A non-blank saved review means this is an edit, so the button label becomes
                // "Update Review".
                if(!oldReview.trim().isEmpty()) btn(R.id.submit).setText("Update Review");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> {});
        mRequestQueue.add(req);
    }

    @Override public void onBackPressed() { startActivityFade(Home.class); }
}

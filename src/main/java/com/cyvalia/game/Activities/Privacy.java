/*
 * Shows the privacy policy HTML stored under the shared key "Privacy Policy" in the terms layout,
 * and back simply finishes the activity.
 */
package com.cyvalia.game.Activities;

import android.os.Bundle;
import android.text.Html;

import com.cyvalia.game.R;

public class Privacy extends MainActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        tv(R.id.top_txt2).setText(Html.fromHtml("Privacy Policy"));
        tv(R.id.cntnt).setText(Html.fromHtml(getShared("Privacy Policy")));
    }

    @Override public void onBackPressed() { finish(); }
}

/*
 * Shows one image full screen, loaded from the URL passed in the "image_url" extra; the close
 * button only finishes the activity.
 */
package com.cyvalia.game.Chat.Activities;

import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cyvalia.game.Activities.MainActivity;
import com.cyvalia.game.R;

public class ImagePreviewActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        String imageUrl = getIntent().getStringExtra("image_url");
        findViewById(R.id.ip_close).setOnClickListener(v -> {
            finish();
        });
        // The placeholder is set as both the loading and the error image, so a URL that fails to
        // load leaves it showing.
        Glide.with(this).load(imageUrl).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into((ImageView) findViewById(R.id.ip_image));
    }
}

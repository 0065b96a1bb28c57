/*
 * Downloads the app's update APK and hands it to the system installer. A tap on the update button
 * deletes any earlier copy and queues a DownloadManager request for the URL stored as "appUrl". It
 * then polls the download each second to show progress. Success schedules installAPK, and failure
 * shows the button again. downloadID and installStarted are shared between the poller and
 * installAPK.
 */
package com.cyvalia.game.Activities;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import com.airbnb.lottie.LottieAnimationView;
import com.cyvalia.game.R;

import java.io.File;

public class UpdateActivity extends MainActivity {

    /**
     * Id returned by DownloadManager.enqueue; both the poller and installAPK look the download up
     * by it.
     */
    long downloadID;

    /**
     * Set on the first successful poll so the installer is scheduled only once.
     */
    private boolean installStarted = false;
    BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update);

        findViewById(R.id.update).setOnClickListener(view->{

            findViewById(R.id.update).setVisibility(View.GONE);

            LottieAnimationView anim = findViewById(R.id.anim);
            anim.setAnimation("downloading.json");
            anim.playAnimation();

            tv(R.id.title).setText("Downloading Update");
            tv(R.id.subtitle).setText("Please wait while update downloads");

            ProgressBar progressBar = findViewById(R.id.progressbar);

            tv(R.id.progresstext).setVisibility(View.VISIBLE);

            progressBar.setVisibility(View.VISIBLE);

            // Old file delete if exists
            File oldFile = new File(
                    getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    "royalgame.apk");

            // Removes a leftover file of the same name so DownloadManager writes a fresh copy at
            // that path.
            if (oldFile.exists()) {
                oldFile.delete();
            }

            // Create request
            DownloadManager.Request request =
                    new DownloadManager.Request(Uri.parse(getShared("appUrl")));

            request.setTitle("Downloading Update");
            request.setDescription("Please wait...");

            // The app-specific external Downloads folder needs no storage permission and is the
            // folder checked for the old file above.
            request.setDestinationInExternalFilesDir(
                    this,
                    Environment.DIRECTORY_DOWNLOADS,
                    "royalgame.apk"
            );

            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE);

            // Start download
            DownloadManager manager =
                    (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

            downloadID = manager.enqueue(request);

            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    DownloadManager.Query query =
                            new DownloadManager.Query();

                    query.setFilterById(downloadID);

                    android.database.Cursor cursor =
                            manager.query(query);

                    // If the query returns no row, nothing is reposted and polling stops.
                    if (cursor.moveToFirst()) {

                        int downloaded =
                                cursor.getInt(cursor.getColumnIndexOrThrow(
                                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                        int total =
                                cursor.getInt(cursor.getColumnIndexOrThrow(
                                        DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        if (total > 0) {

                            // Multiplying by a long keeps the product from overflowing; 5,000,000
                            // of 20,000,000 bytes gives 25. A total of zero or less means the size
                            // is not known yet, so progress is left as it was.
                            int progress =
                                    (int) ((downloaded * 100L) / total);

                            progressBar.setProgress(progress);

                            tv(R.id.progresstext).setText(progress + "%");

                        }

                        int status =
                                cursor.getInt(cursor.getColumnIndexOrThrow(
                                        DownloadManager.COLUMN_STATUS));

                        // Download Complete
                        if (status == DownloadManager.STATUS_SUCCESSFUL && !installStarted) {

                            installStarted = true;

                            // The install starts 1.5 seconds after success is seen.
                            new Handler().postDelayed(() -> installAPK(), 1500);

                        } else if (status == DownloadManager.STATUS_FAILED) {

                            sendToast("Download failed");

                            // Shows the button again so the user can start a new download.
                            findViewById(R.id.update).setVisibility(View.VISIBLE);

                        } else {
                            // Pending and running states fall through here and are polled again
                            // after a second.
                            handler.postDelayed(this, 1000);
                        }
                    }

                    cursor.close();
                }

            }, 1000);

        });

            // Registered when the screen is created and unregistered in onDestroy, which keeps the
            // two calls paired.
            registerReceiver(onDownloadComplete,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        }

    void installAPK() {

        DownloadManager downloadManager =
                (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        // DownloadManager returns null for a download that did not complete, which is reported as
        // a failure.
        Uri apkUri = downloadManager.getUriForDownloadedFile(downloadID);

        if (apkUri == null) {
            sendToast("Download failed");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setDataAndType(apkUri,
                "application/vnd.android.package-archive");

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the installer read the content URI that DownloadManager returned.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(intent);

        // Closes this activity and the ones below it in the task while the installer takes over.
        finishAffinity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onDownloadComplete);
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on the update screen
    }

}

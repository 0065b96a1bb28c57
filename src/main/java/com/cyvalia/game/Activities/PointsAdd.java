/*
 * Runs the add-money screen. It inflates its page into the drawer shell and picks a receiving UPI
 * ID. A text watcher keeps user_entered, credit_amt and the charge and bonus text in step with the
 * amount field. Each resume rebuilds the offline and online sections from stored settings,
 * including a deposit time window check. Offline deposits post the UTR, the credited amount and a
 * camera or gallery screenshot to offlineDeposit.php. Online deposits open a WebView page in a
 * bottom sheet that can hand UPI links to other apps and save its QR image through a JavaScript
 * bridge.
 */
package com.cyvalia.game.Activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;
import androidx.core.view.GravityCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyvalia.game.R;
import com.cyvalia.game.Utils.FileUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Builds on MainActivity and uses its helpers and its bottomSheetDialog. A UPI intent path reports
 * back through onActivityResult and credits the wallet through addPoints.php. calculateInterest
 * must run before either submit path, because both read the fields it fills.
 */
public class PointsAdd extends MainActivity
{
    /**
     * upi_ids and upi_sums are parallel lists filled from the same JSON objects, so index i of one
     * belongs to index i of the other.
     */
    List<String> upi_names=new ArrayList<>();//upi names to show on dialog
    List<String> upi_packages=new ArrayList<>();//packages to open payment app
    List<String> upi_ids=new ArrayList<>();//Actual UPI IDs
    /**
     * active_upi_ids and active_upi_sums are also parallel, with one entry per ';'-separated item
     * of the upiID setting.
     */
    List<String> active_upi_ids=new ArrayList<>();//Active UPI IDs
    List<Integer> upi_sums=new ArrayList<>();//received sum per UPI ID
    /**
     * An active ID that has no entry in upi_ids gets a sum of 0 here.
     */
    List<Integer> active_upi_sums=new ArrayList<>(); //received sum per active UPI ID
    /**
     * Receiving ID used by payusingUPI and sent as the e parameter by AddPoint; it stays null if
     * the setup in onCreate throws before it is assigned.
     */
    String Selected_UPIID;
    /**
     * Amount left after the small-deposit charge, set by calculateInterest; both submit paths send
     * this value, not user_entered.
     */
    double credit_amt;
    /**
     * Raw response extra from the UPI app, appended as query text to the addPoints.php URL without
     * any encoding.
     */
    String reference;
    /**
     * Whole rupees parsed from the amount field; calculateInterest resets it to 0 when the field
     * is empty or not an integer.
     */
    int user_entered;
    /**
     * Both request codes differ from the 0 used for the UPI chooser, so onActivityResult can tell
     * the three results apart.
     */
    private static final int PICK_IMAGE = 1001;
    private static final int CAMERA_IMAGE = 1002;
    /**
     * Screenshot for an offline deposit; savePaymentRequest refuses to submit while it is null and
     * clears it after a successful submit.
     */
    private Uri screenshotUri;
    /**
     * Set before the camera starts, because the photo is written to this URI and the result intent
     * is not read for the camera case.
     */
    private Uri cameraUri;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);
        // The page layout is inflated into the stub first, since every later findViewById for the
        // amount, pay and QR views depends on it.
        viewStub=findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_add_points);
        viewStub.inflate();
        setSelectedNav();
        LinearLayout layoutStatus = findViewById(R.id.layout_status);
        if (layoutStatus != null)
        {
            layoutStatus.setVisibility(View.GONE);
        }
        findViewById(R.id.top_ic).setOnClickListener((view)->{dl(R.id.drawer_layout).openDrawer(GravityCompat.START);});
        setUserData(tv(R.id.uname),tv(R.id.unumber));
        setToolbarBalance(R.id.bal);
        NotifyUser(R.id.bell1,R.id.bell2);
        tv(R.id.top_txt2).setText("Add Money");
        // The chooser offers two options: index 0 opens the camera and any other index opens the
        // gallery picker with PICK_IMAGE.
        findViewById(R.id.uploadScreenshot).setOnClickListener(v -> {

            String[] options = {"Camera","Gallery"};

            new androidx.appcompat.app.AlertDialog.Builder(PointsAdd.this)
                    .setTitle("Select Screenshot")
                    .setItems(options,(dialog, which) -> {

                        if(which == 0){
                            openCamera();
                        }
                        else{

                            Intent intent =
                                    new Intent(Intent.ACTION_PICK);

                            intent.setType("image/*");

                            startActivityForResult(intent,PICK_IMAGE);
                        }
                    })
                    .show();

        });
        // The UPIIDs setting is read as a JSON array of objects, each with upiid and sum fields.
        // Each ';'-separated entry of upiID is then matched against those IDs to find its sum.
        try
        {
            JsonParser parser=new JsonParser();
            JsonElement element=parser.parse(getShared("UPIIDs"));
            JsonArray array=element.getAsJsonArray();
            for(int i=0; i<array.size(); ++i)
            {
                JsonObject object=array.get(i).getAsJsonObject();
                upi_ids.add(object.get("upiid").getAsString());
                upi_sums.add(object.get("sum").getAsInt());
            }
            String[] active_upis=getShared("upiID").split(";");
            for(int i=0; i<active_upis.length; ++i)
            {
                active_upi_ids.add(active_upis[i]);
                if(upi_ids.contains(active_upis[i]))
                    active_upi_sums.add(upi_sums.get(upi_ids.indexOf(active_upis[i])));
                else
                    active_upi_sums.add(0);


            }
            // Picks the active ID with the smallest received sum, and the strict less-than keeps
            // the earlier ID on ties. For example, if upiID is "a;b", a has sum 500 and b is
            // missing from UPIIDs, then b gets 0 and is selected. split always yields at least one
            // element, so get(0) has an entry to read.
            Selected_UPIID=active_upi_ids.get(0);
            int min_amt=active_upi_sums.get(0);
            for(int i=0; i<active_upi_ids.size(); ++i)
            {
                if(active_upi_sums.get(i)<min_amt)
                {
                    min_amt=active_upi_sums.get(i);
                    Selected_UPIID=active_upi_ids.get(i);
                }
            }
        }
        catch(Exception e){}


        EditText amt=findViewById(R.id.amt);

        // Only afterTextChanged does work: it recomputes the amounts and button labels on every
        // edit.
        amt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                calculateInterest();

            }
        });

        try {
            Bundle b=getIntent().getExtras();
            if(b!=null)
            {
                // Setting a prefilled amount fires the watcher, so the labels and credit_amt are
                // computed before the user touches the field.
                amt.setText(b.getString("amt"));
            }
        }catch (Exception e ){}


        // The offline pay button recomputes first so that user_entered reflects the current text,
        // then checks the minimum before running the UTR and screenshot checks.
        findViewById(R.id.pay).setOnClickListener(v -> {
            try{
                calculateInterest();

                // The limit is compared as an int through getSharedInt, but the message shows the
                // stored string for the same key.
                if(user_entered < getSharedInt("minAddAmount")) {
                    amt.setError("Minimum Add : " + getShared("minAddAmount"));
                    amt.requestFocus();
                    return;
                }

                savePaymentRequest();

            }catch(Exception e){}
        });

        // The online path checks the same minimum plus the qrmaxadd ceiling. For example, with a
        // minimum of 100 and qrmaxadd of 5000, an entry of 6000 is stopped here.
        findViewById(R.id.payqr).setOnClickListener(v -> {

            try{

                calculateInterest();

                if(user_entered < getSharedInt("minAddAmount")) {
                    amt.setError("Minimum Deposit : " + getShared("minAddAmount"));
                    amt.requestFocus();
                    return;
                }

                if(user_entered > getSharedInt("qrmaxadd")) {
                    amt.setError("Maximum QR Pay : " + getShared("qrmaxadd"));
                    amt.requestFocus();
                    return;
                }

                payusingQR();

            }catch(Exception e){}

        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // All of the view setup below runs inside the callback given to Volley_Company, so it
        // reads the shared settings only when that callback fires.
        Volley_Company(false,()->{

            // Each setting is treated as empty when null and is then trimmed, so a blank or
            // whitespace-only value hides its view instead of showing empty text.
            String txt = getShared("addpointonline");
            if(txt == null) txt = "";
            txt = txt.trim();

            if(!txt.isEmpty()){

                tv(R.id.trouble).setText(
                        HtmlCompat.fromHtml(txt, HtmlCompat.FROM_HTML_MODE_LEGACY)
                );

                tv(R.id.trouble).setTypeface(Typeface.DEFAULT_BOLD);
                tv(R.id.trouble).setVisibility(View.VISIBLE);

            } else {

                tv(R.id.trouble).setVisibility(View.GONE);

            }

            String deposit = getShared("depositTime");
            if(deposit == null) deposit = "";
            deposit = deposit.trim();

            if(!deposit.isEmpty()){

                tv(R.id.timings).setText(
                        HtmlCompat.fromHtml(
                                "Deposit Time : <b>"+deposit+"</b>",
                                HtmlCompat.FROM_HTML_MODE_LEGACY));

                tv(R.id.timings).setVisibility(View.VISIBLE);

            } else {

                tv(R.id.timings).setVisibility(View.GONE);

            }

            String upi = getShared("upiID");
            if(upi == null) upi = "";
            upi = upi.trim();

            if(!upi.isEmpty()){

                tv(R.id.upiText).setText("UPI: " + upi);
                tv(R.id.upiText).setVisibility(View.VISIBLE);
                findViewById(R.id.copyUpi).setVisibility(View.VISIBLE);

            } else {

                tv(R.id.upiText).setVisibility(View.GONE);
                findViewById(R.id.copyUpi).setVisibility(View.GONE);

            }
            // The click listener needs an effectively final copy of upi, because upi is reassigned
            // above.
            String finalUpi=upi;
            findViewById(R.id.copyUpi).setOnClickListener(v -> {

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                ClipData clip = ClipData.newPlainText("UPI", finalUpi);

                clipboard.setPrimaryClip(clip);

                sendToast("UPI Copied");
            });

            String minAmt = getShared("minAddAmount");
            if(minAmt == null) minAmt = "";
            minAmt = minAmt.trim();

            if(!minAmt.isEmpty()){

                tv(R.id.minAmt).setText("Minimum Add Amt ₹" + minAmt);
                tv(R.id.minAmt).setVisibility(View.VISIBLE);

            } else {

                tv(R.id.minAmt).setVisibility(View.GONE);

            }

            String qr = getShared("comp_qr");
            if(qr == null) qr = "";
            qr = qr.trim();

            if(!qr.isEmpty()){

                // A QR value that does not start with "http" is treated as a file name under the
                // domain's upimages folder. For example, "qr1.png" becomes domain +
                // "/admin/upimages/qr1.png".
                if(!qr.startsWith("http")){
                    qr = getShared("domain") + "/admin/upimages/" + qr;
                }

                findViewById(R.id.qrImage).setVisibility(View.VISIBLE);

                // If loading fails, Picasso shows the ic_copy drawable in place of the QR image.
                Picasso.get()
                        .load(qr)
                        .error(R.drawable.ic_copy)
                        .into((ImageView)findViewById(R.id.qrImage));

            } else {

                findViewById(R.id.qrImage).setVisibility(View.GONE);

            }

            if(!upi.isEmpty() && !qr.isEmpty()){

                tv(R.id.ORTEXT).setVisibility(View.VISIBLE);

            }else{

                tv(R.id.ORTEXT).setVisibility(View.GONE);

            }

            // This block hides or shows the offline views by data availability alone. The offline
            // switch below sets five of these views again, and the OR section resets dividerOR, so
            // those later settings win.
            if(upi.isEmpty() && qr.isEmpty()){

                findViewById(R.id.pay).setVisibility(View.GONE);
                findViewById(R.id.utr).setVisibility(View.GONE);
                findViewById(R.id.uploadScreenshot).setVisibility(View.GONE);
                findViewById(R.id.paymentScreenshot).setVisibility(View.GONE);
                findViewById(R.id.paymentborder).setVisibility(View.GONE);
                findViewById(R.id.dividerOR).setVisibility(View.GONE);

            }else{

                findViewById(R.id.pay).setVisibility(View.VISIBLE);
                findViewById(R.id.utr).setVisibility(View.VISIBLE);
                findViewById(R.id.uploadScreenshot).setVisibility(View.VISIBLE);
                findViewById(R.id.paymentScreenshot).setVisibility(View.VISIBLE);
                findViewById(R.id.paymentborder).setVisibility(View.VISIBLE);
                findViewById(R.id.dividerOR).setVisibility(View.VISIBLE);

            }


            // Only the exact string "Y" turns a payment mode on; null, "y" or any other value
            // leaves it off.
            boolean enableOnline =
                    "Y".equals(getShared("enable_online_payment"));

            boolean enableOffline =
                    "Y".equals(getShared("enable_offline_payment"));


            /* ===============================
               ONLINE PAYMENT SWITCH
            =============================== */

            if(enableOnline){

                // The online switch controls only the payqr button.
                findViewById(R.id.payqr).setVisibility(View.VISIBLE);

            }else{

                findViewById(R.id.payqr).setVisibility(View.GONE);

            }


            /* ===============================
               OFFLINE PAYMENT SWITCH
               (controls pay button & upload)
            =============================== */

            if(enableOffline){

                /* Offline data availability check */

                if(upi.isEmpty() && qr.isEmpty()){

                    // When offline is enabled, the offline views still depend on a UPI ID or QR
                    // being present; when it is disabled they are hidden regardless.
                    findViewById(R.id.pay).setVisibility(View.GONE);
                    findViewById(R.id.utr).setVisibility(View.GONE);
                    findViewById(R.id.uploadScreenshot).setVisibility(View.GONE);
                    findViewById(R.id.paymentScreenshot).setVisibility(View.GONE);
                    findViewById(R.id.paymentborder).setVisibility(View.GONE);

                }else{

                    findViewById(R.id.pay).setVisibility(View.VISIBLE);
                    findViewById(R.id.utr).setVisibility(View.VISIBLE);
                    findViewById(R.id.uploadScreenshot).setVisibility(View.VISIBLE);
                    findViewById(R.id.paymentScreenshot).setVisibility(View.VISIBLE);
                    findViewById(R.id.paymentborder).setVisibility(View.VISIBLE);

                }

            }else{

                findViewById(R.id.pay).setVisibility(View.GONE);
                findViewById(R.id.utr).setVisibility(View.GONE);
                findViewById(R.id.uploadScreenshot).setVisibility(View.GONE);
                findViewById(R.id.paymentScreenshot).setVisibility(View.GONE);
                findViewById(R.id.paymentborder).setVisibility(View.GONE);

            }


            /* ===============================
               OR DIVIDER
            =============================== */

            if(enableOffline && enableOnline){

                // The divider is shown only when both modes are on, which replaces whatever the
                // data check above set.
                findViewById(R.id.dividerOR).setVisibility(View.VISIBLE);

            }else{

                findViewById(R.id.dividerOR).setVisibility(View.GONE);

            }

            // The deposit window is checked last, so its changes override the visibility set
            // above.
            String depositTime = getShared("depositTime");
            if(depositTime == null) depositTime = "";
            depositTime = depositTime.trim();

            if(!depositTime.isEmpty()){

                try{

                    // The window must be written as two times joined by a hyphen with whitespace
                    // on both sides, such as "9:00 AM - 5 PM". Text without that spacing yields
                    // one part, and then no check is made.
                    String[] timeParts = depositTime.split("\\s+-\\s+");

                    if(timeParts.length == 2){

                        SimpleDateFormat inputFormat =
                                new SimpleDateFormat("h:mm a", Locale.ENGLISH);

                        SimpleDateFormat inputFormatNoMinutes =
                                new SimpleDateFormat("h a", Locale.ENGLISH);

                        SimpleDateFormat currentFormat =
                                new SimpleDateFormat("HH:mm", Locale.ENGLISH);

                        Date startTime;
                        Date endTime;

                        // Each end is tried as "h:mm a" first and falls back to "h a", so both
                        // "9:30 PM" and "9 PM" parse; if both attempts fail, the outer catch skips
                        // the check.
                        try{
                            startTime = inputFormat.parse(timeParts[0].trim());
                        }catch(Exception e){
                            startTime = inputFormatNoMinutes.parse(timeParts[0].trim());
                        }

                        try{
                            endTime = inputFormat.parse(timeParts[1].trim());
                        }catch(Exception e){
                            endTime = inputFormatNoMinutes.parse(timeParts[1].trim());
                        }

                        // The current time and both window ends are round-tripped through "HH:mm",
                        // which puts all three on the same reference day so that only hours and
                        // minutes are compared.
                        String currentTimeStr = currentFormat.format(new Date());

                        Date currentTime =
                                currentFormat.parse(currentTimeStr);

                        Date start =
                                currentFormat.parse(
                                        currentFormat.format(startTime));

                        Date end =
                                currentFormat.parse(
                                        currentFormat.format(endTime));

                        boolean allowed;

                        // A window whose start is not after its end is inclusive at both ends.
                        // Otherwise it wraps past midnight. For example, with "10 PM - 2 AM",
                        // 23:00 is not before 22:00 and is allowed, while 12:00 is before 22:00
                        // and after 02:00 and is blocked.
                        if(start.before(end) || start.equals(end)){

                            allowed = !currentTime.before(start) &&
                                    !currentTime.after(end);

                        }else{

                            // window spans midnight
                            allowed = !(currentTime.before(start) &&
                                    currentTime.after(end));

                        }

                        // Outside the window the pay button is greyed, the UTR and screenshot
                        // views are hidden, and its click listener is replaced by one that only
                        // shows the allowed hours.
                        if(!allowed){

                            findViewById(R.id.pay)
                                    .setBackgroundTintList(
                                            ColorStateList.valueOf(
                                                    getResources().getColor(R.color.Gray)));

                            findViewById(R.id.utr).setVisibility(View.GONE);
                            findViewById(R.id.uploadScreenshot).setVisibility(View.GONE);
                            findViewById(R.id.paymentScreenshot).setVisibility(View.GONE);
                            findViewById(R.id.paymentborder).setVisibility(View.GONE);

                            String finalDepositTime = depositTime;
                            findViewById(R.id.pay).setOnClickListener(v -> {

                                sendToast("Deposit Time : " + finalDepositTime);

                            });

                        }

                    }

                }catch(Exception e){}

            }

            // The contact link opens ChatActivity with conversation_id 0 and the stored user ID
            // and device_uuid.
            tv(R.id.send).setText(
                    HtmlCompat.fromHtml(
                            "Any Issues? <font color='#ff1100'><b>Contact us</b></font>",
                            HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
            );

            tv(R.id.send).setVisibility(View.VISIBLE);

            findViewById(R.id.send).setOnClickListener(v -> {

                Intent intent =
                        new Intent(PointsAdd.this,
                                com.cyvalia.game.Chat.Activities.ChatActivity.class);

                intent.putExtra("conversation_id",0);

                intent.putExtra("user_id",
                        getShared("userID"));

                intent.putExtra("device_uuid",
                        getShared("device_uuid"));

                startActivity(intent);

            });

        });

    }
    void payusingUPI(int index)
    {
        try
        {
            Uri uri=Uri.parse("upi://pay").buildUpon()
                    .appendQueryParameter("pa", Selected_UPIID)
                    .appendQueryParameter("pn", getResources().getString(R.string.app_name))
                    .appendQueryParameter("tn", getShared("Username"))
                    .appendQueryParameter("am", edt(R.id.amt).getText().toString())
                    .appendQueryParameter("mc", "5045")
                    .appendQueryParameter("tr", genDate("yyyyMMdd_hhmmss"))
                    .appendQueryParameter("cu", "INR")
                    .build();
            Intent upiPayIntent = new Intent(Intent.ACTION_VIEW, uri);
            // When a preferred package is known, it is remembered under upiapp for AddPoint and
            // forced onto the intent.
            if (upi_packages.size()>0)
            {
                putShared("upiapp",upi_packages.get(0));
                upiPayIntent.setPackage(upi_packages.get(0));
            }
            Intent chooser = Intent.createChooser(upiPayIntent, "pay with");
            // resolveActivity returns null when no installed app can handle the intent, and in
            // that case a toast is shown instead of starting the chooser.
            if (null != chooser.resolveActivity(getPackageManager()))
            {
                startActivityForResult(chooser, 0);
            } else
            {
                sendToast("Open App Failed");
            }
        }
        catch (Exception t)
        {
            sendToast(t.getMessage());
        }
    }

    /**
     * Parses the amount and derives credit_amt and the button and note texts from it. For example,
     * 500 with deposit_service at 2 gives 500 − 10 = 490.0.
     */
    void calculateInterest(){

        try{

            user_entered =
                    Integer.parseInt(edt(R.id.amt).getText().toString());

            double charge = 0;
            String chargeLabel=   "% Service Charge)";
            // A charge applies only below 1000. From 1000 upward the charge stays 0 and credit_amt
            // equals the entered amount.
            if(user_entered < 1000){
                chargeLabel = "% Charge for <1000)";
                charge = getSharedDouble("deposit_service");
            }


            credit_amt = user_entered - (user_entered * charge / 100);

            tv(R.id.pay)
                    .setText(Html.fromHtml(
                            "Pay (OFFLINE) ₹"+ user_entered));

            tv(R.id.payqr)
                    .setText(Html.fromHtml("Scan & Pay (ONLINE) ₹"+ user_entered));

            // The offline bonus is only shown. It is never added to credit_amt, so neither submit
            // path sends it. For example, 500 at 5% shows "Offline Bonus ₹25 (5%)".
            double bonus = (user_entered * getSharedDouble("offline_bonus")) / 100;

            StringBuilder msg = new StringBuilder();

            // The charge line and the bonus line are each added only when positive. The note view
            // is hidden when both are zero.
            if(charge > 0){
                msg.append("You will add ₹")
                        .append(credit_amt)
                        .append(" (")
                        .append(charge)
                        .append(chargeLabel)
                        .append(")");
            }

            if(bonus > 0){

                if(msg.length() > 0) msg.append("\n");

                // "%.0f" rounds the bonus to whole rupees for display, and the percent shown is
                // the raw stored string.
                msg.append("Offline Bonus ₹")
                        .append(
                                String.format("%.0f", bonus)
                        )
                        .append(" (")
                        .append(getShared("offline_bonus"))
                        .append("%)");

            }

            if(msg.length() > 0){

                tv(R.id.cutoff).setVisibility(View.VISIBLE);
                tv(R.id.cutoff).setText(msg.toString());

            }else{

                tv(R.id.cutoff).setVisibility(View.GONE);

            }

        }catch(Exception e){

            // A non-integer or empty amount, including one too large for an int, resets both
            // amounts to 0 and restores the plain button labels.
            user_entered = 0;
            credit_amt = 0;
            tv(R.id.pay).setText("Pay");
            tv(R.id.payqr).setText("Scan & Pay");
            tv(R.id.cutoff).setText("");
            tv(R.id.cutoff).setVisibility(View.GONE);

        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Gallery result: the picked content URI becomes the screenshot and is previewed right
        // away.
        if (requestCode == PICK_IMAGE
                && resultCode == RESULT_OK
                && data != null) {

            screenshotUri = data.getData();

            ((ImageView)findViewById(R.id.paymentScreenshot)).setImageURI(screenshotUri);
            return;

        }
        // Camera result: the intent is not read here, because the photo was written to cameraUri.
        if (requestCode == CAMERA_IMAGE && resultCode == RESULT_OK) {
            screenshotUri = cameraUri;
            ((ImageView)findViewById(R.id.paymentScreenshot)).setImageURI(screenshotUri);
            return;
        }

        // Request code 0 is the UPI chooser started by payusingUPI.
        if (requestCode == 0)
        {
            if (resultCode == RESULT_OK)
            {
                try
                {
                    reference = data.getStringExtra("response");
                    // The response text is appended to a dummy addPoints.php URL and lowercased
                    // only so that the status query parameter can be read regardless of case. For
                    // example, "Status=SUCCESS&txnRef=X" yields "success". The reference field
                    // itself keeps its original case.
                    String url = (getShared("host") + "addPoints.php?a=1&" + reference).toLowerCase();
                    Uri uri =Uri.parse(url);
                    String status =uri.getQueryParameter("status");
                    // A response without a status parameter, or a null data intent, throws here
                    // and ends in the "Declined By Application" toast.
                    if(status.equalsIgnoreCase("SUCCESS"))
                    {
                        sendToast("Transaction Successfull, Updating Your Balance...");
                        // The thread only builds the request and enqueues it on OkHttp, and the
                        // network call runs on OkHttp's own thread.
                        Thread t=new Thread(new AddPoint());
                        t.start();
                    }
                    else

                    {
                        sendToast("Transaction Failed On Callback, Contact Admin if amount debited");
                    }
                }
                catch (Exception e)
                {
                    log(e.getMessage());
                    sendToast("Transaction Declined By Application");
                }
            }
            else if (resultCode == RESULT_CANCELED)
            {
                sendToast("Payment Terminated");
            }
        }
    }
    /**
     * Credits the wallet after a successful UPI intent payment by calling addPoints.php, then
     * updates the stored balance and opens the passbook on success.
     */
    public class AddPoint implements Runnable
    {
        @Override
        public void run()
        {
            OkHttpClient client = new OkHttpClient();

            // The query sends user ID (a), UPI app package (b), credited amount (c), phone number
            // (d) and receiving UPI ID (e), followed by the raw UPI response text.
            String url = getShared("host") + "addPoints.php?a=" + getShared("userID") + "&b=" + getShared("upiapp") + "&c=" + credit_amt + "&d=" + getShared("Number")+ "&e=" + Selected_UPIID + "&" + reference;

            Request request = new Request.Builder().url(url).build();

            // OkHttp calls back off the main thread, so all view and navigation work is posted
            // with runOnUiThread.
            client.newCall(request).enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    Log.e("ERROR", e.getMessage());
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    if (response.isSuccessful())
                    {
                        // The body is read here, on the network thread, because reading it on the
                        // UI thread would block it.
                        String resString = response.body().string();
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    JSONObject jsonObject = new JSONObject(new JSONTokener(resString));
                                    // status is compared through toString, so both a JSON boolean
                                    // true and the string "true" count as success.
                                    if (jsonObject.get("status").toString().equals("true"))
                                    {
                                        Notify("Recharge done Successfully",credit_amt+" Money added successfully to your wallet.");
                                        putShared("success_head","Recharge Success !");
                                        putShared("success_subhead","You have successfully made a payment");
                                        // The returned balance is saved before the passbook screen
                                        // opens, so the next screen can read the new value.
                                        putShared("Balance",jsonObject.get("balance").toString());
                                        startActivityFade(HistoryPassbook.class);
                                    }
                                    else{sendToast(jsonObject.get("status").toString()); }
                                }
                                catch (Exception e)
                                {
                                    Log.e("ERROR",e.getMessage());
                                }
                            }
                        });
                    }
                    else response.close();
                }
            });
        }
    }
    public void payusingQR(){
        // Reuses the inherited bottom sheet: sets a transparent window background, fills the sheet
        // with the QR layout, expands it and then configures the WebView inside it.
        bottomSheetDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        bottomSheetDialog.setContentView(R.layout.dialog_qrcode);
        bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetDialog.show();
        WebView qrpage=bottomSheetDialog.findViewById(R.id.qrpage);

        qrpage.setBackgroundColor(Color.TRANSPARENT);
        WebSettings qrSettings = qrpage.getSettings();
        // Set preferences
        qrSettings.setJavaScriptEnabled(true);
        qrSettings.setDatabaseEnabled(true);
        qrSettings.setDomStorageEnabled(true);
        qrSettings.setSupportMultipleWindows(false);
        qrSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        qrSettings.setAllowFileAccess(true);
        qrSettings.setAllowContentAccess(true);
        String databasePath = getApplicationContext().getDir("database", MODE_PRIVATE).getPath();
        qrSettings.setDatabasePath(databasePath);
        // The bridge name "AndroidApp" must match the name the injected script calls in
        // DownloadQR.
        qrpage.addJavascriptInterface(new WebAppInterface(this), "AndroidApp");

        qrpage.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // Every quota request is answered with a fixed 5 MiB (5 × 1024 × 1024 = 5,242,880
                // bytes), whatever size the page asked for.
                long newQuota = 5 * 1024 * 1024;
                quotaUpdater.updateQuota(newQuota);
            }
        });


        // Set the WebView's client
        qrpage.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Payment-app schemes cannot load in a WebView, so they are handed to the system
                // as VIEW intents. Returning true stops the WebView from trying to load them.
                if(url.startsWith("upi://") || url.startsWith("tez://") || url.startsWith("phonepe://") || url.startsWith("paytmmp://") || url.startsWith("gpay://")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        sendToast("UPI App not installed");
                    }
                    return true;
                }
                // Navigating to addPoints.php ends the online flow: the sheet closes and the app
                // goes to Splash.
                if(url.contains("addPoints.php")){
                    bottomSheetDialog.dismiss();
                    startActivityFade(Splash.class);

                    return true;
                }
                return false;
            }
            @Override
            public void onPageFinished(WebView view, String url) {

                // Defines window.DownloadQR in the page. It copies the canvas under #qrcode onto a
                // new canvas with a 10px white border, so a 200×200 code becomes 220×220. It then
                // passes the PNG data URL to saveQR through the bridge.
                String js =
                        "(function(){" +

                                "window.DownloadQR = function(){" +

                                "  var qrCanvas = document.querySelector('#qrcode canvas');" +

                                "  if(!qrCanvas){ alert('QR not generated yet'); return; }" +

                                "  var padding=10;" +

                                " var out=document.createElement('canvas');" +

                                "  var ctx=out.getContext('2d');" +

                                "  out.width=qrCanvas.width+padding*2;" +
                                " out.height=qrCanvas.height+padding*2;" +

                                "  ctx.fillStyle='#ffffff';" +
                                " ctx.fillRect(0,0,out.width,out.height);" +

                                "  ctx.drawImage(qrCanvas,padding,padding);" +

                                "  var dataUrl=out.toDataURL('image/png');" +

                                "  if(window.AndroidApp){" +
                                " AndroidApp.saveQR(dataUrl);" +
                                " }" +

                                "};" +

                                "})();";

                view.evaluateJavascript(js,null);

                // The same addPoints.php check runs after each page load, which also covers loads
                // that do not go through shouldOverrideUrlLoading, such as the first loadUrl.
                if(url.contains("addPoints.php")){

                    bottomSheetDialog.dismiss();

                    startActivityFade(Splash.class);

                }

            }
        });
        // The QR page gets phone number (d), username (b) and the entered amount (c) as query
        // parameters.
        qrpage.loadUrl(getShared("qrpage")+"?d="+getShared("Number")+"&b="+getShared("Username")+"&c="+user_entered);
        tv(bottomSheetDialog.findViewById(R.id.cntnt)).setText(Html.fromHtml(getShared("qrhelptext")));
    }
    public class WebAppInterface {

        Context mContext;

        WebAppInterface(Context c){
            mContext = c;
        }

        @JavascriptInterface
        public void saveQR(String dataUrl){

            OutputStream fos = null;

            try{

                byte[] fileData =
                        Base64.decode(
                                dataUrl.substring(dataUrl.indexOf(",")+1),
                                Base64.DEFAULT);

                String fileName =
                        "payment-qr_"+System.currentTimeMillis()+".png";

                // From Android Q onward the file is added through MediaStore Downloads, and older
                // versions write straight to the public Downloads directory.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){

                    ContentValues values = new ContentValues();

                    values.put(MediaStore.Downloads.DISPLAY_NAME,fileName);
                    values.put(MediaStore.Downloads.MIME_TYPE,"image/png");
                    values.put(MediaStore.Downloads.RELATIVE_PATH,
                            Environment.DIRECTORY_DOWNLOADS);

                    Uri uri =
                            getContentResolver().insert(
                                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                    values);

                    // The output stream comes from the content resolver for the row inserted
                    // above.
                    fos = getContentResolver().openOutputStream(uri);

                }else{

                    File dir =
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DOWNLOADS);

                    // The Downloads directory is created first if it is missing, since
                    // FileOutputStream cannot create parent directories.
                    if(!dir.exists()) dir.mkdirs();

                    File file = new File(dir,fileName);

                    fos = new FileOutputStream(file);

                    // The scan broadcast makes the new file visible to gallery and file apps on
                    // the older path.
                    sendBroadcast(
                            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.fromFile(file)));

                }

                fos.write(fileData);
                fos.flush();
                fos.close();

                // Bridge calls arrive on a WebView background thread, so the toast is posted to
                // the UI thread.
                runOnUiThread(() ->
                        sendToast("QR Code Downloads mai save ho gaya"));

            }catch(Exception e){

                // On failure the stream is closed if it was opened, and a close error is ignored
                // so that the failure toast still shows.
                try{ if(fos != null) fos.close(); }catch(IOException ignored){}

                runOnUiThread(() ->
                        sendToast("QR Save Failed"));

            }

        }

    }

    /**
     * Asks for camera permission first and returns; onRequestPermissionsResult calls this method
     * again once the permission is granted.
     */
    void openCamera(){

        if(checkSelfPermission(android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED){

            requestPermissions(
                    new String[]{android.Manifest.permission.CAMERA},
                    5001);

            return;
        }
        try
        {

            // The photo goes in the app's own external files directory, with the current
            // millisecond time in its name.
            File file = new File(
                    getExternalFilesDir(null),
                    "payment_"+System.currentTimeMillis()+".jpg"
            );

            // The content URI comes from a FileProvider, and the authority must match one declared
            // as package name + ".provider".
            cameraUri =
                    FileProvider.getUriForFile(
                            this,
                            getPackageName()+".provider",
                            file
                    );

            Intent intent =new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,cameraUri);
            startActivityForResult(intent,CAMERA_IMAGE);
        }
        catch(Exception e){

            sendToast(e.getMessage());

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){

        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        // 5001 is the code passed to requestPermissions in openCamera; results for other codes are
        // ignored here.
        if(requestCode==5001){

            if(grantResults.length>0 &&
                    grantResults[0]==PackageManager.PERMISSION_GRANTED){

                openCamera();

            }else{

                sendToast("Camera Permission Denied");

            }

        }

    }
    /**
     * Validates the UTR, requires a screenshot, then posts a multipart offline deposit request.
     * For example, "512345678901" passes in a year ending in 5: it is 12 digits, its day field is
     * 123 and its first digit is 5.
     */
    void savePaymentRequest()
    {
        try
        {
            String utr = edt(R.id.utr).getText().toString().trim();

            // The UTR must be at least 12 characters and all digits; both failures show the same
            // error.
            if(utr.length() < 12)
            {
                edt(R.id.utr).setError("Enter Valid UTR");
                edt(R.id.utr).requestFocus();
                return;
            }

            if(!utr.matches("\\d+"))
            {
                edt(R.id.utr).setError("Enter Valid UTR");
                edt(R.id.utr).requestFocus();
                return;
            }

            // Digits 2 to 4 form a three-digit number. It is accepted in 1–366 or 400–999, which
            // leaves only 0 and 367–399 rejected.
            int julianDay = Integer.parseInt(utr.substring(1,4));

            if((julianDay < 1 || julianDay > 366) && (julianDay < 400 || julianDay > 999)){
                edt(R.id.utr).setError("Invalid UTR");
                edt(R.id.utr).requestFocus();
                return;
            }

            // The first digit must equal the last digit of the current calendar year.
            int yearDigit = Integer.parseInt(utr.substring(0,1));
            int currentYearDigit = (java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) % 10);

            if(yearDigit != currentYearDigit)
            {
                edt(R.id.utr).setError("Invalid UTR");
                edt(R.id.utr).requestFocus();
                return;
            }

            if(screenshotUri == null){

                sendToast("Upload Screenshot");
                return;

            }
            // The content or file URI is turned into a file path by FileUtils.getPath, and that
            // path is used as the upload source.
            File file = new File(FileUtils.getPath(this, screenshotUri));

            RequestBody requestFile =
                    RequestBody.create(file,
                            MediaType.parse("image/*"));
            // The form sends credit_amt, which is the amount after any charge, along with user ID,
            // phone number, UTR and the screenshot file.
            MultipartBody requestBody =
                    new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)

                            .addFormDataPart("userid",
                                    getShared("userID"))

                            .addFormDataPart("amount",
                                    String.valueOf(credit_amt))

                            .addFormDataPart("number",
                                    getShared("Number"))

                            .addFormDataPart("utr",
                                    utr)

                            .addFormDataPart("screenshot",
                                    file.getName(),
                                    requestFile)

                            .build();
            Request request =
                    new Request.Builder()

                            .url(getShared("host")+"offlineDeposit.php")

                            .post(requestBody)

                            .build();
            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(new Callback(){

                @Override
                public void onFailure(Call call, IOException e){
                    runOnUiThread(() -> sendToast("Server Error"));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException{

                    // The body is read on the network thread, and parsing and view updates happen
                    // on the UI thread.
                    String res = response.body().string();

                    runOnUiThread(() -> {

                        try{

                            JSONObject obj =
                                    new JSONObject(res);

                            if(obj.getString("status")
                                    .equalsIgnoreCase("true")){

                                sendToast("Payment Request Submitted");

                                // Clearing the amount fires the watcher, whose parse fails and
                                // resets the labels and amounts to their blank state.
                                edt(R.id.amt).setText("");
                                edt(R.id.utr).setText("");

                                screenshotUri = null;

                                ((ImageView)findViewById(R.id.paymentScreenshot))
                                        .setImageResource(R.drawable.ic_launcher);

                            }else{

                                // On a non-true status the server's message is shown, or "Failed"
                                // when the response has none.
                                sendToast(obj.optString("message","Failed"));

                            }

                        }catch(Exception e){
                            sendToast(e.getMessage());
                        }
                    });

                }

            });

        }
        catch(Exception e)
        {
            sendToast(e.getMessage());
        }
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    @Override
    public void onBackPressed(){
        // Back goes to Home through startActivityFade; super.onBackPressed is not called, so the
        // default back action is not run.
        startActivityFade(Home.class);
    }

}

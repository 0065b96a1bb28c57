/*
 * End-to-end tests of the sign-in flows, each driven through the real screens. They cover login
 * with a wrong and a right password, registration with an invalid, a taken and a new number,
 * password recovery by SMS code and by phone verification, changing the number after an SMS code,
 * and the messages shown when the server cannot be reached. Every test uses its own phone numbers,
 * so users added to the shared backend do not collide. SMS arrival is simulated by broadcasting
 * the retriever intent, and phone-verification codes are read from the log.
 */
package com.cyvalia.game;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyvalia.game.Activities.AuthForgotPasswordFB;
import com.cyvalia.game.Activities.AuthForgotPasswordSMS;
import com.cyvalia.game.Activities.AuthLogin;
import com.cyvalia.game.Activities.AuthRegistration;
import com.cyvalia.game.Activities.AuthVerifyPhoneSMS;
import com.cyvalia.game.Activities.Home;
import com.cyvalia.game.Activities.Splash;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The sign-in jobs through the real screens against the backend stand-in; numbers start with 731. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    @Test
    public void loginStoresSessionAndHomeShowsBalanceResultAndGames() throws Exception {
        Backend backend = AppHost.backend();
        String userid = backend.addUser("Auth Login", "7310000001", "pass11");
        // Requests a deposit through the backend's HTTP endpoint, which approveDeposit then
        // approves, so the balance Home shows is 500.
        try (InputStream in = new URL("http://127.0.0.1:18080/api/addPointsM.php?a=" + userid + "&b=Paytm&c=500&d=7310000001").openStream()) {
            // Reading the whole body ensures the request has completed before the deposit is
            // approved.
            in.readAllBytes();
        }
        backend.approveDeposit(userid);
        // Declares the result "47", which Home later shows as the last result under the game name
        // MORNING GOLD.
        backend.declareResult("4", "47");

        Activity login = start();
        assertTrue(login instanceof AuthLogin);
        text(login, R.id.col1).setText("7310000001");
        text(login, R.id.col2).setText("wrong");
        login.findViewById(R.id.login).performClick();
        // A failed login is reported as text on the login button itself, and no session is stored.
        AppHost.waitUntil(() -> text(login, R.id.login).getText().toString().equals("Invalid Number or Password"));
        assertEquals("", AppHost.prefs().getString("Logged", ""));

        text(login, R.id.col2).setText("pass11");
        login.findViewById(R.id.login).performClick();
        // A correct login stores the session and goes through Splash on to Home.
        Activity splash = AppHost.follow(login);
        assertTrue(splash instanceof Splash);
        assertEquals(userid, AppHost.prefs().getString("userID", ""));
        assertEquals("true", AppHost.prefs().getString("Logged", ""));
        Activity home = AppHost.follow(splash);
        assertTrue(home instanceof Home);

        // The balance reaches prefs only after Home's request returns; the extra second of looper
        // time lets delayed view updates run before the views are read.
        AppHost.waitUntil(() -> AppHost.prefs().getString("Balance", "").equals("500"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("₹500", text(home, R.id.bal).getText().toString());
        assertEquals("MORNING GOLD", text(home, R.id.lrname).getText().toString());
        assertEquals("47", text(home, R.id.lrscore).getText().toString());
        // Games are split into a prime list and a normal list, and a normal card also shows the
        // declared result 47.
        List<String> prime = AppHost.visibleTexts(home.findViewById(R.id.prime_recycler));
        List<String> normal = AppHost.visibleTexts(home.findViewById(R.id.recycler));
        assertTrue(prime.toString(), prime.contains("PRIME KING"));
        assertTrue(normal.toString(), normal.contains("DAY STAR") && normal.contains("MORNING GOLD") && normal.contains("47"));
    }

    @Test
    public void registrationChecksNumberAndLandsOnHome() {
        AppHost.backend().addUser("Auth Taken", "7310000003", "pw3");
        Activity registration = open(start(), R.id.register);
        assertTrue(registration instanceof AuthRegistration);
        text(registration, R.id.reg_name).setText("Auth Newcomer");
        // An 8-digit number is rejected at once with an error on the number field, so no wait is
        // needed before the check.
        text(registration, R.id.reg_number).setText("73100002");
        text(registration, R.id.reg_password).setText("pw2");
        registration.findViewById(R.id.reg_submit).performClick();
        assertEquals("Please Enter Valid Number", String.valueOf(text(registration, R.id.reg_number).getError()));

        text(registration, R.id.reg_number).setText("7310000003");
        registration.findViewById(R.id.reg_submit).performClick();
        // A taken number is reported on the submit button after the server replies.
        AppHost.waitUntil(() -> text(registration, R.id.reg_submit).getText().toString().equals("Number already registered, Please login"));

        text(registration, R.id.reg_number).setText("7310000002");
        registration.findViewById(R.id.reg_submit).performClick();
        // Two screen starts lead from registration to Home, which shows the new name and number.
        Activity home = AppHost.follow(AppHost.follow(registration));
        assertTrue(home instanceof Home);
        assertEquals("Auth Newcomer", text(home, R.id.uname).getText().toString());
        assertEquals("7310000002", text(home, R.id.unumber).getText().toString());
        // addUser refusing the number proves the server stored the new account.
        assertThrows(IllegalArgumentException.class, () -> AppHost.backend().addUser("Again", "7310000002", "x"));
    }

    @Test
    public void forgotBySmsCodeShowsPassword() {
        AppHost.backend().addUser("Auth Forgot", "7310000004", "pw4");
        // Forgot opens a screen that offers recovery by SMS or by phone verification.
        Activity device = open(start(), R.id.forgot);
        Activity sms = open(device, R.id.fgd_sms);
        assertTrue(sms instanceof AuthForgotPasswordSMS);
        text(sms, R.id.number).setText("7310000004");
        sms.findViewById(R.id.sendotp).performClick();
        // Sending asks for confirmation in a dialog, and its positive button starts the request.
        confirmDialog();
        AppHost.waitUntil(() -> sms.findViewById(R.id.verifypart).getVisibility() == View.VISIBLE);

        text(sms, R.id.otp).setText("000000");
        sms.findViewById(R.id.verify).performClick();
        ShadowLooper.idleMainLooper();
        // The code is checked against the one stored in prefs, so a wrong code fails after one
        // looper idle, with no network wait.
        assertEquals("Incorrect OTP", text(sms, R.id.verify).getText().toString());

        // The screen keeps the expected code in prefs under OTP, which lets the test build a
        // matching SMS.
        String otp = AppHost.prefs().getString("OTP", "");
        receiveSms(sms, "<#> Your code is " + otp + " hash");
        // The broadcast fills the code field through SMS_Detector's digit match.
        assertEquals(otp, text(sms, R.id.otp).getText().toString());
        sms.findViewById(R.id.verify).performClick();
        // After a right code, the account's password is fetched and shown.
        AppHost.waitUntil(() -> sms.findViewById(R.id.passwordpart).getVisibility() == View.VISIBLE);
        assertEquals("pw4", text(sms, R.id.password).getText().toString());
    }

    @Test
    public void forgotByPhoneVerificationRecoversPassword() {
        AppHost.backend().addUser("Auth Phone", "7310000005", "pw5");
        Activity fb = open(open(start(), R.id.forgot), R.id.fgd_phone);
        assertTrue(fb instanceof AuthForgotPasswordFB);
        text(fb, R.id.number).setText("7310000005");
        fb.findViewById(R.id.sendotp).performClick();
        AppHost.waitUntil(() -> fb.findViewById(R.id.verifypart).getVisibility() == View.VISIBLE);
        String code = null;
        // The code comes from the last PhoneAuth log line for this number, whose final six
        // characters are the code.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneAuth")) {
            if (item.msg.startsWith("Code for +917310000005: ")) code = item.msg.substring(item.msg.length() - 6);
        }
        assertNotNull(code);

        // Only the first digit changes, so the wrong code still has six digits and surely differs:
        // a leading 9 becomes 1, and any other digit becomes 9.
        text(fb, R.id.otp).setText(code.startsWith("9") ? "1" + code.substring(1) : "9" + code.substring(1));
        fb.findViewById(R.id.verify).performClick();
        ShadowLooper.idleMainLooper();
        // A wrong code shows an Invalid OTP toast and keeps the password part hidden.
        assertEquals("Invalid OTP", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, fb.findViewById(R.id.passwordpart).getVisibility());

        text(fb, R.id.otp).setText(code);
        fb.findViewById(R.id.verify).performClick();
        // A right code reveals the password after one looper idle, with no network wait.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, fb.findViewById(R.id.passwordpart).getVisibility());
        assertEquals("pw5", text(fb, R.id.password).getText().toString());
    }

    @Test
    public void verifyPhoneTakesSmsCodeAndChangesNumber() {
        // Starts already signed in, so the screen changes the number of this account.
        AppHost.signIn("Auth Verifier", "7310000006");
        Activity verify = Robolectric.buildActivity(AuthVerifyPhoneSMS.class).setup().get();
        text(verify, R.id.number).setText("7310000007");
        verify.findViewById(R.id.sendotp).performClick();
        confirmDialog();
        AppHost.waitUntil(() -> verify.findViewById(R.id.verifypart).getVisibility() == View.VISIBLE);

        String otp = AppHost.prefs().getString("OTP", "");
        receiveSms(verify, "<#> Your code is " + otp + " hash");
        assertEquals(otp, text(verify, R.id.otp).getText().toString());
        verify.findViewById(R.id.verify).performClick();
        // The new number is saved to prefs once the server accepts the change, and the screen then
        // moves on to Splash.
        AppHost.waitUntil(() -> AppHost.prefs().getString("Number", "").equals("7310000007"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(AppHost.follow(verify) instanceof Splash);
        // The backend refusing a new user with 7310000007 shows the number change reached the
        // server.
        assertThrows(IllegalArgumentException.class, () -> AppHost.backend().addUser("Again", "7310000007", "x"));
    }

    @Test
    public void loginAndPhoneLookupFailuresSayTimeOutOrTryAgain() {
        // Points the host at localhost port 9 so the requests fail; the finally block restores the
        // host for the other tests.
        AppHost.prefs().edit().putString("host", "http://127.0.0.1:9/api/").commit();
        try {
            Activity login = Robolectric.buildActivity(AuthLogin.class).setup().get();
            text(login, R.id.col1).setText("7310000008");
            text(login, R.id.col2).setText("pw8");
            login.findViewById(R.id.login).performClick();
            AppHost.waitUntil(() -> text(login, R.id.login).getText().toString().equals("Time Out"));
            // "Time Out" is shown only for a while: after two more seconds the button reads LOGIN
            // again.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertEquals("LOGIN", text(login, R.id.login).getText().toString());

            Activity fb = Robolectric.buildActivity(AuthForgotPasswordFB.class).setup().get();
            text(fb, R.id.number).setText("7310000008");
            fb.findViewById(R.id.sendotp).performClick();
            // A failed phone lookup shows a "Try Again" toast and leaves the send part visible for
            // another attempt.
            AppHost.waitUntil(() -> "Try Again".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.VISIBLE, fb.findViewById(R.id.sendpart).getVisibility());
        } finally {
            AppHost.prefs().edit().putString("host", "http://127.0.0.1:18080/api/").commit();
        }
    }

    /**
     * Builds Splash with the backend running and returns the screen Splash opens next.
     */
    static Activity start() {
        AppHost.backend();
        return AppHost.follow(Robolectric.buildActivity(Splash.class).setup().get());
    }

    /**
     * Clicks the view and returns the activity that the click starts.
     */
    static Activity open(Activity from, int id) {
        from.findViewById(id).performClick();
        return AppHost.follow(from);
    }

    static TextView text(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Presses the positive button of the latest dialog, which must be an androidx AlertDialog or
     * the cast fails.
     */
    static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Sends the broadcast the SMS retriever would send, with a SUCCESS status, then idles the
     * looper so the screen's receiver runs before the caller checks the code field.
     */
    static void receiveSms(Activity activity, String message) {
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        intent.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        intent.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        activity.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }
}

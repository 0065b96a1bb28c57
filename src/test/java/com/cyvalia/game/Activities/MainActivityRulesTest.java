/*
 * Robolectric checks of the MainActivity helpers that other screens rely on. They cover time and
 * date formatting, the countdown string, sorting notifications by date and then time, and loading
 * settings from the backend with the stored values kept when the server cannot be reached. Privacy
 * is built as a concrete MainActivity subclass so the instance methods can be called.
 */
package com.cyvalia.game.Activities;

import android.widget.TextView;

import com.cyvalia.game.AppHost;
import com.cyvalia.game.Models.NotificationModel;
import com.cyvalia.game.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The base screen's rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityRulesTest {

    /**
     * Formats a LocalTime as HH:mm:ss, the form getCountdown takes.
     */
    static String at(LocalTime t) {
        return t.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    @Test
    public void formatsCountdownsAndSorters() {
        MainActivity a = Robolectric.buildActivity(Privacy.class).setup().get();
        assertEquals("Loading...", MainActivity.formatTime("Loading..."));
        // formatTime turns 14:05:00 into 02:05 PM, and the outer call shows that an already
        // formatted or non-time string comes back unchanged.
        assertEquals("02:05 PM", MainActivity.formatTime(MainActivity.formatTime("14:05:00")));
        assertEquals("05/03/2024", a.indate("2024-03-05"));
        assertEquals("2024-03-05", a.outdate(a.indate("2024-03-05")));

        LocalTime now = LocalTime.now();
        // The third field reads "ended" both when the start is still an hour away and when the end
        // lies before the start with the start not reached yet.
        assertEquals("ended", a.getCountdown(at(now.plusHours(1)), at(now.plusHours(2))).split(";")[2]);
        assertEquals("ended", a.getCountdown(at(now.plusHours(1)), at(now.minusHours(1))).split(";")[2]);
        // An hour into the window, the countdown to the end is hours;minutes;seconds, and the
        // pattern allows for the seconds that pass while the test runs.
        assertTrue(a.getCountdown(at(now.minusHours(1)), at(now.plusHours(1))).matches("00;59;5\\d|01;00;00"));
        // An end earlier in the day than the start is counted into the next day: from now to two
        // hours before now tomorrow is 22 hours.
        assertTrue(a.getCountdown(at(now.minusHours(1)), at(now.minusHours(2))).matches("21;59;5\\d|22;00;00"));

        // The list string uses unquoted keys and single quotes, a lenient JSON form that
        // custstrToNotiList accepts.
        List<NotificationModel> list = a.custstrToNotiList("[{title:a,add_date:'2024-03-01',add_time:'10:00:00'},"
                + "{title:b,add_date:'2024-03-02',add_time:'09:00:00'},{title:c,add_date:'2024-03-02',add_time:'11:00:00'},"
                + "{title:d,add_date:'2024-03-01',add_time:'12:00:00'}]");
        // List.sort is stable, so sorting by time and then by date gives date order with time
        // order kept within each date; the expected order is c (03-02 11:00), b (03-02 09:00), d
        // (03-01 12:00), a (03-01 10:00).
        list.sort(new MainActivity.TimeSorter());
        list.sort(new MainActivity.DateSorter());
        StringBuilder order = new StringBuilder();
        for (NotificationModel n : list) order.append(n.getTitle());
        assertEquals("cbda", order.toString());
    }

    @Test
    public void settingsAreStoredAndKeptWhenTheBackendIsDown() {
        AppHost.backend();
        // Points the stored host at the running backend, so the first Volley_Company call loads
        // real settings.
        AppHost.prefs().edit().putString("host", MainActivity.DOMAIN + "/api/").commit();
        MainActivity a = Robolectric.buildActivity(Privacy.class).setup().get();
        boolean[] ran = {false, false};
        // The callback tells the test the request has finished; the second call shows it also runs
        // when the request fails.
        a.Volley_Company(false, () -> ran[0] = true);
        AppHost.waitUntil(() -> ran[0]);
        Privacy privacy = Robolectric.buildActivity(Privacy.class).setup().get();
        // A newly built Privacy screen shows the policy text that the first load stored.
        assertTrue(((TextView) privacy.findViewById(R.id.cntnt)).getText().toString().contains("We keep your number"));

        // Points the host at localhost port 1 so the second load fails; minAddAmount must still
        // read 100 afterwards.
        AppHost.prefs().edit().putString("host", "http://127.0.0.1:1/api/").commit();
        a.Volley_Company(false, () -> ran[1] = true);
        AppHost.waitUntil(() -> ran[1]);
        assertEquals("100", MainActivity.getShared("minAddAmount"));
    }
}

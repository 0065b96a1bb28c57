// Stand-in for the app's own backend (main API under /api/, admin files under /admin/), in memory, for the tests.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    static final long JODI_RATE = 90, HARUP_RATE = 9;
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mOQ63hKEmIY1TCqYfhqAAA3dIsQT0KgagAAAABJRU5ErkJggg==");
    static final byte[] MP4 = {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm'};

    public final ChatApi chat = new ChatApi();
    HttpServer server;
    ExecutorService executor;

    final Map<String, String> settings = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final List<User> users = new ArrayList<>();
    final List<Game> games = new ArrayList<>();
    final List<Bid> bids = new ArrayList<>();
    final List<Deposit> deposits = new ArrayList<>();
    final List<Withdrawal> withdrawals = new ArrayList<>();
    final List<Entry> passbook = new ArrayList<>();
    final List<Bonus> bonuses = new ArrayList<>();
    final List<String[]> notifications = new ArrayList<>();
    final List<String[]> videos = new ArrayList<>();
    final Map<String, Map<String, String[]>> results = new TreeMap<>();
    final Map<String, String> otps = new HashMap<>();
    final Random random = new Random();
    int seq = 1;

    static class User {
        String id, name, phone, password, refcode, owncode, referrer, date, time, device = "", rating = "5", review = "";
        long balance, lastSeen;
        Map<String, String> bank;
    }

    static class Game {
        String id, name, start, end, resultTime;
        boolean prime;
    }

    static class Bid {
        String id, user, game, type, subtype, number, date, time, winDate, winTime;
        long amount, total, win;
        boolean settled;
    }

    static class Deposit {
        String id, user, source, status, upi = "", utr = "", date, time;
        long amount;
    }

    static class Withdrawal {
        String user, details, status, date, time;
        long amount;
    }

    static class Entry {
        String user, points, added, date, time;
        long balance;
    }

    static class Bonus {
        String user, from, date;
        long amount;
    }

    static class Params extends HashMap<String, String> {
        String s(String key) {
            String v = get(key);
            return v == null ? "" : v;
        }
    }

    public Backend() {
        addGame("PRIME KING", "10:00:00", "20:00:00", "20:30:00", true);
        addGame("DAY STAR", "00:00:00", "23:59:59", "23:59:59", false);
        addGame("NIGHT STAR", "12:00:00", "11:59:00", "12:00:00", false);
        addGame("MORNING GOLD", "06:00:00", "11:00:00", "11:30:00", false);

        settings.put("appVersion", "1");
        JsonArray banners = new JsonArray();
        banners.add(obj("text", "<b>Welcome</b><br>Play daily games and win", "image", "banner1.png", "onclick", ""));
        settings.put("banners", banners.toString());
        settings.put("Privacy Policy", "<b>Privacy Policy</b><br>We keep your number and play history only to run your account.");
        settings.put("INSTRUCTION VIDEO", "Watch how to add points, place bids and withdraw.");
        settings.put("topwinner", "The top winner of each month is announced here.");
        settings.put("bankdetails", "Add your UPI or bank account to receive withdrawals.");
        settings.put("addpointonline", "Pay to the UPI ID or QR below, then enter the UTR and upload the screenshot.");
        settings.put("addpointoffline", "Send the amount to one of the numbers below and submit the request.");
        settings.put("withdrawpoint", "Withdrawals are paid to your saved bank or UPI details.");
        settings.put("qrhelptext", "Scan the QR with any UPI app.");
        settings.put("qrpage", "");
        settings.put("comp_whatsapp", "9000000001");
        settings.put("comp_paytm", "9000000001");
        settings.put("comp_googlePe", "9000000001");
        settings.put("comp_phonePe", "9000000001");
        settings.put("comp_qr", "qr.png");
        settings.put("upiID", "payments@upi");
        settings.put("enable_online_payment", "N");
        settings.put("enable_offline_payment", "Y");
        settings.put("enableupi", "Y");
        settings.put("enablebank", "Y");
        settings.put("depositTime", "12:00 AM - 11:59 PM");
        settings.put("withdrawTime", "12:00 AM - 11:59 PM");
        settings.put("minAddAmount", "100");
        settings.put("qrmaxadd", "50000");
        settings.put("deposit_service", "0");
        settings.put("offline_bonus", "0");
        settings.put("upi_service", "0");
        settings.put("withdraw_limit", "3");
        settings.put("minstay", "0");
        settings.put("withdrawl", "500");
        settings.put("minBidAmount", "10");
        settings.put("haruplimit", "10");
        settings.put("monthEndHoliday", "23:59:59");
        settings.put("referral", "5");
        settings.put("sharetext", "Play daily games and win real money.");
        settings.put("shareReferralText", "Register with my referral code and get a bonus.");

        files.put("/admin/slider/banner1.png", PNG);
        files.put("/admin/upimages/qr.png", PNG);
        files.put("/admin/videos/intro.mp4", MP4);
        videos.add(new String[]{"How to play", "intro.mp4"});
    }

    public static Backend start(int port) {
        Backend backend = new Backend();
        try {
            backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        backend.server.createContext("/api/", backend::api);
        backend.server.createContext("/admin/", backend::file);
        backend.chat.register(backend.server);
        backend.executor = Executors.newCachedThreadPool();
        backend.server.setExecutor(backend.executor);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // Admin actions

    public synchronized String addUser(String name, String phone, String password) {
        if (byPhone(phone) != null) throw new IllegalArgumentException("Number already registered: " + phone);
        return newUser(name, phone, password, null).id;
    }

    public synchronized long balance(String userid) {
        return user(userid).balance;
    }

    public synchronized void notify(String title, String message) {
        notifications.add(new String[]{title, message, today(), now()});
    }

    public synchronized void setting(String key, String value) {
        settings.put(key, value);
    }

    public synchronized void approveDeposit(String userid) {
        for (Deposit d : deposits) {
            if (d.user.equals(userid) && d.status.equals("Pending")) {
                d.status = "Approved";
                credit(user(userid), d);
            }
        }
    }

    // Moves the user's deposits, withdrawals, passbook entries, bids, wins and referred users so far the given number of days back.
    public synchronized void backdate(String userid, int days) {
        for (Deposit d : deposits) if (d.user.equals(userid)) d.date = LocalDate.parse(d.date).minusDays(days).toString();
        for (Withdrawal w : withdrawals) if (w.user.equals(userid)) w.date = LocalDate.parse(w.date).minusDays(days).toString();
        for (Entry e : passbook) if (e.user.equals(userid)) e.date = LocalDate.parse(e.date).minusDays(days).toString();
        for (Bid b : bids) {
            if (!b.user.equals(userid)) continue;
            b.date = LocalDate.parse(b.date).minusDays(days).toString();
            if (b.winDate != null) b.winDate = LocalDate.parse(b.winDate).minusDays(days).toString();
        }
        for (User u : users) if (userid.equals(u.referrer)) u.date = LocalDate.parse(u.date).minusDays(days).toString();
    }

    public synchronized void declareResult(String gameid, String result) {
        Game g = game(gameid);
        if (g == null || !result.matches("\\d{2}")) throw new IllegalArgumentException("Bad game or result: " + gameid + " " + result);
        String day = today(), time = now();
        results.computeIfAbsent(day, k -> new LinkedHashMap<>()).put(g.id, new String[]{result, time});
        for (Bid b : bids) {
            if (b.settled || !b.game.equals(g.id) || !b.date.equals(day)) continue;
            b.settled = true;
            boolean harup = b.type.equals("harup");
            String winning = harup ? String.valueOf(result.charAt(b.subtype.equals("Andar") ? 0 : 1)) : result;
            if (b.number.equals(winning)) {
                b.win = b.amount * (harup ? HARUP_RATE : JODI_RATE);
                b.winDate = day;
                b.winTime = time;
                change(user(b.user), b.win, "Won on " + g.name + " (" + b.type + " " + b.number + ")");
            }
        }
    }

    // HTTP

    void api(HttpExchange ex) throws IOException {
        String body;
        int code = 200;
        try {
            String file = ex.getRequestURI().getPath().substring("/api/".length());
            Map<String, byte[]> uploads = new HashMap<>();
            Params p = params(ex, uploads);
            synchronized (this) {
                body = route(file, p, uploads, ex.getRequestHeaders().getFirst("Host"));
            }
            if (body == null) {
                code = 404;
                body = status("Not Found");
            }
        } catch (Exception e) {
            body = status("Invalid Request");
        }
        send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    void file(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] data;
        synchronized (this) {
            data = files.get(path);
        }
        if (data == null) {
            send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = path.endsWith(".png") ? "image/png" : path.endsWith(".mp4") ? "video/mp4"
                : path.endsWith(".jpg") || path.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        send(ex, 200, type, data);
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static Params params(HttpExchange ex, Map<String, byte[]> uploads) throws IOException {
        Params p = new Params();
        form(ex.getRequestURI().getRawQuery(), p);
        if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
            byte[] data = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                multipart(data, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), p, uploads);
            } else {
                form(new String(data, StandardCharsets.UTF_8), p);
            }
        }
        return p;
    }

    static void form(String text, Params p) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static void multipart(byte[] data, String boundary, Params p, Map<String, byte[]> uploads) {
        String all = new String(data, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            String name = attribute(head, "name"), filename = attribute(head, "filename");
            if (name == null) continue;
            if (filename != null) {
                p.put(name, filename);
                uploads.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                p.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    static String attribute(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    String route(String file, Params p, Map<String, byte[]> uploads, String host) {
        switch (file) {
            case "settings.php": return settings(host);
            case "login.php": return login(p);
            case "register.php": return register(p);
            case "findUser.php": return findUser(p);
            case "forgot.php": return forgot(p);
            case "sendotp.php": return sendOtp(p);
            case "verifyphone.php": return verifyPhone(p);
            case "NewDashboard.php": return dashboard(p);
            case "lastSeen.php": return lastSeen(p);
            case "PlaGame.php": return games();
            case "findBids.php": return findBids(p, 1);
            case "findBids2.php": return findBids(p, 2);
            case "findBids3.php": return findBids(p, 3);
            case "findPrevBids.php": return findPrevBids(p);
            case "makeBidNew.php": return makeBidNew(p);
            case "makeBid.php": return makeBid(p);
            case "deleteBids.php": return deleteBids(p);
            case "Chart.php": return chart(p);
            case "addHistory.php": return addHistory(p);
            case "withdrawalHistory.php": return withdrawalHistory(p);
            case "passBook.php": return passBook(p);
            case "playingHistory.php": return playingHistory(p);
            case "winHistory.php": return winHistory(p);
            case "referralHistory.php": return referralHistory(p);
            case "NewPlayChart.php": return playChart(p);
            case "addPoints.php": return addPoints(p);
            case "offlineDeposit.php": return offlineDeposit(p, uploads);
            case "addPointsM.php": return addPointsManual(p);
            case "bankDetails.php": return bankDetails(p);
            case "bankDetailsUpdate.php": return bankDetailsUpdate(p);
            case "withdrawPoints.php": return withdrawPoints(p);
            case "totalReferrals.php": return totalReferrals(p);
            case "topWinner.php": return topWinner();
            case "winners.php": return winners();
            case "instructionVideos.php": return instructionVideos();
            case "getRating.php": return getRating(p);
            case "submitRating.php": return submitRating(p);
            default: return null;
        }
    }

    // Settings and accounts

    String settings(String host) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : settings.entrySet()) o.addProperty(e.getKey(), e.getValue());
        o.addProperty("appUrl", "http://" + host + "/admin/app.apk");
        StringBuilder names = new StringBuilder();
        for (Game g : games) names.append(names.length() > 0 ? ";" : "").append(g.name.toUpperCase());
        o.addProperty("gametodisplay", names.toString());
        JsonArray upis = new JsonArray();
        for (String upi : settings.get("upiID").split(";")) {
            long sum = 0;
            for (Deposit d : deposits) if (d.upi.equals(upi) && d.date.equals(today())) sum += d.amount;
            JsonObject u = new JsonObject();
            u.addProperty("upiid", upi);
            u.addProperty("sum", sum);
            upis.add(u);
        }
        o.addProperty("UPIIDs", upis.toString());
        return o.toString();
    }

    String login(Params p) {
        User u = byPhone(p.s("a"));
        if (u == null || !u.password.equals(p.s("b"))) return status("Invalid Number or Password");
        u.device = p.s("f");
        return account(u);
    }

    String register(Params p) {
        String name = p.s("a").trim(), phone = p.s("b").trim(), code = p.s("d").trim();
        if (name.isEmpty() || p.s("c").isEmpty() || !phone.matches("\\d{10}")) return status("Please enter name, 10 digit number and password");
        if (byPhone(phone) != null) return status("Number already registered, Please login");
        User referrer = null;
        if (!code.isEmpty()) {
            referrer = byCode(code);
            if (referrer == null) return status("Invalid Referral Code");
        }
        User u = newUser(name, phone, p.s("c"), referrer);
        u.device = p.s("f");
        return account(u);
    }

    String account(User u) {
        return obj("status", "true", "userid", u.id, "username", u.name, "password", u.password, "phone", u.phone,
                "refcode", u.refcode, "ownrefcode", u.owncode, "userrole", "user").toString();
    }

    String findUser(Params p) {
        User u = byPhone(p.s("a"));
        return u == null ? status("Number not registered") : obj("status", "true", "Password", u.password).toString();
    }

    String forgot(Params p) {
        User u = byPhone(p.s("a"));
        return u == null ? status("Number not registered") : obj("status", "true", "User_Name", u.name, "Password", u.password).toString();
    }

    String sendOtp(Params p) {
        String phone = p.s("a").trim();
        if (!phone.matches("\\d{10}")) return status("Invalid Number");
        String otp = String.valueOf(100000 + random.nextInt(900000));
        otps.put(phone, otp);
        return obj("status", "true", "exists", byPhone(phone) != null, "otp", otp).toString();
    }

    String verifyPhone(Params p) {
        String phone = p.s("a").trim();
        User u = byName(p.s("b"));
        if (u == null) return status("User not found");
        User other = byPhone(phone);
        if (other != null && other != u) return status("Number exists, Please enter another number");
        if (!p.s("c").equals(otps.get(phone))) return status("Invalid OTP");
        otps.remove(phone);
        u.phone = phone;
        return status("true");
    }

    String lastSeen(Params p) {
        User u = user(p.s("userid"));
        if (u == null) return status("User not found");
        u.lastSeen = System.currentTimeMillis();
        return status("true");
    }

    String bankDetails(Params p) {
        User u = user(p.s("a"));
        if (u == null || u.bank == null) return "[]";
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : u.bank.entrySet()) o.addProperty(e.getKey(), e.getValue());
        return o.toString();
    }

    String bankDetailsUpdate(Params p) {
        User u = user(p.s("a"));
        if (u == null) return status("User not found");
        String[] keys = {"acc_number", "acc_holder", "acc_bank", "acc_ifsc", "acc_paytm", "acc_gpay", "acc_phonepe",
                "acc_phone", "acc_city", "acc_pin", "acc_upiid"};
        u.bank = new LinkedHashMap<>();
        for (int i = 0; i < keys.length; i++) u.bank.put(keys[i], p.s(String.valueOf((char) ('b' + i))).trim());
        return status("true");
    }

    String totalReferrals(Params p) {
        User u = user(p.s("a"));
        if (u == null) return status("User not found");
        int count = 0;
        for (User r : users) if (u.id.equals(r.referrer)) count++;
        return obj("status", "true", "total_referrals", count).toString();
    }

    String getRating(Params p) {
        User u = user(p.s("userid"));
        return u == null ? obj("rating", "5", "review", "").toString() : obj("rating", u.rating, "review", u.review).toString();
    }

    String submitRating(Params p) {
        User u = user(p.s("userid"));
        if (u == null) return status("User not found");
        if (!p.s("rating").matches("[1-5]")) return status("Invalid Rating");
        u.rating = p.s("rating");
        u.review = p.s("review");
        return status("true");
    }

    // Games, bids and results

    String dashboard(Params p) {
        User u = user(p.s("a"));
        String day = p.s("c").isEmpty() ? today() : p.s("c");
        String yesterday = LocalDate.parse(day).minusDays(1).toString();
        String latest = "", liveName = "No Result Yet", liveResult = "--", liveTime = "";
        for (Map.Entry<String, Map<String, String[]>> d : results.entrySet()) {
            for (Map.Entry<String, String[]> r : d.getValue().entrySet()) {
                String at = d.getKey() + " " + r.getValue()[1];
                if (d.getKey().compareTo(day) <= 0 && at.compareTo(latest) > 0) {
                    latest = at;
                    liveName = game(r.getKey()).name;
                    liveResult = r.getValue()[0];
                    liveTime = r.getValue()[1];
                }
            }
        }
        JsonObject o = obj("LiveName", liveName, "LiveResult", liveResult, "LiveTime", liveTime,
                "Balance", u == null ? 0 : u.balance, "Referral", u == null ? 0 : referralEarnings(u.id, null),
                "Withdraw_Req", u == null ? 0 : withdrawalsOn(u.id, today()));
        JsonArray prime = new JsonArray(), normal = new JsonArray();
        for (Game g : games) {
            (g.prime ? prime : normal).add(obj("Gamename", g.name, "gameid", g.id, "resultt", result(day, g.id),
                    "resulty", result(yesterday, g.id), "resulttime", g.resultTime, "PlayStartTime", g.start, "PlayEndTime", g.end));
        }
        JsonObject res = new JsonObject();
        res.add("PrimeGames", prime);
        res.add("NormalGames", normal);
        o.add("Results", res);
        JsonArray notes = new JsonArray();
        for (String[] n : notifications) notes.add(obj("title", n[0], "message", n[1], "add_date", n[2], "add_time", n[3]));
        o.add("Notifications", notes);
        JsonArray winners = new JsonArray();
        for (Bid b : wins()) {
            if (!b.winDate.equals(day)) continue;
            winners.add(obj("username", user(b.user).name, "id", b.id, "GameName", game(b.game).name,
                    "type", (b.type + " " + b.subtype).trim(), "bid_amount", b.amount, "win_amount", b.win));
        }
        o.add("Winners", winners);
        return o.toString();
    }

    String games() {
        long since = System.currentTimeMillis() - 5 * 60 * 1000;
        int online = 0;
        for (User u : users) if (u.lastSeen >= since) online++;
        String time = LocalTime.now().format(DateTimeFormatter.ofPattern("HHmm"));
        List<JsonObject> rows = new ArrayList<>();
        for (Game g : games) {
            int count = 0;
            for (Bid b : bids) if (b.game.equals(g.id) && b.date.equals(today())) count++;
            rows.add(obj("gameid", g.id, "PlayStartTime", g.start, "PlayEndTime", g.end, "resultTime", g.resultTime,
                    "GameName", g.name, "time", time, "online", online, "bids", count));
        }
        return list(rows);
    }

    // screen 1 = PlayJodi (plain jodi), 2 = PlayOther (cross and harup), 3 = PlayNtoN
    String findBids(Params p, int screen) {
        List<JsonObject> rows = new ArrayList<>();
        for (int i = bids.size() - 1; i >= 0; i--) {
            Bid b = bids.get(i);
            if (!b.user.equals(p.s("a")) || !b.game.equals(p.s("b")) || !b.date.equals(today())) continue;
            boolean jodi = b.type.equals("jodi");
            boolean shown = screen == 1 ? jodi && b.subtype.isEmpty()
                    : screen == 3 ? jodi && b.subtype.equals("nton")
                    : jodi && b.subtype.equals("cross") || b.type.equals("harup");
            if (shown) rows.add(obj("id", b.id, "number", b.number, "amount", b.amount, "time", b.time, "type", b.type, "subtype", b.subtype));
        }
        return list(rows);
    }

    String findPrevBids(Params p) {
        String last = "";
        for (Bid b : bids) {
            if (b.user.equals(p.s("a")) && b.game.equals(p.s("b")) && b.type.equals("jodi")
                    && b.date.compareTo(today()) < 0 && b.date.compareTo(last) > 0) last = b.date;
        }
        Map<String, Long> sums = new TreeMap<>();
        for (Bid b : bids) {
            if (b.user.equals(p.s("a")) && b.game.equals(p.s("b")) && b.type.equals("jodi") && b.date.equals(last)) {
                sums.merge(b.number, b.amount, Long::sum);
            }
        }
        List<JsonObject> rows = new ArrayList<>();
        for (Map.Entry<String, Long> e : sums.entrySet()) rows.add(obj("number", e.getKey(), "amount", e.getValue()));
        return list(rows);
    }

    String makeBidNew(Params p) {
        User u = user(p.s("a"));
        Game g = game(p.s("b"));
        if (u == null || g == null) return status("Invalid User or Game");
        String type = p.s("c").isEmpty() ? "jodi" : p.s("c"), subtype = p.s("d");
        String[] numbers = p.s("e").trim().split("\\s+"), amounts = p.s("f").trim().split("\\s+");
        if (p.s("e").trim().isEmpty() || numbers.length != amounts.length) return status("Invalid Bid");
        long min = Long.parseLong(settings.get("minBidAmount")), total = 0;
        for (int i = 0; i < numbers.length; i++) {
            if (!numbers[i].matches("\\d{2}") || !amounts[i].matches("\\d{1,9}")) return status("Invalid Bid");
            if (Long.parseLong(amounts[i]) < min) return status("Minimum Bid Amount is " + min);
            total += Long.parseLong(amounts[i]);
        }
        if (total > u.balance) return status("Insufficient Balance");
        for (int i = 0; i < numbers.length; i++) addBid(u, g, type, subtype, numbers[i], Long.parseLong(amounts[i]), total);
        change(u, -total, "Bid on " + g.name + " (" + (type + " " + subtype).trim() + ")");
        return obj("status", "true", "balance", u.balance).toString();
    }

    String makeBid(Params p) {
        User u = user(p.s("a"));
        Game g = game(p.s("b"));
        if (u == null || g == null) return status("Invalid User or Game");
        String subtype = p.s("d");
        if (!subtype.equals("Andar") && !subtype.equals("Bahar") || !p.s("e").matches("0?\\d") || !p.s("f").matches("\\d{1,9}")) {
            return status("Invalid Bid");
        }
        long amount = Long.parseLong(p.s("f")), min = Long.parseLong(settings.get("haruplimit"));
        if (amount < min) return status("Minimum Bid Amount is " + min);
        if (amount > u.balance) return status("Insufficient Balance");
        long total = p.s("h").matches("\\d{1,9}") ? Long.parseLong(p.s("h")) : amount;
        addBid(u, g, "harup", subtype, String.valueOf(Integer.parseInt(p.s("e"))), amount, total);
        change(u, -amount, "Bid on " + g.name + " (harup " + subtype + ")");
        return obj("status", "true", "balance", u.balance).toString();
    }

    String deleteBids(Params p) {
        User u = user(p.s("a"));
        if (u == null) return status("User not found");
        List<Bid> chosen = new ArrayList<>();
        long back = 0;
        for (String id : new LinkedHashSet<>(List.of(p.s("b").trim().split("\\s+")))) {
            Bid b = bid(id);
            if (b == null || !b.user.equals(u.id) || b.settled) return status("Bid cannot be deleted");
            chosen.add(b);
            back += b.amount;
        }
        bids.removeAll(chosen);
        change(u, back, "Bids deleted, points returned");
        return obj("status", "true", "balance", u.balance).toString();
    }

    String chart(Params p) {
        List<JsonObject> rows = new ArrayList<>();
        for (Map.Entry<String, Map<String, String[]>> d : results.entrySet()) {
            if (!inRange(d.getKey(), p.s("b"), p.s("c")) || d.getValue().isEmpty()) continue;
            StringBuilder names = new StringBuilder(), values = new StringBuilder();
            for (Map.Entry<String, String[]> r : d.getValue().entrySet()) {
                names.append(names.length() > 0 ? ";" : "").append(game(r.getKey()).name.toUpperCase());
                values.append(values.length() > 0 ? ";" : "").append(r.getValue()[0]);
            }
            rows.add(obj("Games", names, "Results", values, "Date", d.getKey()));
        }
        return list(rows);
    }

    String playChart(Params p) {
        JsonArray history = new JsonArray(), names = new JsonArray();
        for (Bid b : bids) {
            if (b.user.equals(p.s("a")) && b.date.equals(p.s("b"))) {
                history.add(obj("bid_name", game(b.game).name, "bid_type", b.type, "bid_subtype", b.subtype, "number", b.number, "amount", b.amount));
            }
        }
        for (Game g : games) names.add(obj("GameName", g.name));
        JsonObject o = new JsonObject();
        o.add("History", history);
        o.add("Games", names);
        return o.toString();
    }

    String topWinner() {
        String month = LocalDate.now().minusMonths(1).toString().substring(0, 7);
        Map<String, Long> totals = new LinkedHashMap<>();
        for (Bid b : wins()) if (b.winDate.startsWith(month)) totals.merge(b.user, b.win, Long::sum);
        String top = null;
        for (Map.Entry<String, Long> e : totals.entrySet()) if (top == null || e.getValue() > totals.get(top)) top = e.getKey();
        JsonArray pool = new JsonArray();
        if (top != null) {
            LinkedHashSet<String> players = new LinkedHashSet<>();
            for (Bid b : bids) if (b.date.startsWith(month)) players.add(mask(user(b.user).phone));
            for (String s : players) pool.add(s);
        }
        JsonObject o = obj("status", "true", "winner", top == null ? "" : mask(user(top).phone));
        o.add("pool", pool);
        return o.toString();
    }

    String winners() {
        JsonArray rows = new JsonArray();
        for (Bid b : wins()) {
            if (b.winDate.equals(today())) rows.add(obj("username", user(b.user).name, "GameName", game(b.game).name, "time", b.winTime));
        }
        return rows.toString();
    }

    String instructionVideos() {
        JsonArray rows = new JsonArray();
        for (String[] v : videos) rows.add(obj("title", v[0], "video_url", v[1]));
        return rows.toString();
    }

    // Points

    String addPoints(Params p) {
        User u = user(p.s("a"));
        if (u == null) return status("User not found");
        String state = "";
        for (Map.Entry<String, String> e : p.entrySet()) if (e.getKey().equalsIgnoreCase("status")) state = e.getValue();
        if (!state.equalsIgnoreCase("SUCCESS")) return status("Payment not successful");
        long amount = amount(p.s("c"));
        if (amount <= 0) return status("Invalid Amount");
        Deposit d = addDeposit(u, amount, "UPI " + p.s("e") + " (" + p.s("b") + ")", "Approved");
        d.upi = p.s("e");
        credit(u, d);
        return obj("status", "true", "balance", u.balance).toString();
    }

    String offlineDeposit(Params p, Map<String, byte[]> uploads) {
        User u = user(p.s("userid"));
        if (u == null) return obj("status", "false", "message", "User not found").toString();
        long amount = amount(p.s("amount"));
        if (amount <= 0) return obj("status", "false", "message", "Invalid Amount").toString();
        if (p.s("utr").trim().isEmpty() || !uploads.containsKey("screenshot")) return obj("status", "false", "message", "UTR and screenshot required").toString();
        for (Deposit d : deposits) if (d.utr.equals(p.s("utr"))) return obj("status", "false", "message", "UTR already submitted").toString();
        Deposit d = addDeposit(u, amount, "Offline UTR " + p.s("utr"), "Pending");
        d.utr = p.s("utr");
        files.put("/admin/screenshots/" + d.id + "_" + p.s("screenshot"), uploads.get("screenshot"));
        return obj("status", "true", "message", "Payment Request Submitted").toString();
    }

    String addPointsManual(Params p) {
        User u = user(p.s("a"));
        if (u == null) return status("User not found");
        long amount = amount(p.s("c"));
        if (amount < Long.parseLong(settings.get("minAddAmount"))) return status("Minimum Deposit : " + settings.get("minAddAmount"));
        addDeposit(u, amount, p.s("b") + " (" + p.s("d") + ")", "Pending");
        return status("true");
    }

    String withdrawPoints(Params p) {
        User u = user(p.s("a"));
        if (u == null) return status("User not found");
        long amount = amount(p.s("b"));
        if (amount <= 0) return status("Invalid Amount");
        if (amount > u.balance) return status("Insufficient Balance");
        if (withdrawalsOn(u.id, today()) >= Integer.parseInt(settings.get("withdraw_limit"))) return status("Daily Request Limit Reached");
        Withdrawal w = new Withdrawal();
        w.user = u.id;
        w.amount = amount;
        w.details = p.s("c");
        w.status = "Pending";
        w.date = today();
        w.time = now();
        withdrawals.add(w);
        change(u, -amount, "Withdraw Request<br>" + w.details);
        return status("true");
    }

    // Histories, newest first, b..c inclusive

    String addHistory(Params p) {
        List<JsonObject> rows = new ArrayList<>();
        for (int i = deposits.size() - 1; i >= 0; i--) {
            Deposit d = deposits.get(i);
            if (d.user.equals(p.s("a")) && inRange(d.date, p.s("b"), p.s("c"))) {
                rows.add(obj("add_date", d.date, "add_time", d.time, "addedBy", d.status + "<br>" + d.source, "add_points", d.amount));
            }
        }
        return list(rows);
    }

    String withdrawalHistory(Params p) {
        List<JsonObject> rows = new ArrayList<>();
        for (int i = withdrawals.size() - 1; i >= 0; i--) {
            Withdrawal w = withdrawals.get(i);
            if (w.user.equals(p.s("a")) && inRange(w.date, p.s("b"), p.s("c"))) {
                rows.add(obj("add_date", w.date, "add_time", w.time, "addedBy", w.status + "<br>" + w.details, "withdraw_points", w.amount));
            }
        }
        return list(rows);
    }

    String passBook(Params p) {
        List<JsonObject> rows = new ArrayList<>();
        for (int i = passbook.size() - 1; i >= 0; i--) {
            Entry e = passbook.get(i);
            if (e.user.equals(p.s("a")) && inRange(e.date, p.s("b"), p.s("c"))) {
                rows.add(obj("add_date", e.date, "add_time", e.time, "add_points", e.points, "Balance", e.balance, "added_by", e.added));
            }
        }
        return list(rows);
    }

    String playingHistory(Params p) {
        List<JsonObject> rows = new ArrayList<>();
        for (int i = bids.size() - 1; i >= 0; i--) {
            Bid b = bids.get(i);
            if (b.user.equals(p.s("a")) && inRange(b.date, p.s("b"), p.s("c"))) {
                rows.add(obj("bid_name", game(b.game).name, "bid_date", b.date, "bid_type", b.type, "bid_subtype", b.subtype,
                        "number", b.number, "amount", b.amount, "total", b.total, "bid_time", b.time));
            }
        }
        return list(rows);
    }

    String winHistory(Params p) {
        List<JsonObject> rows = new ArrayList<>();
        for (Bid b : wins()) {
            if (b.user.equals(p.s("a")) && inRange(b.winDate, p.s("b"), p.s("c"))) {
                rows.add(obj("bid_name", game(b.game).name, "win_date", b.winDate, "win_type", b.type, "bid_subtype", b.subtype,
                        "bid_number", b.number, "bid_amount", b.amount, "win_amount", b.win, "win_time", b.winTime));
            }
        }
        return list(rows);
    }

    String referralHistory(Params p) {
        List<JsonObject> rows = new ArrayList<>();
        for (int i = users.size() - 1; i >= 0; i--) {
            User r = users.get(i);
            if (p.s("a").equals(r.referrer) && inRange(r.date, p.s("b"), p.s("c"))) {
                long earned = referralEarnings(p.s("a"), r.id);
                rows.add(obj("add_date", r.date, "add_time", r.time, "username", r.name, "referral", earned, "status", earned > 0 ? "Deposited" : "Joined"));
            }
        }
        return list(rows);
    }

    // Helpers

    void addGame(String name, String start, String end, String resultTime, boolean prime) {
        Game g = new Game();
        g.id = String.valueOf(games.size() + 1);
        g.name = name;
        g.start = start;
        g.end = end;
        g.resultTime = resultTime;
        g.prime = prime;
        games.add(g);
    }

    User newUser(String name, String phone, String password, User referrer) {
        User u = new User();
        u.id = String.valueOf(seq++);
        u.name = name;
        u.phone = phone;
        u.password = password;
        u.refcode = referrer == null ? "" : referrer.owncode;
        u.referrer = referrer == null ? null : referrer.id;
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        do {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) code.append(letters.charAt(random.nextInt(letters.length())));
            u.owncode = code.toString();
        } while (byCode(u.owncode) != null);
        u.date = today();
        u.time = now();
        users.add(u);
        return u;
    }

    void addBid(User u, Game g, String type, String subtype, String number, long amount, long total) {
        Bid b = new Bid();
        b.id = String.valueOf(seq++);
        b.user = u.id;
        b.game = g.id;
        b.type = type;
        b.subtype = subtype;
        b.number = number;
        b.amount = amount;
        b.total = total;
        b.date = today();
        b.time = now();
        bids.add(b);
    }

    Deposit addDeposit(User u, long amount, String source, String state) {
        Deposit d = new Deposit();
        d.id = String.valueOf(seq++);
        d.user = u.id;
        d.amount = amount;
        d.source = source;
        d.status = state;
        d.date = today();
        d.time = now();
        deposits.add(d);
        return d;
    }

    // Credits an approved deposit and pays the referrer its share.
    void credit(User u, Deposit d) {
        change(u, d.amount, "Deposit " + d.source);
        User referrer = user(u.referrer);
        long bonus = d.amount * Long.parseLong(settings.get("referral")) / 100;
        if (referrer != null && bonus > 0) {
            Bonus b = new Bonus();
            b.user = referrer.id;
            b.from = u.id;
            b.amount = bonus;
            b.date = today();
            bonuses.add(b);
            change(referrer, bonus, "Referral bonus from " + u.name);
        }
    }

    void change(User u, long points, String added) {
        u.balance += points;
        Entry e = new Entry();
        e.user = u.id;
        e.points = (points >= 0 ? "+" : "") + points;
        e.balance = u.balance;
        e.added = added;
        e.date = today();
        e.time = now();
        passbook.add(e);
    }

    long referralEarnings(String userid, String from) {
        long sum = 0;
        for (Bonus b : bonuses) if (b.user.equals(userid) && (from == null || b.from.equals(from))) sum += b.amount;
        return sum;
    }

    int withdrawalsOn(String userid, String day) {
        int count = 0;
        for (Withdrawal w : withdrawals) if (w.user.equals(userid) && w.date.equals(day)) count++;
        return count;
    }

    List<Bid> wins() {
        List<Bid> list = new ArrayList<>();
        for (Bid b : bids) if (b.win > 0) list.add(b);
        list.sort((x, y) -> (y.winDate + y.winTime).compareTo(x.winDate + x.winTime));
        return list;
    }

    String result(String day, String gameid) {
        Map<String, String[]> r = results.get(day);
        return r != null && r.containsKey(gameid) ? r.get(gameid)[0] : "--";
    }

    User user(String id) {
        for (User u : users) if (u.id.equals(id)) return u;
        return null;
    }

    User byPhone(String phone) {
        for (User u : users) if (u.phone.equals(phone.trim())) return u;
        return null;
    }

    User byName(String name) {
        for (User u : users) if (u.name.equals(name)) return u;
        return null;
    }

    User byCode(String code) {
        for (User u : users) if (u.owncode.equalsIgnoreCase(code)) return u;
        return null;
    }

    Game game(String id) {
        for (Game g : games) if (g.id.equals(id)) return g;
        return null;
    }

    Bid bid(String id) {
        for (Bid b : bids) if (b.id.equals(id)) return b;
        return null;
    }

    static long amount(String s) {
        try {
            return Math.round(Double.parseDouble(s.trim()));
        } catch (Exception e) {
            return -1;
        }
    }

    static String mask(String phone) {
        return phone.length() == 10 ? phone.substring(0, 4) + "xxxx" + phone.substring(8) : phone;
    }

    static boolean inRange(String date, String from, String to) {
        return (from.isEmpty() || date.compareTo(from) >= 0) && (to.isEmpty() || date.compareTo(to) <= 0);
    }

    static String today() {
        return LocalDate.now().toString();
    }

    static String now() {
        return LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.addProperty((String) kv[i], String.valueOf(kv[i + 1]));
        return o;
    }

    static String status(String s) {
        return obj("status", s).toString();
    }

    // The client cuts a list body's last two characters (or at its last ',') and adds "]",
    // so every element is followed by ',' and an empty list is "[,]".
    static String list(List<JsonObject> rows) {
        if (rows.isEmpty()) return "[,]";
        StringBuilder sb = new StringBuilder("[");
        for (JsonObject row : rows) sb.append(row).append(',');
        return sb.append(']').toString();
    }
}

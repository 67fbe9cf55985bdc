// Stand-in for the game's API server (hosts api.game-service.example and api-host.example) and
// its photo store: accounts, verification texts, games, targets, kills and shares, all computed
// from the requests received and kept in memory.
package standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import standin.StandInServer.Req;
import standin.StandInServer.Resp;

final class GameApi {
    static final String BASE = "http://api.game-service.example";
    static final String NO_PHOTO = BASE + "/photos/none.png";

    static final class User {
        int id;
        String name, phone, cc = "", password, photo, code, fbToken, twKey, twSecret, deviceToken, pushToken, geocode;
        boolean registered, verified;
        Double lat, lng;
    }

    static final class Player {
        int id;
        Game game;
        User user;
        String status, geocode;
        boolean creator;
        Double lat, lng;
        long updated;
        Player target;
    }

    static final class Kill {
        int id;
        Player killer, dead;
        Double lat, lng;
        String geocode, photo, message;
        long created;
    }

    static final class Game {
        int id;
        String name, status;
        long created, updated;
        final List<Player> players = new ArrayList<>();
        final List<Kill> kills = new ArrayList<>();
    }

    private static final SecureRandom RND = new SecureRandom();
    private static int seq = 100; // one sequence for every id, so ids of different kinds never coincide
    static final Map<Integer, User> users = new LinkedHashMap<>();
    static final Map<String, User> tokens = new HashMap<>();
    static final Map<Integer, Game> games = new LinkedHashMap<>();
    static final Map<Integer, Player> players = new HashMap<>();
    static final Map<Integer, Kill> kills = new HashMap<>();
    static final Map<String, byte[]> photos = new HashMap<>();
    static final List<String[]> texts = new ArrayList<>(); // {phone, country code, message}
    static String lastShare;

    static void reset() {
        users.clear(); tokens.clear(); games.clear(); players.clear(); kills.clear(); photos.clear(); texts.clear();
        lastShare = null;
    }

    // ---- phone numbers ----

    static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }

    /** The digits of a number; one written with "+" and the user's country code is cut to the national number. */
    static String national(String raw, String cc) {
        String d = digits(raw);
        return raw != null && raw.trim().startsWith("+") && !cc.isEmpty() && d.startsWith(cc) ? d.substring(cc.length()) : d;
    }

    private static String strip0(String s) { return s.replaceFirst("^0+", ""); }

    /** The ways a number can be written: national (no leading zeros) and, with a country code, international. */
    static Set<String> forms(String phone, String cc) {
        Set<String> f = new TreeSet<>();
        String p = strip0(digits(phone));
        if (p.isEmpty()) return f;
        f.add(p);
        if (!digits(cc).isEmpty()) f.add(digits(cc) + p);
        return f;
    }

    static boolean sameNumber(User u, String phone, String cc) {
        Set<String> f = forms(phone, cc);
        f.retainAll(forms(u.phone, u.cc));
        return !f.isEmpty();
    }

    /** The matching user, a registered one first. */
    static User findUser(String phone, String cc) {
        User found = null;
        for (User u : users.values())
            if (sameNumber(u, phone, cc) && (found == null || u.registered && !found.registered)) found = u;
        return found;
    }

    static String lastText(String phone) {
        for (int i = texts.size() - 1; i >= 0; i--) {
            String[] t = texts.get(i);
            Set<String> f = forms(t[0], t[1]);
            f.retainAll(forms(phone, ""));
            if (!f.isEmpty()) return t[2];
        }
        return null;
    }

    private static void sendCode(User u) {
        u.code = String.valueOf(1000 + RND.nextInt(9000));
        String msg = "Your verification code is " + u.code;
        texts.add(new String[] {u.phone, u.cc, msg});
        // The code is never sent to a phone. It is only kept in texts, where lastText finds the
        // newest one for a number, and printed to standard output.
        System.out.println("[sms to +" + u.cc + " " + u.phone + "] " + msg);
    }

    // ---- JSON of the state ----

    static String photoUrl(String photo) { return photo == null ? NO_PHOTO : BASE + "/photos/" + photo; }

    static Json.Raw userJson(User u) {
        return Json.obj("id", u.id, "name", u.name, "phone_number", u.phone, "country_code", u.cc,
                "photo_url", photoUrl(u.photo), "verified", u.verified,
                // the app takes the mere presence of these keys as "linked"
                "facebook", u.fbToken != null ? true : null, "twitter", u.twKey != null ? true : null);
    }

    static Json.Raw playerJson(Player p, boolean withTarget) {
        User u = p.user;
        return Json.obj("id", p.id, "status", p.status, "latitude", p.lat, "longitude", p.lng, "creator", p.creator,
                "geocode", p.geocode, "last_updated", p.updated, "user_id", u.id, "name", u.name,
                "phoneNumber", u.phone, "photoUrl", photoUrl(u.photo),
                "user_twitter_handle", u.twKey == null ? null : Services.screenName(u.twKey),
                "user_country_code", u.cc,
                "currentTarget", withTarget && p.target != null ? playerJson(p.target, false) : null);
    }

    static Json.Raw killPart(Player p) {
        return Json.obj("id", p.id, "status", p.status, "name", p.user.name, "user_id", p.user.id, "photoUrl", photoUrl(p.user.photo));
    }

    static Json.Raw gameJson(Game g) {
        List<Object> ps = new ArrayList<>(), ks = new ArrayList<>();
        for (Player p : g.players) ps.add(playerJson(p, true));
        for (Kill k : g.kills)
            ks.add(Json.obj("kill_id", k.id, "killer", killPart(k.killer), "dead_guy", killPart(k.dead), "latitude", k.lat,
                    "longitude", k.lng, "status", "confirmed", "photoUrl", photoUrl(k.photo), "message", k.message,
                    "create_date", k.created, "geocode", k.geocode));
        return Json.obj("id", g.id, "name", g.name, "status", g.status, "last_updated", g.updated,
                "create_date", g.created, "players", Json.arr(ps), "kills", Json.arr(ks));
    }

    static String userInfo(int id) {
        User u = users.get(id);
        if (u == null) return null;
        return Json.obj("id", u.id, "name", u.name, "phone_number", u.phone, "country_code", u.cc,
                "registered", u.registered, "verified", u.verified, "password_set", u.password != null,
                "photo_url", u.photo == null ? null : photoUrl(u.photo),
                "facebook_token", u.fbToken, "twitter_key", u.twKey, "twitter_secret", u.twSecret,
                "android_device_token", u.deviceToken, "android_push_token", u.pushToken,
                "latitude", u.lat, "longitude", u.lng, "geocode", u.geocode).text();
    }

    static String gameInfo(int id) {
        Game g = games.get(id);
        return g == null ? null : gameJson(g).text();
    }

    static Resp photo(String name) {
        if (name.equals("none.png")) return new Resp(200, "image/png", Services.png(64, 64, (x, y) -> 0xb0b0b0), null);
        byte[] b = photos.get(name);
        return b == null ? Resp.text(404, "text/plain", "no such photo") : new Resp(200, "image/jpeg", b, null);
    }

    /** Stores a Base64 (MIME, line-broken) photo; null when there is none. */
    private static String savePhoto(String base64) {
        if (base64 == null || base64.isBlank()) return null;
        byte[] b = Base64.getMimeDecoder().decode(base64);
        if (b.length == 0) return null;
        String name = next() + ".jpg";
        photos.put(name, b);
        return name;
    }

    // ---- requests ----

    private static int next() { return ++seq; }

    private static long now() { return System.currentTimeMillis(); }

    private static Json.Raw fail(String why) { return Json.obj("success", 0, "error", why); }

    private static Json.Raw ok(Object... kv) {
        Object[] all = new Object[kv.length + 2];
        all[0] = "success";
        all[1] = 1;
        System.arraycopy(kv, 0, all, 2, kv.length);
        return Json.obj(all);
    }

    private static Json.Raw withToken(User u) {
        String token = Long.toHexString(RND.nextLong()) + Long.toHexString(RND.nextLong());
        tokens.put(token, u);
        return ok("oauth_key", token, "user", userJson(u));
    }

    private static Double num(String s) {
        try { return s == null || s.isBlank() ? null : Double.valueOf(s); } catch (NumberFormatException e) { return null; }
    }

    private static boolean blank(String s) { return s == null || s.isBlank(); }

    private static final Pattern GAME = Pattern.compile("/v0/game/(\\d+)(?:/(players|join|decline))?");
    private static final Pattern PLAYER = Pattern.compile("/v0/player/(\\d+)(/latlong)?");
    private static final Pattern KILL = Pattern.compile("/v0/game/kill/(\\d+)");
    private static final Pattern SHARE = Pattern.compile("/v0/sharekill/(\\d+)");

    /** The JSON answer to an API call, or null when there is no such call. */
    static Object route(Req r) {
        String m = r.method, p = r.path;
        User me = tokens.get(r.p("oauth_token"));
        switch (m + " " + p) {
            case "POST /v0/signup": return signup(r);
            case "GET /v0/login": {
                for (User u : users.values())
                    if (u.registered && sameNumber(u, r.p("phone"), "") && u.password.equals(r.p("password"))) return withToken(u);
                return fail("wrong phone or password");
            }
            case "GET /v0/resend_verify": {
                User u = r.p("oauth_token") != null ? me : findUser(r.p("phone_number"), "");
                if (u == null || !u.registered) return fail("unknown user");
                sendCode(u);
                return ok();
            }
            case "PUT /v0/verify": { // password reset with a texted code
                User u = findUser(r.p("phone_number"), "");
                if (u == null || !u.registered || u.code == null || !u.code.equals(r.p("verification_code"))) return fail("wrong code");
                if (blank(r.p("password"))) return fail("no password");
                u.password = r.p("password");
                u.verified = true;
                u.code = null;
                return ok();
            }
            case "GET /v1/games": {
                List<Object> list = new ArrayList<>();
                if (me != null)
                    for (Game g : games.values())
                        if (playerOf(g, me) != null) list.add(gameJson(g));
                return Json.arr(list);
            }
        }
        if (me == null) return fail("unknown oauth_token");
        switch (m + " " + p) {
            case "PUT /v1/verify": {
                if (me.code == null || !me.code.equals(r.p("verification_code"))) return fail("wrong code");
                me.verified = true;
                me.code = null;
                return ok("user", userJson(me));
            }
            case "POST /v0/user": return updateUser(r, me);
            case "PUT /v0/user/unlink_twitter": me.twKey = me.twSecret = null; return ok("user", userJson(me));
            case "PUT /v0/user/unlink_facebook": me.fbToken = null; return ok("user", userJson(me));
            case "POST /v0/game": return createGame(r, me);
        }
        Matcher k = KILL.matcher(p), g = GAME.matcher(p), pl = PLAYER.matcher(p), s = SHARE.matcher(p);
        if (k.matches() && m.equals("POST")) return kill(r, me, players.get(Integer.valueOf(k.group(1))));
        if (g.matches()) return game(r, me, games.get(Integer.valueOf(g.group(1))), g.group(2));
        if (pl.matches()) return player(r, me, players.get(Integer.valueOf(pl.group(1))), pl.group(2) != null);
        if (s.matches() && m.equals("POST")) return share(r, me, kills.get(Integer.valueOf(s.group(1))));
        return null;
    }

    private static Object signup(Req r) {
        String cc = digits(r.p("country_code")), phone = national(r.p("phone"), cc);
        if (phone.isEmpty() || blank(r.p("name")) || blank(r.p("password"))) return fail("phone, name and password are needed");
        User u = findUser(phone, cc);
        if (u != null && u.registered) return fail("phone number already registered");
        if (u == null) { // else an invited number signs up: it takes over that user and its invitations
            u = new User();
            u.id = next();
            users.put(u.id, u);
        }
        u.registered = true;
        u.phone = phone;
        u.cc = cc;
        u.name = r.p("name").trim();
        u.password = r.p("password");
        u.photo = savePhoto(r.p("photo"));
        sendCode(u);
        return withToken(u);
    }

    private static Object updateUser(Req r, User me) {
        if (r.p("phone_number") != null) {
            String phone = national(r.p("phone_number"), me.cc);
            User other = findUser(phone, me.cc);
            if (phone.isEmpty() || other != null && other != me && other.registered) return fail("phone number taken");
            me.phone = phone;
        }
        if (!blank(r.p("name"))) me.name = r.p("name").trim();
        if (r.p("android_device_token") != null) me.deviceToken = r.p("android_device_token");
        if (r.p("android_push_token") != null) me.pushToken = r.p("android_push_token");
        if (!blank(r.p("facebook_token"))) me.fbToken = r.p("facebook_token");
        if (!blank(r.p("twitter_key")) && !blank(r.p("twitter_secret"))) {
            me.twKey = r.p("twitter_key");
            me.twSecret = r.p("twitter_secret");
        }
        return ok("user", userJson(me));
    }

    static Player playerOf(Game g, User u) {
        for (Player p : g.players) if (p.user == u) return p;
        return null;
    }

    private static Player addPlayer(Game g, User u, String status) {
        Player p = new Player();
        p.id = next();
        p.game = g;
        p.user = u;
        p.status = status;
        p.updated = now();
        g.players.add(p);
        return p;
    }

    /** The user an invitation names: a known number, else a new unregistered user. */
    private static User invitee(String number, boolean hasCountryCode, String name, User inviter) {
        String cc = hasCountryCode ? "" : inviter.cc;
        User u = findUser(number, cc);
        if (u == null) {
            u = new User();
            u.id = next();
            u.phone = digits(number);
            u.cc = cc;
            u.name = blank(name) ? u.phone : name.trim();
            users.put(u.id, u);
        }
        return u;
    }

    private static long count(Game g, String status) {
        return g.players.stream().filter(p -> p.status.equals(status)).count();
    }

    @SuppressWarnings("unchecked")
    private static Object createGame(Req r, User me) {
        Object list;
        try { list = Json.parse(r.p("players") == null ? "" : r.p("players")); } catch (RuntimeException e) { return fail("players is not JSON: " + e.getMessage()); }
        if (!(list instanceof List)) return fail("players must be a list");
        List<User> invited = new ArrayList<>();
        for (Object o : (List<Object>) list) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> inv = (Map<String, Object>) o;
            String number = digits(String.valueOf(inv.get("number")));
            if (number.isEmpty()) continue;
            User u = invitee(number, "true".equals(String.valueOf(inv.get("has_country_code"))), (String) inv.get("name"), me);
            if (u != me && !invited.contains(u)) invited.add(u);
        }
        if (invited.size() < 2) return fail("invite at least two other players");
        Game g = new Game();
        g.id = next();
        g.name = me.name + "'s game";
        g.status = "pending";
        g.created = g.updated = now();
        Player c = addPlayer(g, me, "alive");
        c.creator = true;
        setPlace(c, r);
        for (User u : invited) addPlayer(g, u, "pending");
        games.put(g.id, g);
        for (Player p : g.players) players.put(p.id, p);
        return ok("game", gameJson(g));
    }

    private static void setPlace(Player p, Req r) {
        Double lat = num(r.p("latitude")), lng = num(r.p("longitude"));
        if (lat == null || lng == null) return;
        p.lat = p.user.lat = lat;
        p.lng = p.user.lng = lng;
        p.geocode = p.user.geocode = r.p("geocode");
        p.updated = now();
    }

    private static Object game(Req r, User me, Game g, String action) {
        Player mine = g == null ? null : playerOf(g, me);
        if (mine == null) return fail("not a player of that game");
        boolean open = g.status.equals("pending") || g.status.equals("ready");
        String call = r.method + " " + (action == null ? "" : action);
        switch (call) {
            case "PUT players": {
                if (!mine.creator || !open) return fail("only the creator adds players before the start");
                String number = digits(r.p("number"));
                if (number.isEmpty()) return fail("no number");
                User u = invitee(number, "true".equals(r.p("has_country_code")), r.p("name"), me);
                if (playerOf(g, u) != null) return fail("already in this game");
                Player added = addPlayer(g, u, "pending");
                players.put(added.id, added);
                break;
            }
            case "PUT join":
                if (!open || !mine.status.equals("pending")) return fail("nothing to join");
                mine.status = "alive";
                mine.updated = now();
                setPlace(mine, r);
                if (count(g, "alive") >= 3) g.status = "ready";
                break;
            case "PUT decline":
                if (!open || !mine.status.equals("pending")) return fail("nothing to decline");
                mine.status = "declined";
                break;
            case "PUT ": { // start
                if (!mine.creator || !g.status.equals("ready")) return fail("only the creator starts a ready game");
                List<Player> ring = new ArrayList<>();
                for (Player p : g.players) {
                    if (p.status.equals("pending")) p.status = "declined";
                    if (p.status.equals("alive")) ring.add(p);
                }
                for (int i = 0; i < ring.size(); i++) ring.get(i).target = ring.get((i + 1) % ring.size());
                g.status = "started";
                break;
            }
            case "DELETE ": // disband
                if (!mine.creator || !open) return fail("only the creator disbands before the start");
                g.status = "deleted";
                break;
            default:
                return null;
        }
        g.updated = now();
        return ok("game", gameJson(g));
    }

    /** Takes a player out of the ring; the game is complete when one is left alive. */
    private static void eliminate(Player p) {
        Game g = p.game;
        p.status = "dead";
        p.updated = now();
        for (Player q : g.players)
            if (q.target == p) q.target = p.target == q ? null : p.target;
        p.target = null;
        if (count(g, "alive") <= 1) {
            g.status = "complete";
            for (Player q : g.players) q.target = null;
        }
        g.updated = now();
    }

    private static Object player(Req r, User me, Player p, boolean latlong) {
        if (p == null || p.user != me) return fail("not your player");
        if (latlong && r.method.equals("PUT")) {
            if (num(r.p("latitude")) == null || num(r.p("longitude")) == null) return fail("no location");
            setPlace(p, r);
            return ok("player", playerJson(p, false));
        }
        if (latlong || !r.method.equals("DELETE")) return null;
        if (!p.game.status.equals("started") || !p.status.equals("alive")) return fail("only a living player of a started game quits");
        eliminate(p);
        return ok("game", gameJson(p.game));
    }

    private static Object kill(Req r, User me, Player dead) {
        if (dead == null) return fail("no such player");
        Game g = dead.game;
        Player killer = playerOf(g, me);
        if (!g.status.equals("started") || killer == null || !killer.status.equals("alive") || killer.target != dead)
            return fail("that player is not your target");
        Kill k = new Kill();
        k.id = next();
        k.killer = killer;
        k.dead = dead;
        k.lat = num(r.p("latitude"));
        k.lng = num(r.p("longitude"));
        k.geocode = r.p("geocode");
        k.message = r.p("message") == null ? "" : r.p("message");
        k.photo = savePhoto(r.p("photo"));
        k.created = now();
        g.kills.add(k);
        kills.put(k.id, k);
        if (k.lat != null && k.lng != null) setPlace(killer, r);
        eliminate(dead);
        return ok("game", gameJson(g));
    }

    private static Object share(Req r, User me, Kill k) {
        if (k == null || playerOf(k.killer.game, me) == null) return fail("no such kill in your games");
        boolean fb = "true".equals(r.p("facebook")), tw = "true".equals(r.p("twitter"));
        if (!fb && !tw) return fail("no network chosen");
        lastShare = Json.obj("kill_id", k.id, "user_id", me.id, "message", r.p("message"), "facebook", fb, "twitter", tw).text();
        // The share is only kept in lastShare and printed. Nothing is posted to Facebook or
        // Twitter, even when a network is chosen.
        System.out.println("[share] " + lastShare);
        return ok();
    }
}

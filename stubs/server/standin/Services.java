// Stand-in for Google's static-map and reverse-geocoding services and Twitter's OAuth 1.0a
// endpoints (request_token, authorize, access_token) as the signpost library calls them.
// Answers are computed from the request: made-up addresses and map images from the coordinates,
// tokens and verifiers issued and checked in memory. Signatures are accepted unchecked.
package standin;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntBinaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import standin.StandInServer.Req;
import standin.StandInServer.Resp;

final class Services {
    private static final SecureRandom RND = new SecureRandom();
    /** request token -> {secret, callback, verifier}; access token -> {secret, user id, screen name}. */
    private static final Map<String, String[]> requestTokens = new HashMap<>(), accessTokens = new HashMap<>();
    private static int twitterUsers;

    static void reset() {
        requestTokens.clear();
        accessTokens.clear();
    }

    // ---- Google ----

    /** Reverse geocoding: a made-up but repeatable address for a 100 m grid cell around latlng. */
    static Resp geocode(Req r) {
        double lat, lng;
        try {
            String[] ll = r.p("latlng").split(",");
            lat = Double.parseDouble(ll[0].trim());
            lng = Double.parseDouble(ll[1].trim());
        } catch (RuntimeException e) {
            return Resp.json(Json.obj("status", "INVALID_REQUEST", "results", Json.arr(List.of())));
        }
        // Unlike Google's geocoder, this never asks for an API key and always returns exactly one
        // result, whose geometry repeats the requested coordinates rather than the address's own
        // position.
        long la = Math.round(lat * 1000), lo = Math.round(lng * 1000);
        String number = String.valueOf(1 + Math.floorMod(la * 31 + lo, 200));
        String cell = "Cell " + Math.floorMod(la, 100) + "-" + Math.floorMod(lo, 100);
        String postcode = String.valueOf(10000 + Math.floorMod(la * 7919 + lo * 104729, 90000));
        Json.Raw components = Json.arr(List.of(
                component(number, "street_number"), component("Grid Street", "route"), component(cell, "locality"),
                component(postcode, "postal_code"), component("Standland", "country")));
        String address = number + " Grid Street, " + cell + " " + postcode + ", Standland";
        Json.Raw result = Json.obj("formatted_address", address, "address_components", components,
                "geometry", Json.obj("location", Json.obj("lat", lat, "lng", lng)));
        return Resp.json(Json.obj("status", "OK", "results", Json.arr(List.of(result))));
    }

    private static Json.Raw component(String name, String type) {
        return Json.obj("long_name", name, "short_name", name, "types", Json.arr(List.of(type)));
    }

    /** A static map: a plain grid of the requested size, tinted by the centre, with a red dot when markers are asked for. */
    static Resp staticMap(Req r) {
        // A missing or malformed size falls back to 240x240 here, whereas Google's Static Maps API
        // refuses a request without a valid size; no API key is read either.
        int w = 240, h = 240;
        Matcher size = Pattern.compile("(\\d+)x(\\d+)").matcher(r.p("size") == null ? "" : r.p("size"));
        if (size.matches()) {
            w = Math.max(1, Math.min(640, Integer.parseInt(size.group(1))));
            h = Math.max(1, Math.min(640, Integer.parseInt(size.group(2))));
        }
        int tint = Math.floorMod(String.valueOf(r.p("center")).hashCode(), 48);
        int bg = (0xd0 + tint / 3) << 16 | 0xe0 << 8 | (0xc0 + tint), cx = w / 2, cy = h / 2;
        int dot = r.p("markers") == null ? -1 : Math.max(4, Math.min(w, h) / 24);
        return new Resp(200, "image/png", png(w, h, (x, y) ->
                dot > 0 && (x - cx) * (x - cx) + (y - cy) * (y - cy) <= dot * dot ? 0xe02020 : x % 32 == 0 || y % 32 == 0 ? 0xffffff : bg), null);
    }

    /** An 8-bit RGB PNG whose pixel colours (0xRRGGBB) come from rgb(x, y). */
    static byte[] png(int w, int h, IntBinaryOperator rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) {
                        int c = rgb.applyAsInt(x, y);
                        z.write(c >> 16);
                        z.write(c >> 8);
                        z.write(c);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- Twitter OAuth 1.0a ----

    private static String random() { return Long.toHexString(RND.nextLong() & Long.MAX_VALUE); }

    static String verifierFor(String requestToken) {
        String[] t = requestTokens.get(requestToken);
        return t == null ? null : t[2];
    }

    static String screenName(String accessToken) {
        String[] t = accessTokens.get(accessToken);
        return t == null ? null : t[2];
    }

    static Resp twitter(Req r) {
        Map<String, String> oauth = new HashMap<>(r.params);
        String auth = r.header("Authorization");
        if (auth != null) {
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
            while (m.find()) oauth.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        String token = oauth.get("oauth_token");
        String[] req = token == null ? null : requestTokens.get(token);
        switch (r.method + " " + r.path) {
            case "POST /oauth/request_token": {
                if (oauth.get("oauth_consumer_key") == null || oauth.get("oauth_callback") == null)
                    return Resp.text(401, "text/plain", "oauth_consumer_key and oauth_callback are required");
                String t = "rt" + random(), secret = random();
                requestTokens.put(t, new String[] {secret, oauth.get("oauth_callback"), String.valueOf(100000 + RND.nextInt(900000))});
                return Resp.text(200, "application/x-www-form-urlencoded", "oauth_token=" + t + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
            }
            case "GET /oauth/authorize": { // the user approves at once: back to the app's callback with the verifier
                if (req == null) return Resp.text(404, "text/html", "<html><body>Unknown request token.</body></html>");
                String back = req[1] + (req[1].contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + req[2];
                return new Resp(302, "text/html", ("<html><body><a href=\"" + back + "\">Authorized</a></body></html>").getBytes(StandardCharsets.UTF_8), back);
            }
            case "POST /oauth/access_token": {
                if (req == null || !req[2].equals(oauth.get("oauth_verifier")))
                    return Resp.text(401, "text/plain", "Invalid request token or verifier");
                requestTokens.remove(token);
                // Every completed exchange creates a new user from a counter, so the same person
                // signing in twice gets two ids and screen names here, unlike Twitter, which
                // returns the account's own id each time.
                int id = ++twitterUsers;
                String t = id + "-at" + random(), secret = random(), name = "assassin" + id;
                accessTokens.put(t, new String[] {secret, String.valueOf(id), name});
                return Resp.text(200, "application/x-www-form-urlencoded", "oauth_token=" + t + "&oauth_token_secret=" + secret + "&user_id=" + id + "&screen_name=" + name);
            }
            default:
                return Resp.text(404, "text/plain", "no such call");
        }
    }
}

/*
 * Stand-in for the game's own server (sign-in, constants, channels, and the kits' servers as they
 * join): one HTTP server on 127.0.0.1 with a free port that keeps its state in memory (players,
 * devices, tokens, channel bindings) and answers from its input. Not the real server.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class GameServer {
    /** A player the server knows. */
    public static class Player {
        public final String playerID;
        public String gameToken;
        public String region = "KR";
        public String countryCode = "KR";
        public String city = "Seoul";

        Player(String playerID) {
            this.playerID = playerID;
        }
    }

    /** One request as a route sees it. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers = new HashMap<>();
        public final byte[] body;
        /** The caller's address. */
        public final String remoteAddress;

        Request(HttpExchange exchange) throws IOException {
            remoteAddress = exchange.getRemoteAddress().getAddress().getHostAddress();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = override != null ? override : exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
            query = parseForm(exchange.getRequestURI().getRawQuery());
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
            }
            body = readAll(exchange.getRequestBody());
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JSONObject json() throws JSONException {
            return body.length == 0 ? new JSONObject() : new JSONObject(text());
        }

        /** A query value, or the form body's. */
        public String param(String key) {
            String value = query.get(key);
            return value != null ? value : parseForm(text()).get(key);
        }
    }

    /** Answers a request: a status and a body. */
    public interface Route {
        Object handle(Request request) throws Exception;
    }

    /** A route's answer with another status than 200. */
    public static class Answer {
        final int status;
        final Object body;

        public Answer(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    public final Map<String, Player> players = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, String> devices = Collections.synchronizedMap(new HashMap<>());
    /** Play Games Recall session → player id; a device that recalls it signs in as that player. */
    public final Map<String, String> recall = Collections.synchronizedMap(new HashMap<>());
    /** channel code → channel account id → player id. */
    public final Map<String, Map<String, String>> channels = Collections.synchronizedMap(new HashMap<>());
    /** The constants every session loads; URL keys point back at this server. */
    public final Map<String, String> constants = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Each log the log kit sent (the entries of I_LogDes), in order. */
    public final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<>());
    /** The log contexts by key. */
    public final Map<String, JSONObject> logContexts = Collections.synchronizedMap(new HashMap<>());
    /** Adds a web-page pop-up at a location; its page is /promotion/&lt;seq&gt;. */
    public void addPromotion(int seq, int location) throws JSONException {
        promotions.add(new JSONObject().put("seq", seq).put("webViewLoc", location).put("webViewTypeCd", "1")
                .put("fileUrl", url() + "/promotion/" + seq).put("exposureType", "PID"));
    }

    /** The promotion pop-ups the marblepop answer lists (seq, webViewLoc, webViewTypeCd, fileUrl, ...). */
    public final List<JSONObject> promotions = Collections.synchronizedList(new ArrayList<>());
    /** A 2x2 blue PNG, the image of every banner. */
    static final byte[] IMAGE = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR42mMQTT0ARAwQCgAfugTpZ0GIvQAAAABJRU5ErkJggg==");
    /** An e-mail account: its user key, tokens and recovery address. */
    public static class EmailAccount {
        public final String email;
        public final String userKey = UUID.randomUUID().toString().replace("-", "");
        public String accessToken;
        public String refreshToken;
        public String subMailAddress = "";

        EmailAccount(String email) {
            this.email = email;
        }

        void renew(GameServer server) {
            server.emailTokens.remove(accessToken);
            server.emailRefreshTokens.remove(refreshToken);
            accessToken = UUID.randomUUID().toString().replace("-", "");
            refreshToken = UUID.randomUUID().toString().replace("-", "");
            server.emailTokens.put(accessToken, this);
            server.emailRefreshTokens.put(refreshToken, this);
        }
    }

    public final Map<String, EmailAccount> emailAccounts = Collections.synchronizedMap(new HashMap<>());
    final Map<String, EmailAccount> emailTokens = Collections.synchronizedMap(new HashMap<>());
    final Map<String, EmailAccount> emailRefreshTokens = Collections.synchronizedMap(new HashMap<>());

    /** The account of this address (made on its first sign-in), with fresh tokens. */
    EmailAccount emailAccount(String email) {
        EmailAccount account = emailAccounts.computeIfAbsent(email, EmailAccount::new);
        account.renew(this);
        return account;
    }

    /** The push devices of each player by registration id: what they registered and their allow flags. */
    public final Map<String, Map<String, JSONObject>> pushDevices = Collections.synchronizedMap(new HashMap<>());

    static final byte[] IAP_KEY = "lin2ws-iap-key-1".getBytes(StandardCharsets.UTF_8);
    static final byte[] IAP_IV = "lin2ws-iap-iv-01".getBytes(StandardCharsets.UTF_8);
    /** The items the billing server sells (itemId, productId, title, priceAmountMicros, currency). */
    public final List<JSONObject> skus = Collections.synchronizedList(new ArrayList<>());
    /** The purchases the billing server started, by transaction id, with their status. */
    public final Map<Long, JSONObject> transactions = Collections.synchronizedMap(new LinkedHashMap<>());

    public void addSku(String itemId, String productId, long priceAmountMicros, String currency) throws JSONException {
        skus.add(new JSONObject().put("itemId", itemId).put("productId", productId).put("title", itemId)
                .put("priceAmountMicros", priceAmountMicros).put("currency", currency).put("type", "inapp"));
    }

    /**
     * 0 when the store receipt is the one started for the player: same product and profile, the
     * account id is the player's under the billing key; then the transaction is verified.
     */
    private int verify(String playerId, JSONObject purchase) throws JSONException {
        JSONObject transaction = transactions.get(purchase.getLong("transactionId"));
        if (transaction == null || !transaction.getString("playerId").equals(playerId)) return 2001;
        if ("verified".equals(transaction.optString("status"))) return 0;
        if (!"initialized".equals(transaction.optString("status"))) return 2003;
        JSONObject receipt = new JSONObject(purchase.optString("receipt", "{}"));
        if (!transaction.getString("productId").equals(receipt.optString("productId"))
                || !transaction.getString("profileId").equals(receipt.optString("obfuscatedProfileId"))) return 2004;
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(IAP_KEY, "AES"), new javax.crypto.spec.IvParameterSpec(IAP_IV));
            byte[] account = cipher.doFinal(java.util.Base64.getDecoder().decode(receipt.optString("obfuscatedAccountId")));
            if (!new String(account, StandardCharsets.UTF_8).equals(playerId)) return 2005;
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            return 2005;
        }
        transaction.put("status", "verified").put("purchase", purchase);
        return 0;
    }

    /** The account-transfer codes: code → {playerID, accessKey, moved}. */
    public final Map<String, JSONObject> ja1Codes = Collections.synchronizedMap(new LinkedHashMap<>());

    String ja1CodeOf(String playerID) {
        synchronized (ja1Codes) {
            for (Map.Entry<String, JSONObject> held : ja1Codes.entrySet()) {
                if (held.getValue().optString("playerID").equals(playerID)) return held.getKey();
            }
        }
        return null;
    }

    /** The number the game shows for a player. */
    public long seqOf(String playerID) {
        return Long.parseLong(playerID.substring(0, 12), 16) % 1_000_000_000L;
    }

    /** Each device's answer to each term ("deviceKey/term"). */
    public final Map<String, Boolean> terms = Collections.synchronizedMap(new HashMap<>());
    /** The images attached to inquiries, by file name. */
    public final Map<String, byte[]> uploads = Collections.synchronizedMap(new HashMap<>());
    /** The game code of the last session that loaded the constants. */
    public volatile String gameCode;
    /** While set, every request is answered 503. */
    public volatile boolean refuse;

    public GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::dispatch);
        constants.put("gatewayUrl", url());
        constants.put("gatewayUrl_auth", url());
        constants.put("loggerUrl", url() + "/logger");
        constants.put("logUrl", url() + "/log");
        constants.put("logContextUrl", url() + "/logcontext");
        for (String page : new String[]{"notice", "forum", "terms", "guide"}) constants.put(page + "Url", url() + "/" + page);
        constants.put("termsAgreeUrl", url() + "/terms/agree");
        constants.put("marblePopUrl", url() + "/marblepop");
        constants.put("reviewInfoPath", "/review/v2/goodReview");
        constants.put("couponUrl", url() + "/coupon");
        constants.put("popupInfoUrl", url() + "/popup");
        constants.put("gatewayUrl_push", url());
        constants.put("iapUrl", url() + "/iap");
        constants.put("JAAuthUrl", url());
        constants.put("iapKey", java.util.Base64.getEncoder().encodeToString(IAP_KEY));
        constants.put("iapIv", java.util.Base64.getEncoder().encodeToString(IAP_IV));
        constants.put("emailAuthViewUrl", url());
        constants.put("gatewayUrl_emailauth", url());
        constants.put("emailAuthUrl", url() + "/emailauth/v1");
        constants.put("showRecoveryEmail", "true");
        constants.put("recoveryEmailIntervalHour", "1");
        constants.put("consultUrl", url() + "/consult");
        constants.put("consultUploadUrl", url() + "/consult/upload");
        constants.put("reviewConsultUrl", url() + "/review/consult");
        constants.put("gameInfoUrl", url() + "/gameinfo");
        constants.put("termsStatusUrl", url() + "/terms/status");
        route("GET /constants", r -> ok(gameCode = r.param("gameCode")).put("constants", new JSONObject(constants))
                .put("clientIP", r.remoteAddress).put("countryCode", "KR"));
        route("POST /mobileauth/v2/signin", this::signIn);
        route("GET /mobileauth/v2/channels/*/players", r -> {
            String playerID = bindings(segment(r.path, 3)).get(r.param("channelID"));
            return ok().put("playerID", playerID == null ? "" : playerID);
        });
        route("POST /mobileauth/v2/players/*/channels/*", this::setChannel);
        route("POST /mobileauth/v2/players/google/recall/*", r -> {
            recall.put(r.headers.get("recallsessionid"), segment(r.path, 5));
            return ok();
        });
        route("GET /mobileauth/v2/players/google/recall/deviceKey/*", r -> {
            String playerID = recall.get(r.headers.get("recallsessionid"));
            if (playerID != null) devices.put(segment(r.path, 6), playerID);
            return ok().put("resultData", new JSONObject().put("playerId", playerID == null ? "" : playerID));
        });
        route("POST /logger", r -> "OK");
        route("GET /notice", r -> page("Notice: " + r.param("type"), link("close", "", "Close")));
        route("GET /forum", r -> page("Forum: " + r.param("board") + (r.param("character") == null ? "" : " of " + r.param("character")),
                link("close", "", "Close")));
        route("GET /guide", r -> page("Game guide", link("reward", "", "Get the reward") + link("close", "", "Close")));
        route("GET /terms", r -> {
            String term = r.param("term");
            if (term != null) {
                return page("Terms: " + term, link("close", "resultCode=0&" + term + "=true", "Agree")
                        + link("close", "resultCode=2&" + term + "=false", "Disagree"));
            }
            return page("Terms of service", link("close", "resultCode=0&game_news_and_offers_ko=true", "Agree to all")
                    + link("close", "resultCode=0&game_news_and_offers_ko=false", "Agree to the required terms")
                    + link("close", "resultCode=2", "Disagree"));
        });
        route("POST /terms/agree", r -> {
            JSONObject body = r.json();
            JSONObject agreements = body.getJSONObject("agreements");
            for (java.util.Iterator<String> keys = agreements.keys(); keys.hasNext(); ) {
                String term = keys.next();
                terms.put(body.getString("deviceKey") + "/" + term, agreements.getBoolean(term));
            }
            return ok();
        });
        route("GET /marblepop", r -> new JSONObject().put("resCode", 0)
                .put("webView", new JSONObject().put("webViews", new JSONArray(promotions)))
                .put("exitView", new JSONObject().put("game", new JSONObject().put("seq", 7)
                        .put("imgUrl", url() + "/image/exit.png").put("link", "http://[run]" + r.param("gameCode") + "2"))));
        route("GET /image/*", r -> IMAGE);
        route("POST /popup/v5/marblePop", r -> {
            JSONArray located = new JSONArray();
            synchronized (promotions) {
                for (JSONObject promotion : promotions) {
                    if (promotion.optInt("webViewLoc") == r.json().optInt("location")) located.put(promotion);
                }
            }
            return new JSONObject().put("resCode", 0).put("webView", new JSONObject().put("webViews", located));
        });
        route("GET /promotion/*", r -> page("Promotion " + segment(r.path, 1),
                gameLink("iap/purchase?productCode=gem_100&trackingId=t" + segment(r.path, 1), "Buy")));
        route("GET /review/v2/goodReview", r -> byToken(r.param("playerId"), r.headers.get("gametoken")) == null
                ? error(1009, "The game token is not valid")
                : ok().put("open", true).put("accessCount", 0).put("version", 1).put("bgImgUrl", url() + "/image/review.png")
                .put("title", "Enjoying the game?").put("description", "Tell us what you think.")
                .put("buttonMarket", "Review").put("buttonOpinion", "Opinion").put("buttonLater1", "Later")
                .put("rewardTitle", "Thank you!").put("rewardDesc", "Your reward is in the mailbox.").put("buttonClose", "OK")
                .put("marketUrl", new JSONObject().put("googlePackage", "com.zalvovan." + r.param("gameCode"))));
        route("GET /coupon", r -> page("Coupon", gameLink("app.event.manager/purchase?resultCode=0", "Use")
                + gameLink("coupon/close", "Close")));
        route("GET /consult", r -> page("Customer support: " + r.param("urlparam") + " of " + r.param("pinId"),
                gameLink("nmwebview/reward", "Get the reward")));
        route("POST /consult/upload", r -> {
            JSONObject body = r.json();
            if (byToken(body.optString("playerID"), r.headers.get("gametoken")) == null) return error(1009, "The game token is not valid");
            uploads.put(body.getString("fileName"), java.util.Base64.getDecoder().decode(body.getString("data")));
            return ok().put("url", url() + "/consult/files/" + body.getString("fileName"));
        });
        route("GET /review/consult/game/*/reply", r -> page("Your opinion", link("close", "resultCode=1", "Send")
                + link("close", "", "Close")));
        route("GET /gameinfo", r -> new JSONObject().put("packageName", "com.zalvovan." + r.param("gameCode"))
                .put("downloadUrl", "market://details?id=com.zalvovan." + r.param("gameCode")));
        route("GET /emailauth/login", r -> page("E-mail sign-in",
                "<p><a href=\"" + url() + "/emailauth/signin?email=player%40example.com\">Sign in</a></p>" + link("close", "", "Cancel")));
        route("GET /emailauth/signin", r -> {
            EmailAccount account = emailAccount(r.param("email"));
            return page("Signed in as " + account.email, link("authenticate", "resultCode=0&loginType=1&emailAddress="
                    + java.net.URLEncoder.encode(account.email, StandardCharsets.UTF_8) + "&userKey=" + account.userKey
                    + "&accessToken=" + account.accessToken + "&refreshToken=" + account.refreshToken + "&expiresIn=3600", "Continue"));
        });
        route("GET /emailauth/manage", r -> {
            EmailAccount account = emailTokens.get(r.param("accessToken"));
            if (account == null) return new Answer(401, page("Not signed in", ""));
            return page("Account settings of " + account.email, "<form action=\"" + url() + "/emailauth/recovery\"><input type=\"hidden\""
                    + " name=\"accessToken\" value=\"" + account.accessToken + "\"><input type=\"email\" name=\"email\">"
                    + "<input type=\"submit\" value=\"Add a recovery e-mail\"></form>" + link("close", "", "Close"));
        });
        route("GET /emailauth/recovery", r -> {
            EmailAccount account = emailTokens.get(r.param("accessToken"));
            if (account == null) return new Answer(401, page("Not signed in", ""));
            if (r.param("email") == null) return new Answer(400, page("No e-mail address given", ""));
            account.subMailAddress = r.param("email");
            return page("Recovery e-mail set", link("close", "", "Close"));
        });
        route("POST /oauth2/oauth/email/access_token", r -> {
            EmailAccount account = "jwt".equals(r.param("token_type")) ? emailTokens.get(r.param("token")) : emailRefreshTokens.get(r.param("token"));
            if (account == null) return new JSONObject().put("errorCode", 4001).put("error_description", "The token is not valid");
            account.renew(this);
            return new JSONObject().put("errorCode", 0).put("access_token", account.accessToken).put("refresh_token", account.refreshToken)
                    .put("user_key", account.userKey).put("expires_in", 3600);
        });
        route("POST /accounts/1.1/email/user/get-profile", r -> {
            EmailAccount account = emailTokens.get(r.param("accessToken"));
            if (account == null) return new JSONObject().put("resultCode", 401).put("resultMessage", "The token is not valid");
            return new JSONObject().put("resultCode", 200).put("resultData", new JSONObject().put("userKey", account.userKey)
                    .put("mailAddress", account.email).put("subMailAddress", account.subMailAddress).put("passwordYn", "N"));
        });
        route("GET /emailauth/v1/email/user", r -> new JSONObject().put("resultCode",
                emailAccounts.containsKey(r.param("mailAddress")) ? 20001 : 20000));
        route("POST /push/v4/devices", r -> {
            JSONObject body = r.json();
            if (byToken(body.optString("playerId"), r.headers.get("accesstoken")) == null) return new Answer(401, error(1009, "The game token is not valid"));
            Map<String, JSONObject> devices = pushDevices.computeIfAbsent(body.getString("playerId"), p -> Collections.synchronizedMap(new HashMap<>()));
            if ("D".equals(body.optString("operateType"))) devices.remove(body.getString("registrationId"));
            else devices.put(body.getString("registrationId"), body);
            return ok();
        });
        route("PATCH /push/v3/players/*/devices/*", r -> {
            if (byToken(segment(r.path, 3), r.headers.get("accesstoken")) == null) {
                return new JSONObject().put("error_code", 1009).put("error_message", "The game token is not valid");
            }
            JSONObject device = pushDevices.getOrDefault(segment(r.path, 3), Collections.emptyMap()).get(segment(r.path, 5));
            if (device == null) return new JSONObject().put("error_code", 404).put("error_message", "The device is not registered");
            JSONObject allow = r.json();
            for (java.util.Iterator<String> keys = allow.keys(); keys.hasNext(); ) {
                String key = keys.next();
                device.put(key, allow.get(key));
            }
            return new JSONObject();
        });
        route("GET /push/channels", r -> ok().put("resultData", new JSONObject().put("gameCode", r.param("gameCode"))
                .put("channelType", "custom").put("channelDefaultLocale", "en").put("channelList", new JSONArray())));
        route("GET /iap/skus", r -> ok().put("skus", new JSONArray(skus)));
        route("POST /iap/skus", r -> ok().put("skus", new JSONArray(skus)));
        route("POST /iap/initialize", r -> {
            JSONObject body = r.json();
            if (byToken(body.optString("playerId"), r.headers.get("gametoken")) == null) return error(1009, "The game token is not valid");
            long transactionId = 1_000_000_000_000L + transactions.size() + 1;
            JSONObject transaction = new JSONObject().put("resCode", 0).put("applicationId", gameCode).put("kind", "D")
                    .put("productId", body.getString("productId")).put("transactionId", transactionId)
                    .put("profileId", body.has("profileId") ? body.getString("profileId") : "profile-" + body.getString("playerId"))
                    .put("playerId", body.getString("playerId")).put("status", "initialized");
            transactions.put(transactionId, transaction);
            return transaction;
        });
        route("POST /iap/preVerify", r -> {
            JSONObject body = r.json();
            if (byToken(body.optString("playerId"), r.headers.get("gametoken")) == null) return error(1009, "The game token is not valid");
            JSONArray purchases = body.getJSONArray("purchases");
            JSONArray results = new JSONArray();
            for (int i = 0; i < purchases.length(); i++) {
                JSONObject purchase = purchases.getJSONObject(i);
                long transactionId = purchase.getLong("transactionId");
                results.put(new JSONObject().put("transactionId", transactionId).put("originalTransactionId", transactionId)
                        .put("result", verify(body.getString("playerId"), purchase)));
            }
            return ok().put("resCode", 0).put("results", results);
        });
        route("POST /iap/remain", r -> {
            JSONArray remain = new JSONArray();
            synchronized (transactions) {
                for (JSONObject transaction : transactions.values()) {
                    if ("verified".equals(transaction.optString("status")) && transaction.optString("playerId").equals(r.json().optString("playerId"))) {
                        remain.put(transaction.getJSONObject("purchase"));
                    }
                }
            }
            return ok().put("transactions", remain);
        });
        route("POST /iap/consume", r -> {
            JSONObject body = r.json();
            if (byToken(body.optString("playerId"), r.headers.get("gametoken")) == null) return error(1009, "The game token is not valid");
            JSONArray ids = body.getJSONArray("transactionIds");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject transaction = transactions.get(ids.getLong(i));
                if (transaction == null || !"verified".equals(transaction.optString("status"))) {
                    return error(2002, "Transaction " + ids.getLong(i) + " is not verified");
                }
            }
            for (int i = 0; i < ids.length(); i++) transactions.get(ids.getLong(i)).put("status", "consumed");
            return ok();
        });
        route("POST /iap/fraud", r -> byToken(r.json().optString("playerId"), r.headers.get("gametoken")) == null
                ? error(1009, "The game token is not valid") : ok());
        route("POST /iap/subscriptions", r -> ok().put("subscriptions", new JSONArray()));
        route("POST /ja1/code/get", r -> {
            String code = ja1CodeOf(r.json().optString("playerID"));
            return code == null ? error(524289, "No code is registered") : ok().put("code", code);
        });
        route("POST /ja1/code/register", r -> {
            JSONObject body = r.json();
            if (byToken(body.optString("playerID"), r.headers.get("gametoken")) == null) return error(1009, "The game token is not valid");
            JSONObject held = ja1Codes.get(body.getString("code"));
            if (held != null && !held.getString("playerID").equals(body.getString("playerID"))) return error(524296, "The code is taken");
            ja1Codes.values().removeIf(c -> c.optString("playerID").equals(body.optString("playerID")));
            ja1Codes.put(body.getString("code"), new JSONObject().put("playerID", body.getString("playerID")).put("accessKey", body.getString("accessKey")));
            return ok();
        });
        route("POST /ja1/code/verify", r -> {
            JSONObject body = r.json();
            JSONObject held = ja1Codes.get(body.getString("code"));
            if (held == null || held.optBoolean("moved")) return error(held == null ? 524289 : 524295, "The code is not usable");
            if (!held.getString("accessKey").equals(body.getString("accessKey"))) return error(524293, "The access key is wrong");
            Player player = players.get(held.getString("playerID"));
            return ok().put("playerID", player.playerID).put("seq", seqOf(player.playerID)).put("region", player.region);
        });
        route("POST /ja1/code/load", r -> {
            JSONObject body = r.json();
            for (Map.Entry<String, JSONObject> held : ja1Codes.entrySet()) {
                String playerID = held.getValue().getString("playerID");
                if (String.valueOf(seqOf(playerID)).equals(body.optString("seq")) && !held.getValue().optBoolean("moved")) {
                    if ("1".equals(body.optString("type"))) held.getValue().put("moved", true);
                    devices.put(body.getString("deviceKey"), playerID);
                    return ok().put("playerID", playerID);
                }
            }
            return error(524289, "No code is registered for the player");
        });
        route("GET /terms/status", r -> {
            Boolean agreed = terms.get(r.param("deviceKey") + "/" + r.param("term"));
            return ok().put("status", agreed == null ? 2 : agreed ? 1 : 0);
        });
        route("POST /log/", this::receiveLogs);
        route("POST /logcontext", r -> {
            JSONObject body = r.json();
            logContexts.put(body.getString("key"), body.getJSONObject("context"));
            return "OK";
        });
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public GameServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a route: "METHOD /path", where * stands for one path segment. */
    public void route(String spec, Route route) {
        routes.put(spec, route);
    }

    public static JSONObject ok() throws JSONException {
        return new JSONObject().put("errorCode", 0);
    }

    private static JSONObject ok(String ignored) throws JSONException {
        return ok();
    }

    public static JSONObject error(int errorCode, String message) throws JSONException {
        return new JSONObject().put("errorCode", errorCode).put("errorMessage", message);
    }

    /** A plain page for the SDK's web view. */
    public static String page(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    /** A link that the web view takes as a command: zalvovan://nmwebview/&lt;command&gt;?query. */
    public static String link(String command, String query, String text) {
        return "<p><a href=\"zalvovan://nmwebview/" + command + (query.isEmpty() ? "" : "?" + query) + "\">" + text + "</a></p>";
    }

    /** A link to the game's own scheme: nm&lt;gameCode&gt;://&lt;target&gt;. */
    public String gameLink(String target, String text) {
        return "<p><a href=\"nm" + gameCode + "://" + target + "\">" + text + "</a></p>";
    }

    public static String segment(String path, int index) {
        return path.split("/")[index + 1];
    }

    public Map<String, String> bindings(String channelCode) {
        synchronized (channels) {
            return channels.computeIfAbsent(channelCode, c -> Collections.synchronizedMap(new HashMap<>()));
        }
    }

    /** A player of another device, as one made by an earlier install. */
    public Player newPlayer(String playerID) {
        Player player = new Player(playerID);
        players.put(playerID, player);
        return player;
    }

    /** The player whose game token this is, or null. */
    public Player byToken(String playerID, String gameToken) {
        Player player = playerID == null ? null : players.get(playerID);
        return player != null && player.gameToken != null && player.gameToken.equals(gameToken) ? player : null;
    }

    /**
     * The device's player, a new one for a new device, or, with a channel account, the player
     * that account is bound to (the device then belongs to it). Each sign-in gets a fresh token.
     */
    private Object signIn(Request request) throws JSONException {
        JSONObject body = request.json();
        String deviceKey = body.optString("deviceKey");
        if (deviceKey.isEmpty()) return error(1001, "deviceKey is missing");
        Player player;
        if (body.has("channelCode")) {
            String bound = bindings(body.getString("channelCode")).get(body.optString("channelID"));
            if (bound == null || !bound.equals(body.optString("playerID"))) return error(3001, "The channel account is not bound to the player");
            player = players.get(bound);
        } else {
            String playerID = devices.get(deviceKey);
            player = playerID == null ? null : players.get(playerID);
            if (player == null) {
                player = new Player(UUID.randomUUID().toString().replace("-", "").toUpperCase());
                players.put(player.playerID, player);
            }
        }
        devices.put(deviceKey, player.playerID);
        player.gameToken = UUID.randomUUID().toString();
        return ok().put("playerID", player.playerID).put("gameToken", player.gameToken).put("region", player.region)
                .put("countryCode", player.countryCode).put("joinedCountryCode", player.countryCode)
                .put("clientIP", request.remoteAddress).put("city", player.city).put("trackingID", "T" + player.playerID);
    }

    /** Keys under which a channel's auth data names its account, in the order they are looked for. */
    public final List<String> channelAccountKeys = new ArrayList<>(Collections.singletonList("googleUserId"));

    /** Binds the account that the auth data names to the player, moving it from any other player. */
    private Object setChannel(Request request) throws JSONException {
        String playerID = segment(request.path, 3);
        String channelCode = segment(request.path, 5);
        if (byToken(playerID, request.headers.get("gametoken")) == null) return error(1009, "The game token is not valid");
        JSONObject authData = request.json().optJSONObject("authData");
        EmailAccount emailAccount = authData == null ? null : emailTokens.get(authData.optString("channelAccessToken"));
        String accountID = emailAccount == null ? null : emailAccount.userKey;
        for (String key : channelAccountKeys) {
            if (accountID != null) break;
            if (authData != null && !authData.optString(key).isEmpty()) {
                accountID = authData.optString(key);
                break;
            }
        }
        if (accountID == null) return error(3002, "The auth data names no channel account");
        if (authData.has("googleUserId") && !authData.optString("googleAuthCode").startsWith("authcode-" + accountID + "-")) {
            return error(3003, "The Play Games auth code is not the account's");
        }
        Map<String, String> bindings = bindings(channelCode);
        synchronized (bindings) {
            bindings.values().remove(playerID);
            bindings.put(accountID, playerID);
        }
        return ok();
    }

    /** A gzipped "body=" JSON envelope whose I_LogDes holds the logs. */
    private Object receiveLogs(Request request) throws IOException, JSONException {
        byte[] body = "gzip".equals(request.headers.get("content-encoding"))
                ? readAll(new GZIPInputStream(new ByteArrayInputStream(request.body))) : request.body;
        String text = new String(body, StandardCharsets.UTF_8);
        JSONArray entries = new JSONObject(text.substring(text.indexOf('=') + 1)).getJSONArray("I_LogDes");
        for (int i = 0; i < entries.length(); i++) logs.add(entries.getJSONObject(i));
        return "OK";
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            requests.add(request.method + " " + request.path);
            Object answer;
            if (refuse) {
                answer = new Answer(503, "Service Unavailable");
            } else {
                Route route = find(request.method, request.path);
                answer = route == null ? new Answer(404, "Not Found") : route.handle(request);
            }
            int status = answer instanceof Answer ? ((Answer) answer).status : 200;
            Object body = answer instanceof Answer ? ((Answer) answer).body : answer;
            byte[] bytes = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", body instanceof JSONObject ? "application/json" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            byte[] bytes = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private Route find(String method, String path) {
        String[] parts = path.split("/");
        synchronized (routes) {
            for (Map.Entry<String, Route> entry : routes.entrySet()) {
                String[] spec = entry.getKey().split(" ", 2);
                String[] specParts = spec[1].split("/");
                if (!spec[0].equals(method) || specParts.length != parts.length) continue;
                boolean match = true;
                for (int i = 0; i < parts.length && match; i++) match = specParts[i].equals("*") || specParts[i].equals(parts[i]);
                if (match) return entry.getValue();
            }
        }
        return null;
    }

    static Map<String, String> parseForm(String form) {
        Map<String, String> values = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) return values;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}

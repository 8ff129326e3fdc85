/*
 * Stand-in for the app's backend (api.tunnelapp.example and api.service.example under /apiV1.0/), which can't be
 * reached here: a small working replacement, JDK only, keeping its accounts in memory. The app reaches it as an
 * HTTP proxy (the JVM's http.proxyHost / http.proxyPort), so the app's URLs stay as written.
 * Mail can't be sent here: each mail is printed and its code kept. Run: java stubs/server/ApiServer.java [port] [minimum version]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Answers each request by the last segment of its path from one synchronized handler, so every
 * endpoint shares the account maps keyed by public key, device MAC and email, plus mailed codes
 * and paid tokens. An account made for a MAC can later take an email through user_key, and login
 * returns its XML only once the mailed code is verified. Unknown endpoints get 404, and all others
 * get 200, even when the body reports a failure.
 */
public class ApiServer {
    static class Account {
        final String publicKey = UUID.randomUUID().toString();
        String accountType = "0";
        final String vpnUser;
        final String vpnPass;
        String email;
        String password;
        String code;
        boolean verified;

        Account(int number, Random random) {
            vpnUser = "vpn" + number;
            vpnPass = Long.toHexString(random.nextLong());
        }

        String xml() {
            return "<account><public_key>" + publicKey + "</public_key><account_type>" + accountType
                    + "</account_type><vpnUSER>" + vpnUser + "</vpnUSER><vpnPASS>" + vpnPass + "</vpnPASS></account>";
        }
    }

    private final HttpServer server;
    private final int minimumVersion;
    private final Random random = new Random();
    private final Map<String, Account> byKey = new HashMap<>();
    private final Map<String, Account> byMac = new HashMap<>();
    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<String, String> mailedCodes = new HashMap<>();
    private final Set<String> paidTokens = new HashSet<>();
    private final List<String> tickets = new ArrayList<>();

    public ApiServer(int port, int minimumVersion) throws IOException {
        this.minimumVersion = minimumVersion;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ApiServer api = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        api.start();
        System.out.println("backend replacement on 127.0.0.1:" + api.port());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The code last mailed to this address, or null. */
    public synchronized String codeMailedTo(String email) {
        return mailedCodes.get(email);
    }

    /** For tests only: Google Play can't confirm a purchase here, so a test marks its token as paid. */
    public synchronized void registerPaidToken(String token) {
        paidTokens.add(token);
    }

    public synchronized List<String> tickets() {
        return new ArrayList<>(tickets);
    }

    /** The account type of this public key, or null for an unknown one. */
    public synchronized String accountType(String publicKey) {
        Account account = byKey.get(publicKey);
        return account == null ? null : account.accountType;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String answer = answer(path.substring(path.lastIndexOf('/') + 1), q);
        byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String endpoint, Map<String, String> q) throws IOException {
        Account account = q.containsKey("email") ? byEmail.get(q.get("email")) : null;
        switch (endpoint) {
            case "checkupdate.php":
                return Integer.parseInt(q.getOrDefault("version", "0")) < minimumVersion ? "1" : "0";
            case "createUser.php":
                String mac = q.get("mac");
                if (mac == null || mac.isEmpty()) return "-1";
                return byMac.computeIfAbsent(mac, m -> newAccount()).xml();
            case "createWebUser.php":
                if (account != null) return "2";
                account = byKey.get(q.get("user_key"));
                if (account == null || account.email != null) account = newAccount();
                account.email = q.get("email");
                account.password = q.get("password");
                account.verified = false;
                byEmail.put(account.email, account);
                mail(account);
                return "1";
            case "resendcode.php":
                if (account == null) return "Email is not registered";
                mail(account);
                return "1";
            case "verifyWebUser.php":
                if (!codeMatches(account, q.get("code"))) return "0";
                account.verified = true;
                return "1";
            case "LoginWebUser.php":
                if (account == null || !account.password.equals(q.get("password"))) return "-1";
                return account.verified ? account.xml() : "2";
            case "requestChangePassword.php":
                if (account == null) return "0";
                mail(account);
                return "1";
            case "changePassword.php":
                if (!codeMatches(account, q.get("code"))) return "Wrong code";
                account.password = q.get("password");
                account.code = null;
                return "1";
            case "addTicket.php":
                String ticket = "ticket from " + q.get("email") + " (" + q.get("mac") + "): " + q.get("message");
                System.out.println(ticket);
                tickets.add(ticket);
                return "1";
            case "getFreeServers.php":
                // The path is resolved against the working directory, so the server must be
                // started from the folder that holds stubs.
                return Files.readString(Path.of("stubs/server/freeServers.json"));
            case "getVipServers.php":
                return Files.readString(Path.of("stubs/server/vipServers.json"));
            case "setPayment.php":
                account = byKey.get(q.get("user_key"));
                // Removing the token on use lets each registered token upgrade one account, once.
                if (account == null || !paidTokens.remove(q.get("token"))) return "0";
                account.accountType = "1";
                return "1";
            default:
                return null;
        }
    }

    private static boolean codeMatches(Account account, String code) {
        return account != null && account.code != null && account.code.equals(code);
    }

    private Account newAccount() {
        Account account = new Account(byKey.size() + 1, random);
        byKey.put(account.publicKey, account);
        return account;
    }

    private void mail(Account account) {
        // Codes run from 1000 to 9999, and each new mail replaces the previous code, so only the
        // latest code verifies.
        account.code = String.valueOf(1000 + random.nextInt(9000));
        mailedCodes.put(account.email, account.code);
        System.out.println("mail to " + account.email + ": your code is " + account.code);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}

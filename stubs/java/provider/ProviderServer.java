/*
 * Stand-in for the VoIP provider's HTTPS API, which can't be reached from here. It serves the
 * endpoints the app calls on 127.0.0.1:443 (the hosts file in stubs/ points the provider's names
 * here) from the accounts in stubs/accounts.txt, kept in memory while it runs.
 * Start it by hand from the project's folder, as root: java stubs/java/provider/ProviderServer.java
 */
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ProviderServer {
    static final double SMS_PRICE = 0.10;
    static final String WRONG_LOGIN = "-1|Wrong email or password";

    static class Account {
        String email, password, number, expiration;
        double credit;
    }

    /** Accounts by email, in the order of the data file. */
    private final Map<String, Account> accounts = new LinkedHashMap<>();

    ProviderServer(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            Account a = new Account();
            a.email = f[0];
            a.password = f[1];
            a.number = f[2];
            a.credit = Double.parseDouble(f[3]);
            a.expiration = f[4];
            accounts.put(a.email, a);
        }
    }

    public static void main(String[] args) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/tls/keystore.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        ProviderServer provider = new ProviderServer("stubs/accounts.txt");
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/", provider::handle);
        server.start();
        System.out.println("Provider stand-in listening on https://127.0.0.1:443/api/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        String reply;
        if (endpoint.equals("createaccount.php")) {
            reply = create(query.get("email"), query.get("voippass"));
        } else {
            // The SMS gateway takes the account's own login; the other requests name it.
            boolean sms = endpoint.equals("smsapi.php");
            Account a = sms ? login(query.get("user"), query.get("pass"))
                    : login(query.get("email"), query.get("voippass"));
            if (a == null) {
                reply = WRONG_LOGIN;
            } else if (sms) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // Each name=value pair is one message, repeated numbers included.
                reply = sendSms(a, body.isEmpty() ? 0 : body.split("&").length);
            } else if (endpoint.equals("getunumber.php")) {
                reply = a.number;
            } else if (endpoint.equals("getcredit.php")) {
                reply = format(a.credit);
            } else if (endpoint.equals("getuserinfo.php")) {
                reply = "1:VOIPNUMBER:" + a.number + ";CREDIT:" + format(a.credit)
                        + ";EXPIRATIONDATE:" + a.expiration + ";";
            } else {
                reply = "-1|Unknown request";
            }
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Account login(String email, String password) {
        Account a = email == null ? null : accounts.get(email);
        return a != null && a.password.equals(password) ? a : null;
    }

    /** Each form field is one message; all are taken only if the credit pays for them. */
    private String sendSms(Account a, int messages) {
        if (a.credit < messages * SMS_PRICE) {
            return "-1|Not enough credit";
        }
        a.credit -= messages * SMS_PRICE;
        return "1|SENT:" + messages + ";";
    }

    /** A new account gets the number after the highest one, no credit, and a year to expire. */
    private String create(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return "-1|Email and password are required";
        }
        if (accounts.containsKey(email)) {
            return "-1|This email already has an account";
        }
        long highest = 0;
        for (Account other : accounts.values()) {
            highest = Math.max(highest, Long.parseLong(other.number));
        }
        Account a = new Account();
        a.email = email;
        a.password = password;
        a.number = String.format("%010d", highest + 1);
        a.expiration = LocalDateTime.now().plusYears(1).withNano(0)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        accounts.put(email, a);
        return a.number;
    }

    private static String format(double credit) {
        return String.format(Locale.ROOT, "%.2f", credit);
    }

    /** Reads a query string: name=value pairs joined by '&'. */
    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }
}

/*
 * A stand-in for the provider's guest server, which can't be had here: its initVisitor endpoint over
 * HTTPS on 127.0.0.1:61443, using the JDK alone. It checks the request's signature, reads the file
 * of device id = mobile on each request (an unknown device is refused), keeps an openid and a uid
 * per device, issues a new visitorToken on each answer, and answers code, msg and data (the guest
 * JSON, 3DES-encrypted, Base64) with the same LINKME keys as lib.secure.
 *
 * Start: java stubs/GuestServerStub.java [keystore] [devices file]
 * (defaults target/stub-keystore.p12, made by the Maven build, and stubs/devices.properties).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GuestServerStub {

    public static final String KEYSTORE_PASSWORD = "changeit";
    private static final String LINKME_DES3_KEY = "project-guest-3des-key-1";
    private static final String LINKME_SIGN_KEY = "project-guest-sign-key-1";

    private final Path devices;
    /** openid and uid of each device that has asked. */
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    private final AtomicLong nextUid = new AtomicLong(10001);

    private GuestServerStub(Path devices) {
        this.devices = devices;
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args.length > 0 ? args[0] : "target/stub-keystore.p12"),
                Paths.get(args.length > 1 ? args[1] : "stubs/devices.properties"));
        System.out.println("guest server stand-in on https://127.0.0.1:61443");
    }

    public static HttpsServer start(Path keystore, Path devices) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 61443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        GuestServerStub stub = new GuestServerStub(devices);
        server.createContext("/pawf-uc/rest/linkMe/v2/initVisitor", stub::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) {
        try {
            String answer;
            try {
                answer = initVisitor(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                answer = answer("500", "server error: " + e, null);
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String initVisitor(String form) throws Exception {
        Map<String, String> request = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                request.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
            }
        }
        String deviceId = request.getOrDefault("deviceID", "");
        String expected = sign(deviceId + request.get("timestamp") + request.get("nonce"));
        if (!expected.equals(request.get("signature"))) {
            return answer("401", "bad signature", null);
        }
        Properties mobiles = new Properties();
        try (Reader in = Files.newBufferedReader(devices)) {
            mobiles.load(in);
        }
        String mobile = mobiles.getProperty(deviceId);
        if (deviceId.isEmpty() || mobile == null) {
            return answer("404", "unknown device", null);
        }
        String[] account = accounts.computeIfAbsent(deviceId,
                id -> new String[]{UUID.randomUUID().toString(), String.valueOf(nextUid.getAndIncrement())});
        String guest = "{\"openid\":\"" + account[0] + "\",\"visitorToken\":\"" + UUID.randomUUID()
                + "\",\"uid\":\"" + account[1] + "\",\"mobile\":\"" + mobile.trim() + "\"}";
        return answer("0", "ok", encrypt(guest));
    }

    private static String answer(String code, String msg, String data) {
        return "{\"code\":\"" + code + "\",\"msg\":\"" + msg.replace("\"", "'") + "\""
                + (data != null ? ",\"data\":\"" + data + "\"" : "") + "}";
    }

    /** DESede with the LINKME key, then Base64: the form that lib.secure's des3Decode reads. */
    public static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(LINKME_DES3_KEY.getBytes(StandardCharsets.UTF_8), "DESede"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(LINKME_SIGN_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}

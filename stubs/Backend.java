/*
 * Stand-in for the app's back end, which can't be had here: the oauth, inner, outer and outerOauth
 * servers on localhost at the ports that AppApplication names. Each POST is answered with
 * {"server":<type>,"sn":<sn>,"data":<the body as sent>}, encrypted as the servers do: Base64 of
 * AES/ECB/PKCS5Padding under the MD5 of the header's uid. No header: a plain "ERR_no header".
 * Run: java stubs/Backend.java
 */

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Backend {

    private static final String[] TYPES = {"oauth", "inner", "outer", "outerOauth"};

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < TYPES.length; i++) {
            String type = TYPES[i];
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8081 + i), 0);
            server.createContext("/", exchange -> {
                String header = exchange.getRequestHeaders().getFirst("5ohome-head-params");
                if (header == null) {
                    header = exchange.getRequestHeaders().getFirst("youyou-head-params");
                }
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String reply = "ERR_no header";
                if (header != null) {
                    String plain = "{\"server\":\"" + type + "\",\"sn\":\"" + field(header, "sn")
                            + "\",\"data\":" + body + "}";
                    reply = encrypt(plain, field(header, "uid"));
                }
                System.out.println(type + " " + exchange.getRequestURI() + " header " + header + " body " + body);
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
            System.out.println(type + " server on localhost:" + (8081 + i));
        }
    }

    /** A string field of the JSON header, as it stands there; "" when it is missing. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String encrypt(String text, String key) {
        try {
            byte[] aesKey = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

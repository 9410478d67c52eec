package ru.zendavex.testing;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Another user of the stand-in API server, for the tests: speaks the same "a-<action>" form posts
 * as the app, with its own session cookie.
 */
public class ApiClient {

    private String cookie;
    public String login;

    /** A 1x1 PNG picture. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

    /** Posts the action with name/value pairs and returns the parsed answer. */
    public JSONObject call(String action, Object... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(String.valueOf(params[i]), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
        }
        return post(action, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Uploads a picture as the app does (a multipart photo_upload): into the main album, which
     * makes it the avatar, or else into a private album. Returns the answer ({id, url}).
     */
    public JSONObject uploadPhoto(boolean main) throws Exception {
        String boundary = "b0undary" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"main\"\r\n\r\n" + (main ? 1 : 0)
                + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"album_type\"\r\n\r\n4"
                + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(PNG);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return post("photo_upload", "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    private JSONObject post(String action, String contentType, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestApp.api().getBaseUrl() + "a-" + action).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        String setCookie = c.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            cookie = setCookie.split(";")[0];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(bytes);
        }
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** Signs an existing account in. */
    public static ApiClient signIn(String login, String password) throws Exception {
        ApiClient client = new ApiClient();
        client.call("login", "login", login, "password", password);
        client.login = login;
        return client;
    }

    /** Registers an account with a password (sex 1 man, 2 woman) in Moscow and signs it in. */
    public static ApiClient register(String login, String password, String name, int sex) throws Exception {
        ApiClient client = new ApiClient();
        client.call("api_token");
        JSONObject answer = client.call("register", "login", login, "password", password, "name", name,
                "sex", sex, "birthday", "1.1.1995", "city", 4400, "time", System.currentTimeMillis() / 1000);
        if (answer.optInt("errno") != 0) {
            throw new IllegalStateException("register " + login + ": " + answer);
        }
        client.call("login", "login", login, "password", password);
        client.login = login;
        return client;
    }
}

package ru.zendavex.testing;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Another user of the stand-in API server, for the tests: speaks the same "a-<action>" form posts
 * as the app, with its own session cookie.
 */
public class ApiClient {

    private String cookie;
    public String login;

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
        HttpURLConnection c = (HttpURLConnection) new URL(TestApp.api().getBaseUrl() + "a-" + action).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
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

package ru.zendavex.people;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;

import ru.zendavex.testing.ApiClient;
import ru.zendavex.testing.AppTest;
import ru.zendavex.ui.DatingsFragment;
import ru.zendavex.ui.MyProfileInfoFragment;
import ru.zendavex.ui.UserHomeActivity;

/**
 * Shared setup of the people tests. Every test gives its accounts an age of its own (80 and up;
 * other tests register 31-year-olds) and searches for that age only, so the dating search finds
 * just the accounts of the test. The search asks for users with a photo: withPhoto uploads one.
 */
abstract class PeopleTest extends AppTest {

    static final String PW = "secret1";
    static final int MAN = 1;
    static final int WOMAN = 2;

    /**
     * Registers an account of that sex and age who searches for users of that age. Registered
     * accounts are Hetero: the dating search shows them the other sex.
     */
    static ApiClient account(String login, String name, int sex, int age) throws Exception {
        ApiClient client = ApiClient.register(login, PW, name, sex);
        client.call("profile_edit", "birth", "1.1." + (Calendar.getInstance().get(Calendar.YEAR) - age),
                "meet.m_bage", age, "meet.m_tage", age);
        return client;
    }

    /** As account(), with a main photo. */
    static ApiClient withPhoto(String login, String name, int sex, int age) throws Exception {
        ApiClient client = account(login, name, sex, age);
        JSONObject answer = client.uploadPhoto(true);
        if (!answer.has("id")) {
            throw new IllegalStateException("photo of " + login + ": " + answer);
        }
        return client;
    }

    /** Opens my profile page from the avatar in the dating screen's action bar. */
    static void openMyProfile(UserHomeActivity home) {
        waitFor("the action bar menu", () -> home.toolbar.getMenu().findItem(DatingsFragment.MENU_ID_MY_PROFILE) != null);
        home.toolbar.getMenu().findItem(DatingsFragment.MENU_ID_MY_PROFILE).getActionView().performClick();
        waitFor("my profile", () -> UserHomeActivity.fragment instanceof MyProfileInfoFragment && UserHomeActivity.fragment.isResumed());
    }

    /** The shown row of the list that has a text view containing the text, or null. */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (contains(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean contains(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().contains(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Logins of a users list answer ({data: [...]}). */
    static String logins(JSONObject answer) {
        StringBuilder out = new StringBuilder();
        JSONArray data = answer.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            out.append(data.optJSONObject(i).optString("login")).append(' ');
        }
        return out.toString().trim();
    }
}

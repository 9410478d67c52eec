package ru.zendavex.manager.sympathy;

import android.app.Activity;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.utill.LPAsyncTask;

/**
 * Sends likes and dislikes through AccountService.setLike in the background.
 */
public class SympathyManager {

    public static final String VOTE_LIKE = "1";
    public static final String VOTE_DISLIKE = "2";

    /**
     * Votes for the user and answers on the main thread: onFinish with the server's "own_like"
     * (the sent vote when the answer has none), or onException with the failed response.
     *
     * @param vote   VOTE_LIKE or VOTE_DISLIKE
     * @param source where the vote comes from, as a number: "0" from a profile (the dating game
     *               sends 1)
     */
    public void voteSympathy(Activity activity, final IManagerSympathyCallback callback, final String login, final String vote, final String source) {
        new LPAsyncTask<Void, Void, LPResponse>(activity) {
            @Override
            protected void onPreExecute() {
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(Void... params) {
                return LPApplication.getInstance().getAccountService().setLike(login, Integer.parseInt(vote), Integer.parseInt(source));
            }

            @Override
            protected void onPostExecute(LPResponse response) {
                super.onPostExecute(response);
                if (response.ok) {
                    callback.onFinish(response.jsResponse.optString("own_like", vote));
                } else {
                    callback.onException(response);
                }
            }
        }.executeInThreadPool();
    }
}

/*
 * Carries the outcome of a server request: an error number, a success flag derived from it,
 * readable texts, the raw response string and its parsed JSON. The constants list the error
 * numbers, and OK (0) is the only value that sets ok to true. Equality and hashing look only at
 * errno, ok and strErr.
 */
package ru.zendavex.data;

import org.json.JSONObject;

/**
 * 
 * Response wrapper for server requests
 *
 */
public class LPResponse {

    // общие ошибки
    public static final int OK = 0; // ок
    /**
     * The codes are not contiguous: besides 0 through 17 there are 22 to 24, 100, 1000, -1 and
     * -10, so any range check must allow for the gaps.
     */
    public static final int UNKNOWN_ERROR = -1; // неизвестная ошибка
    public static final int AUTH_REQUIRED = 1; // нужно авторизоваться
    public static final int USER_NOTFOUND = 2; // пользователь не найден
    public static final int INCORRECT_PARAMS = 3; // неверные параметры
    public static final int USER_EXISTS = 4; // пользователь уже существует
    public static final int BAD_TEXT = 5; // некорректный текст
    public static final int LIVE_REQUIRED = 6; // требуется live
    public static final int MAPI_AUTH_BLOCKED = 7; // авторизация на mapi заблокирована
    public static final int ELITE_REQUIRED = 8; // требуется элитный статус
    public static final int ALBUM_IS_FULL = 9; // альбом полный
    public static final int SERVER_ERROR = 10; // нештатная ошибка
    public static final int BAD_DATA = 11; // переданы некорректные данные
    public static final int EPERM = 12; // действие запрещено
    public static final int ALBUM_NOTFOUND = 13; // не найден альбом фотографий
    public static final int BAD_PRODUCT = 14; // не найден товар
    public static final int REQUEST_TIMEOUT = 15; // таймаут ожидания ответа
    public static final int CAPTCHA_REQUIRED = 16; // показывать капчу
    public static final int MAPI_LOW_BALANCE = 17; // недостаточный баланс
    public static final int CONNECTION_GONE = 100; // отсутствует соединение с интернетом
    /**
     * Gets no special handling in the constructors: ok is false because only OK counts as success,
     * so errno must be tested to tell waiting apart from failure.
     */
    public static final int WORKS_ON_SERVER = 1000; // результат обрабатывается на сервере, ждите
    public static final int CUSTOM_ERR_ALBUM_IS_LOCKED = -10; // альбом закрыт от посторонних
    public static final int WARNING = 22; // уведомление
    public static final int MAPI_REQUEST_IN_PROCESS = 23; // действие в процессе обработки, ждите
    public static final int MAPI_TOKEN_REQUIRED = 24; // не хватает токена

    public final boolean ok;

    public final int errno;
    /**
     * The only mutable field. equals and hashCode ignore it, so changing it does not change the
     * response's hash.
     */
    public CharSequence reason;

    public final CharSequence strErr;

    public final String strServerResponse;

    public final JSONObject jsResponse;

    /**
     * Takes reason and strErr separately, while the other constructors set strErr to the same text
     * as reason. jsResponse starts as an empty JSON object.
     */
    public LPResponse(CharSequence reason, final int errno, CharSequence strErr, String strServerRes) {
        this.errno = errno;
        this.reason = reason;
        this.strErr = strErr;
        this.ok = (errno == OK);
        this.strServerResponse = strServerRes;
        this.jsResponse = new JSONObject();
    }

    public LPResponse(final int errno, CharSequence reason, String strServerRes) {
        this.errno = errno;
        this.reason = reason;
        this.strErr = reason;
        this.ok = (errno == OK);
        this.strServerResponse = strServerRes;
        this.jsResponse = new JSONObject();
    }

    /**
     * Keeps the caller's parsed JSON object as it is. Passing null leaves jsResponse null, unlike
     * the other constructors, which create an empty object.
     */
    public LPResponse(final int errno, CharSequence reason, String strServerResponse, JSONObject jsServerRes) {
        this.errno = errno;
        this.reason = reason;
        this.strErr = reason;
        this.ok = (errno == OK);
        this.strServerResponse = strServerResponse;
        this.jsResponse = jsServerRes;
    }

    /**
     * A success response with no texts and an empty JSON object; both message init methods return
     * this form.
     */
    public LPResponse(){
        this.ok = true;
        this.errno = OK;
        this.reason = null;
        this.strErr = null;
        this.strServerResponse = null;
        this.jsResponse = new JSONObject();
    }

    /**
     * Uses the same three fields as equals, so equal responses hash alike. 1231 and 1237 are the
     * values Boolean.hashCode gives for true and false.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + errno;
        result = prime * result + (ok ? 1231 : 1237);
        result = prime * result + ((strErr == null) ? 0 : strErr.hashCode());
        return result;
    }

    /**
     * Two responses are equal when errno, ok and strErr match. reason, the raw string and the JSON
     * are ignored, so two OK responses with different bodies compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LPResponse other = (LPResponse) obj;

        if (errno != other.errno)
            return false;
        if (ok != other.ok)
            return false;
        if (strErr == null) {
            if (other.strErr != null)
                return false;
        } else if (!strErr.equals(other.strErr))
            return false;
        return true;
    }

}

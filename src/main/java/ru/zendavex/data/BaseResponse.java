/*
 * Gson maps a JSON API reply onto this generic wrapper, which exposes the error code, error text,
 * session id, error details and typed payload through BaseResponseInterface.
 */
package ru.zendavex.data;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class BaseResponse<T> implements BaseResponseInterface<T> {
    @SerializedName("errno")
    private long errno;

    /**
     * The server sends "more" as an integer, and isHasMore treats any nonzero value as true.
     */
    @SerializedName("more")
    private int hasMore;

    @SerializedName("error")
    private String strErr;

    @SerializedName("sid")
    private String sid;

    @SerializedName("detail")
    private JsonElement errorDetails;

    private T data;

    @Override
    public boolean isApiCallSuccess() {
        // When "errno" is absent it keeps its default of 0, so the reply counts as a success.
        return errno == 0;
    }

    @Override
    public long getErrorCode() {
        return errno;
    }

    @Override
    public String getErrorDesc() {
        return strErr;
    }

    @Override
    public String getSid() {
        return sid;
    }

    @Override
    public JsonElement getErrorDetails() {
        return errorDetails;
    }

    @Override
    public T getData() {
        return data;
    }

    public boolean isHasMore() {
        return hasMore != 0;
    }

}

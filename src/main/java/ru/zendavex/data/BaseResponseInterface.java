/*
 * Lets callers read the status, error information, session id and payload of an API reply.
 */
package ru.zendavex.data;

import com.google.gson.JsonElement;

public interface BaseResponseInterface<T> {

    boolean isApiCallSuccess();

    long getErrorCode();

    String getErrorDesc();

    String getSid();

    JsonElement getErrorDetails();

    T getData();
}

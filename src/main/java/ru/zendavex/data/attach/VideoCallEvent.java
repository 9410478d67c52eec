/*
 * Video call event read from JSON, with each field bound by Gson to the key named in its
 * SerializedName annotation; it pairs a sender profile with a time, id, action code and call data.
 */
package ru.zendavex.data.attach;

import com.google.gson.annotations.SerializedName;

import ru.zendavex.data.VideoCallData;

public class VideoCallEvent {
    @SerializedName("prof")
    private User prof;
    @SerializedName("time")
    private int time;
    @SerializedName("id")
    private int id;
    @SerializedName("attach")
    private VideoCallData attach;
    @SerializedName("act")
    private int act;

    public int getTime() {
        return time;
    }

    public int getId() {
        return id;
    }

    public VideoCallData getAttach() {
        return attach;
    }

    public User getProf() {
        return prof;
    }

    public int getAct() {
        return act;
    }

    public String getLogin() {
        // Returns null instead of throwing when the event arrived without a prof object.
        return prof == null ? null : prof.getLogin();
    }

    @Override
    public String toString() {
        return "Event{" +
                "time = '" + time + '\'' +
                ",id = '" + id + '\'' +
                ",attach = '" + attach + '\'' +
                ",prof = '" + prof + '\'' +
                '}';
    }
}

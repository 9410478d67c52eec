package ru.zendavex.data.attach;

/**
 * Meeting attachment ("meeting"): the meeting id and the answer status that the message carries.
 */
public class MeetingAttach extends AbstractAttach {
    private int status;
    private int id;

    public MeetingAttach(int status, int id) {
        super(ATTACH_TYPE_MEETING_NAME);
        this.status = status;
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public int getId() {
        return id;
    }

    /**
     * A meeting message shows no picture.
     */
    @Override
    public String getMediaURL() {
        return null;
    }
}

/*
 * Carries one video call event together with the other user and the call data, all set once in the
 * constructor and only read back through getters.
 */
package ru.zendavex.bus;

import ru.zendavex.data.VideoCallData;
import ru.zendavex.data.attach.VideoCallEvent;
import ru.zendavex.data.user.OtherUser;

public class NewVideoCallEvent
{
    protected VideoCallEvent event;
    private OtherUser user;
    private VideoCallData videoCallData;

    public NewVideoCallEvent(VideoCallEvent event, OtherUser user, VideoCallData videoCallData)
    {
        this.event = event;
        this.user = user;
        this.videoCallData = videoCallData;
    }

    public VideoCallData getVideoCallData()
    {
        return videoCallData;
    }

    public OtherUser getUser()
    {
        return user;
    }

    public VideoCallEvent getEvent()
    {
        return event;
    }
}

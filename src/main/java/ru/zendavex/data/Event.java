package ru.zendavex.data;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import ru.zendavex.data.user.User;

/**
 * A server event of the own user (see User.events): its id, type, time in seconds and the attach
 * JSON text as received.
 */
@Table(name = "event", id = "_id")
public class Event extends Model {
    @Column(name = "id")
    public int id;
    @Column(name = "type")
    public String type;
    @Column(name = "time")
    public long time;
    @Column(name = "attach")
    public String attach;
    @Column(name = "user")
    public User user;

    /**
     * No-argument constructor used when rows are created from the database.
     */
    public Event() {
    }
}

/*
 * Stores a meeting as a row keyed by meetingId, with its type and form. The unique group on
 * meetingId with REPLACE makes saving a second Meeting with the same id overwrite the first row.
 * equals and hashCode likewise compare only meetingId.
 */
package ru.zendavex.data;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.util.Objects;

@Table(name = "meeting", id = "_id")
public class Meeting extends Model {

    @Column(name = "meetingId", uniqueGroups = "meeting_id", onUniqueConflicts = Column.ConflictAction.REPLACE)
    public int meetingId;
    @Column(name = "type")
    public int type;
    @Column(name = "form")
    public int form;

    /**
     * All fields stay 0 until they are set.
     */
    public Meeting() {

    }

    public Meeting(int meetingId, int type, int form) {
        this.meetingId = meetingId;
        this.type = type;
        this.form = form;
    }

    public int getMeetingId() {
        return meetingId;
    }

    public int getType() {
        return type;
    }

    public int getForm() {
        return form;
    }

    /**
     * For example, new Meeting(5, 1, 2) equals new Meeting(5, 3, 4), because only meetingId is
     * compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Meeting meeting = (Meeting) o;
        return meetingId == meeting.meetingId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(meetingId);
    }
}

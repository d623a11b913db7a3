package cn.alrino.ggs.interact.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * A parent-meeting room: a chat room with the class it is held for and a start and end time.
 */
public class ParentMeeting extends DiscussionGroup {

	public ParentMeeting(JSONObject obj) {
		super(obj);
	}

	public String getClassName() {
		return getString("className");
	}

	/**
	 * Null when the time is missing or unparsable, as it is for a class group's meeting room.
	 */
	public Date getStartTime() {
		return parseTime(getString("startTime"));
	}

	public Date getEndTime() {
		return parseTime(getString("endTime"));
	}

	/**
	 * True while the current time lies between start and end, both included. False when either
	 * time is missing.
	 */
	public boolean isUnderway() {
		Date start = getStartTime();
		Date end = getEndTime();
		Date now = new Date();
		return start != null && end != null && !now.before(start) && !now.after(end);
	}

	/**
	 * Reads the pattern CreateParentMeetingActivity sends, e.g. "2014-9-1 8:05".
	 */
	private static Date parseTime(String value) {
		try {
			return new SimpleDateFormat("yyyy-M-d H:mm").parse(value);
		} catch (ParseException e) {
			return null;
		}
	}

}

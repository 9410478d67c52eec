/*
 * Maps each message id string to an enum constant and back, and turns any string that matches no
 * constant into UN_KNOWN.
 */
package dramedex.response;

public enum IdResponse {
	TRANSLATION_INIT("translationInit"),
	TRANSLATION_INIT_RESPONSE("translationInitResponse"),
	REGISTER_RESPONSE("registerResponse"),
	PRESENTER_RESPONSE("presenterResponse"),
	ICE_CANDIDATE("iceCandidate"),
	VIEWER_RESPONSE("viewerResponse"),
	STOP_COMMUNICATION("stopCommunication"),
	CLOSE_ROOM_RESPONSE("closeRoomResponse"),
	INCOMING_CALL("incomingCall"),
	START_COMMUNICATION("startCommunication"),
	CALL_RESPONSE("callResponse"),
	SERVER_PING("serverPing"),
	SERVER_PONG("serverPong"),

	UN_KNOWN("unknown"),

	JOIN_ROOM("joinRoom"),
	JOIN_ROOM_RESPONSE("joinRoomResponse"),
	EXISTING_PARTICIPANTS_RESPONSE("existingParticipants"),
	NEW_PARTICIPANT_ARRIVED("newParticipantArrived"),
	PARTICIPANT_LEFT("participantLeft"),
	RECEIVE_VIDEO_FROM_REQUEST("receiveVideoFrom"),
	RECEIVE_VIDEO_FROM_ANSWER("receiveVideoAnswer"),
	RECEIVE_VIDEO_FROM_RESPONSE("receiveVideoFromResponse"),
	REQUEST_CO_STREAM("wishToJoin"),
	REQUEST_CO_STREAM_RESPONSE("wishToJoinResponse"),
	CO_STREAM_REQUESTED("wishJoin"),
	CO_STREAM_LEAVE("leaveRoom"),
	REQUEST_CO_STREAM_LEAVE("wishToLeave"),
	REQUEST_CO_STREAM_LEAVE_RESPONSE("wishToLeaveResponse"),
	CO_STREAM_LEAVE_REQUESTED("wishLeave"),
	CO_STREAM_SELECT("wishSelect"),
	CO_STREAM_SELECTED("select"),
	CO_STREAM_SELECTED_RESPONSE("wishSelectResponse"),
	CO_STREAM_UNSELECT("wishUnselect"),
	CO_STREAM_UNSELECTED("unselect");

	/**
	 * Holds the message id string for this constant. It is set only by the constructor, and
	 * getIdRes compares against it.
	 */
	private String id;
	
	private IdResponse(String id) {
		this.id=id;
	}
	
	/**
	 * Scans values() in declaration order and returns the first match, which is case-sensitive.
	 * "joinRoom" gives JOIN_ROOM, "JoinRoom" gives UN_KNOWN, and "unknown" also gives UN_KNOWN.
	 * idRes must not be null, because equals is called on it.
	 */
	public static IdResponse getIdRes(String idRes) {
		for(IdResponse value : values()) {
			if(idRes.equals(value.getId())) return value;
		}
		return UN_KNOWN;
	}
	
	public String getId(){
		return this.id;
	}
}

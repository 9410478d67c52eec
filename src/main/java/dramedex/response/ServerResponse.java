package dramedex.response;

import com.google.gson.annotations.SerializedName;

import dramedex.CandidateModel;

/**
 * One message of the video-call signalling server, parsed with Gson from its JSON text, e.g.
 * {"id":"callResponse","response":"accepted","sdpAnswer":"v=0..."}. Only the keys of its id are
 * present; the others stay null.
 */
public class ServerResponse {
	@SerializedName("id")
	private String id;

	@SerializedName("response")
	private TypeResponse typeRes;

	@SerializedName("message")
	private String message;

	@SerializedName("from")
	private String from;

	@SerializedName("sdpAnswer")
	private String sdpAnswer;

	@SerializedName("candidate")
	private CandidateModel candidate;

	/**
	 * A missing id reads as UN_KNOWN, so the message is ignored like any unknown one.
	 */
	public IdResponse getIdRes() {
		return id == null ? IdResponse.UN_KNOWN : IdResponse.getIdRes(id);
	}

	public TypeResponse getTypeRes() {
		return typeRes;
	}

	public String getMessage() {
		return message;
	}

	public String getFrom() {
		return from;
	}

	public String getSdpAnswer() {
		return sdpAnswer;
	}

	public CandidateModel getCandidate() {
		return candidate;
	}

	@Override
	public String toString() {
		return "ServerResponse{id=" + id + ", response=" + typeRes + ", message=" + message + ", from=" + from
				+ ", sdpAnswer=" + sdpAnswer + ", candidate=" + candidate + "}";
	}
}

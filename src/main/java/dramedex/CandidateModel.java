package dramedex;

import com.google.gson.annotations.SerializedName;

/**
 * An ICE candidate as the signalling server sends it inside an "iceCandidate" message:
 * {"candidate": "...", "sdpMid": "0", "sdpMLineIndex": 0}, the same keys the client sends in
 * "onIceCandidate".
 */
public class CandidateModel {
	@SerializedName("candidate")
	private String sdp;

	@SerializedName("sdpMid")
	private String sdpMid;

	@SerializedName("sdpMLineIndex")
	private int sdpMLineIndex;

	public String getSdp() {
		return sdp;
	}

	public String getSdpMid() {
		return sdpMid;
	}

	public int getSdpMLineIndex() {
		return sdpMLineIndex;
	}

	@Override
	public String toString() {
		return "CandidateModel{sdpMid=" + sdpMid + ", sdpMLineIndex=" + sdpMLineIndex + ", candidate=" + sdp + "}";
	}
}

package dramedex.response;

import com.google.gson.annotations.SerializedName;

/**
 * Outcome carried in the "response" key of the signalling server's replies (translationInit,
 * register, call). A value Gson does not know leaves the field null.
 */
public enum TypeResponse {
	@SerializedName("accepted")
	ACCEPTED,
	@SerializedName("rejected")
	REJECTED
}

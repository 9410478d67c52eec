/*
 * Holds a video call setup response read by Gson. JSON keys are renamed to property names, such as
 * "input" to inputChannelName, "key" to securityKey and "signalUrl" to streamHost.
 */
package ru.zendavex.data

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Absent JSON keys leave nulls, and the audio and imitation flags arrive as Int. IceServer is also
 * Serializable, which serializing this object's list needs.
 */
data class VideoCallData(
    @SerializedName("channel")
    val channel: String?,
    @SerializedName("iceServers")
    val iceServers: List<IceServer>?,
    @SerializedName("input")
    val inputChannelName: String?,
    @SerializedName("input_audio")
    val inputAudio: Int?,
    @SerializedName("is_imitation")
    val isImitation: Int?,
    @SerializedName("key")
    val securityKey: String?,
    @SerializedName("login")
    val login: String?,
    @SerializedName("output")
    val outChannelName: String?,
    @SerializedName("output_audio")
    val outputAudio: Int?,
    @SerializedName("signalUrl")
    val streamHost: String?,
    @SerializedName("status")
    val status: String?
) : BaseResponse<Any>(), Serializable

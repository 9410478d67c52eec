/*
 * Holds one ICE server entry read by Gson. The JSON key "credential" maps to userpass, and every
 * field is nullable.
 */
package ru.zendavex.data

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class IceServer(
    @SerializedName("credential")
    val userpass: String?,
    @SerializedName("urls")
    val urls: String?,
    @SerializedName("username")
    val username: String?
) : Serializable

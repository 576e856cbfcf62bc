package com.pelrodor.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Task completion message
 */
data class TaskFinishMessage(
    @SerializedName("stopReason") val stopReason: StopReason? = null
) : Message()

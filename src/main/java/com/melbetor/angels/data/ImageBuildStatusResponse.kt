package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 镜像构建状态。
 */
@Serializable
data class ImageBuildStatusResponse(
    val running: Boolean = false,
    val ok: Boolean? = null,
    val log: String = "",
    @SerialName("started_at") val startedAt: Double = 0.0,
    @SerialName("finished_at") val finishedAt: Double = 0.0,
)

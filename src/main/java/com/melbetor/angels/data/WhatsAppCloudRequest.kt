package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body that configures the whatsapp-cloud gateway transport.
 *
 * Fields are serialized with snake_case names via @SerialName. Fields left at
 * their defaults are omitted from the encoded output.
 */
@Serializable
data class WhatsAppCloudRequest(
    val transport: String = "whatsapp-cloud",
    @SerialName("webhook_url") val webhookUrl: String = "",
    @SerialName("webhook_port") val webhookPort: Int = 8090,
    @SerialName("phone_number_id") val phoneNumberId: String = "",
    @SerialName("access_token") val accessToken: String = "",
    @SerialName("app_secret") val appSecret: String = "",
    @SerialName("verify_token") val verifyToken: String = "",
    @SerialName("waba_id") val wabaId: String = "",
    @SerialName("allow_all_users") val allowAllUsers: Boolean = true,
    @SerialName("allowed_users") val allowedUsers: String = "",
)

/*
 * Holds a transport's settings and status for kotlinx.serialization, mapping snake_case JSON keys
 * onto camelCase properties.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys still decode: an empty object gives transport
 * "whatsapp", webhookPort 8090, allowAllUsers true, false for the other flags and empty strings
 * elsewhere.
 */
@Serializable
data class WhatsAppCloudResponse(
    val name: String = "",
    val transport: String = "whatsapp",
    val enabled: Boolean = false,
    val running: Boolean = false,
    @SerialName("webhook_url") val webhookUrl: String = "",
    @SerialName("webhook_port") val webhookPort: Int = 8090,
    @SerialName("phone_number_id") val phoneNumberId: String = "",
    @SerialName("access_token") val accessToken: String = "",
    @SerialName("app_secret") val appSecret: String = "",
    @SerialName("verify_token") val verifyToken: String = "",
    @SerialName("waba_id") val wabaId: String = "",
    @SerialName("allow_all_users") val allowAllUsers: Boolean = true,
    @SerialName("allowed_users") val allowedUsers: String = "",
    @SerialName("has_credentials") val hasCredentials: Boolean = false,
)

/*
 * Holds the email account and notification settings as a kotlinx.serialization JSON model, with
 * snake_case keys mapped onto camelCase properties.
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, any key absent from the JSON takes the default shown; for example, a payload
 * without "imap_port" yields imapPort 993 and enabled false.
 */
@Serializable
data class EmailRequest(
    val enabled: Boolean = false,
    @SerialName("imap_server") val imapServer: String = "imap.gmail.com",
    @SerialName("imap_port") val imapPort: Int = 993,
    @SerialName("smtp_server") val smtpServer: String = "smtp.gmail.com",
    @SerialName("smtp_port") val smtpPort: Int = 587,
    @SerialName("email_address") val emailAddress: String = "",
    val password: String = "",
    @SerialName("notify_numbers") val notifyNumbers: String = "",
    @SerialName("auto_forward") val autoForward: Boolean = false
)

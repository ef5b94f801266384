package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ========== Email Config ==========
@Serializable
data class EmailResponse(
    val name: String = "",
    val enabled: Boolean = false,
    @SerialName("imap_server") val imapServer: String = "imap.gmail.com",
    @SerialName("imap_port") val imapPort: Int = 993,
    @SerialName("smtp_server") val smtpServer: String = "smtp.gmail.com",
    @SerialName("smtp_port") val smtpPort: Int = 587,
    @SerialName("email_address") val emailAddress: String = "",
    @SerialName("notify_numbers") val notifyNumbers: String = "",
    @SerialName("has_password") val hasPassword: Boolean = false,
    @SerialName("auto_forward") val autoForward: Boolean = false,
)

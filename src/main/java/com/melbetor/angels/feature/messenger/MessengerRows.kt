/*
 * Shared pieces for the messenger screens: time helpers, a day separator, message and chat rows,
 * account buttons, and the WhatsApp and Telegram linking panels. parseIso turns server timestamps
 * into zoned times in the device zone. sameDay, timeDiffMinutes and dayLabel build on it and treat
 * unparsable input as a different day, as far apart, or as a raw label. The WhatsApp panel
 * re-fetches the pairing until it reads connected and draws any QR payload as a grid of cells. In
 * the Telegram panel, the step shown follows the status each login answer returns.
 */
package com.melbetor.angels.feature.messenger

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.melbetor.angels.data.MessengerAccount
import com.melbetor.angels.data.MessengerChat
import com.melbetor.angels.data.MessengerLoginRequest
import com.melbetor.angels.data.MessengerMessage
import com.melbetor.angels.data.MessengerPairingResponse
import com.melbetor.angels.ui.theme.LocalAccent
import com.melbetor.angels.ui.theme.bgCard
import com.melbetor.angels.ui.theme.red
import com.melbetor.angels.ui.theme.textPrimary
import com.melbetor.angels.ui.theme.textSecondary
import com.melbetor.angels.viewmodel.MessengerViewModel
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ISO-8601 with or without an offset; a time without one is taken as local time.
internal fun parseIso(iso: String): ZonedDateTime? =
    runCatching { OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()) }
        .recoverCatching { LocalDateTime.parse(iso).atZone(ZoneId.systemDefault()) }
        .getOrNull()

/** True when both times fall on the same local day; blank or bad input is never the same day. */
internal fun sameDay(a: String, b: String): Boolean {
    // If either side fails to parse, the result is false, even when both strings are equal, such
    // as two blank times.
    val first = parseIso(a) ?: return false
    val second = parseIso(b) ?: return false
    // Days are compared in the device's zone, so 23:30 and 00:10 the next morning are different
    // days even though they are 40 minutes apart.
    return first.toLocalDate() == second.toLocalDate()
}

/** Minutes between two times; blank or bad input counts as far apart. */
internal fun timeDiffMinutes(a: String, b: String): Long {
    // Long.MAX_VALUE on bad input makes any "within N minutes" comparison false.
    val first = parseIso(a) ?: return Long.MAX_VALUE
    val second = parseIso(b) ?: return Long.MAX_VALUE
    // abs makes the order of a and b irrelevant. toMinutes truncates, so 4 min 59 s counts as 4.
    return Duration.between(first, second).abs().toMinutes()
}

/** "Today", "Yesterday" or the date; bad input is shown as it came. */
internal fun dayLabel(iso: String): String {
    // The parsed day and today are both taken in the system default zone.
    val day = parseIso(iso)?.toLocalDate() ?: return iso
    val today = LocalDate.now()
    // Dates in the current year leave out the year. Other years append it, and month names follow
    // the default locale.
    return when (day) {
        today -> "Today"
        today.minusDays(1) -> "Yesterday"
        else -> day.format(DateTimeFormatter.ofPattern(if (day.year == today.year) "d MMMM" else "d MMMM yyyy"))
    }
}

/**
 * Draws the label as a small rounded pill centred across the full row width.
 */
@Composable
internal fun DaySeparator(label: String, isDarkTheme: Boolean) =
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(
            label,
            color = textSecondary(isDarkTheme),
            fontSize = 11.sp,
            modifier = Modifier.background(bgCard(isDarkTheme), RoundedCornerShape(10.dp)).padding(horizontal = 10.dp, vertical = 3.dp),
        )
    }

/**
 * One message, right-aligned when outbound. A failed outbound message is tappable: the first tap
 * arms it and the second retries.
 */
@Composable
internal fun FlatMessageRow(
    msg: MessengerMessage,
    chat: MessengerChat,
    grouped: Boolean,
    isDarkTheme: Boolean,
    connectorReady: Boolean,
    armed: Boolean,
    onTap: (MessengerMessage) -> Unit,
    status: String,
) {
    // Only outbound messages with status "failed" count as failed, and only those make the bubble
    // clickable.
    val outbound = msg.direction == "out"
    val failed = outbound && msg.status == "failed"
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = if (grouped) 1.dp else 4.dp),
        horizontalAlignment = if (outbound) Alignment.End else Alignment.Start,
    ) {
        // The sender name heads only the first inbound message of a group. A blank sender falls
        // back to the chat title.
        if (!grouped && !outbound) {
            Text(msg.senderName.ifBlank { chat.title }, color = LocalAccent.current, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        Column(
            Modifier.widthIn(max = 300.dp)
                .background(if (outbound) LocalAccent.current.copy(alpha = 0.18f) else bgCard(isDarkTheme), RoundedCornerShape(14.dp))
                .clickable(enabled = failed) { onTap(msg) }
                .padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            Text(msg.text, color = textPrimary(isDarkTheme), fontSize = 15.sp)
            // A timestamp that does not parse gives no time text instead of an error.
            val time = parseIso(msg.createdAt)?.format(DateTimeFormatter.ofPattern("HH:mm")) ?: ""
            // The footer joins its non-blank parts with " · ". Time 14:05, outbound status
            // "failed" and an empty status give "14:05 · failed". An outbound status of "sent" is
            // left out.
            Text(
                listOf(time, if (outbound && msg.status != "sent") msg.status else "", status).filter { it.isNotBlank() }.joinToString(" · "),
                color = textSecondary(isDarkTheme),
                fontSize = 11.sp,
            )
        }
        // onTap decides what arming and retrying mean. This row only reports the tap and, when
        // armed, swaps the hint to "Tap again to retry". The "Account not connected" prefix
        // appears only when connectorReady is false.
        if (failed) {
            Text(
                (if (connectorReady) "" else "Account not connected · ") + if (armed) "Tap again to retry" else "Not sent · tap to retry",
                color = red,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * A destructive button tints both icon and label red. The icon has no content description, so the
 * label names the action.
 */
@Composable
internal fun AccountActionButton(
    icon: ImageVector,
    label: String,
    isDarkTheme: Boolean,
    destructive: Boolean = false,
    onClick: () -> Unit,
) = OutlinedButton(onClick = onClick) {
    val color = if (destructive) red else textPrimary(isDarkTheme)
    Icon(icon, null, tint = color, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text(label, color = color, fontSize = 12.sp)
}

/** Polls the WhatsApp pairing every 3 s and draws the QR code to scan until the account links. */
@Composable
internal fun WhatsAppLinkPanel(account: MessengerAccount, viewModel: MessengerViewModel, isDarkTheme: Boolean) {
    // The pairing state is keyed on the account id, so switching accounts drops the old answer and
    // restarts the loop below.
    var pairing by remember(account.id) { mutableStateOf<MessengerPairingResponse?>(null) }
    LaunchedEffect(account.id) {
        // The loop ends only once an answer reports status "connected". A null fetch keeps the
        // last answer and tries again after the delay.
        while (pairing?.status != "connected") {
            viewModel.fetchPairing(account.id)?.let { pairing = it }
            delay(3_000)
        }
    }
    // A local copy lets the when below smart-cast the delegated state.
    val current = pairing
    Text(
        when {
            current == null -> "Loading…"
            // An error text takes precedence over the message, and a blank message falls back to
            // the raw status.
            current.error.isNotBlank() -> current.error
            else -> current.message.ifBlank { current.status }
        },
        color = textSecondary(isDarkTheme),
        fontSize = 13.sp,
    )
    val qr = current?.qr.orEmpty()
    if (qr.isNotBlank()) {
        // The matrix is rebuilt only when the QR text changes, not on every refresh that returns
        // the same code.
        val matrix = remember(qr) { QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 0, 0) }
        Canvas(Modifier.padding(top = 8.dp).size(220.dp).background(Color.White).semantics { contentDescription = "QR code" }) {
            // Each cell is the canvas width divided by the module count, so the code fills the
            // square whatever its module count. Set cells are drawn black over the white
            // background.
            val cell = size.width / matrix.width
            for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
                if (matrix[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
            }
        }
    }
}

/** Telegram login in steps: phone with API id and hash, then the code, then a password if asked. */
@Composable
internal fun TelegramLinkPanel(account: MessengerAccount, viewModel: MessengerViewModel, isDarkTheme: Boolean) {
    val scope = rememberCoroutineScope()
    // A connected account starts at "authorized". Any step not matched below, including "phone",
    // shows the phone form.
    var step by remember(account.id) { mutableStateOf(if (account.status == "connected") "authorized" else "phone") }
    var phone by remember(account.id) { mutableStateOf(account.phone) }
    var apiId by remember { mutableStateOf("") }
    var apiHash by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // submit sets busy, which disables every button until the answer arrives. A null answer from
    // login leaves the note and step unchanged.
    val submit: (MessengerLoginRequest) -> Unit = { request ->
        busy = true
        scope.launch {
            viewModel.login(account.id, request)?.let { res ->
                note = res.error.ifBlank { res.message }
                // The note prefers the error text over the message. The step changes only on
                // success with a non-blank status; for example, status "code_sent" switches to the
                // code form.
                if (res.success && res.status.isNotBlank()) step = res.status
            }
            busy = false
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        when (step) {
            "authorized" -> Text("Logged in", color = textPrimary(isDarkTheme), fontSize = 13.sp)
            "code_sent" -> {
                OutlinedTextField(code, { code = it }, label = { Text("Code") }, singleLine = true)
                // Each later step sends the phone again with only the newly entered field.
                OutlinedButton(onClick = { submit(MessengerLoginRequest(phone = phone, code = code)) }, enabled = !busy && code.isNotBlank()) { Text("Verify") }
            }
            "password_required" -> {
                OutlinedTextField(password, { password = it }, label = { Text("Password") }, singleLine = true)
                OutlinedButton(onClick = { submit(MessengerLoginRequest(phone = phone, password = password)) }, enabled = !busy && password.isNotBlank()) { Text("Log in") }
            }
            else -> {
                // Only the phone is required to enable the button; the API id and hash may be sent
                // blank.
                OutlinedTextField(phone, { phone = it }, label = { Text("Phone") }, singleLine = true)
                OutlinedTextField(apiId, { apiId = it }, label = { Text("API id") }, singleLine = true)
                OutlinedTextField(apiHash, { apiHash = it }, label = { Text("API hash") }, singleLine = true)
                OutlinedButton(
                    onClick = { submit(MessengerLoginRequest(phone = phone, apiId = apiId, apiHash = apiHash)) },
                    enabled = !busy && phone.isNotBlank(),
                ) { Text("Send code") }
            }
        }
        // The last login note stays under every step until another answer replaces it.
        if (note.isNotBlank()) Text(note, color = textSecondary(isDarkTheme), fontSize = 12.sp)
    }
}

/** One chat in the list: title, last message, time and unread count. */
@Composable
internal fun ChatRow(chat: MessengerChat, isDarkTheme: Boolean, onOpen: () -> Unit) =
    Row(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weighted column takes the remaining width, so the time and unread badge keep their
        // natural size at the end of the row.
        Column(Modifier.weight(1f)) {
            Text(chat.title, color = textPrimary(isDarkTheme), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Spacer(Modifier.height(2.dp))
            Text(chat.lastMessage, color = textSecondary(isDarkTheme), fontSize = 13.sp, maxLines = 1)
        }
        Column(horizontalAlignment = Alignment.End) {
            // An unparsable lastMessageAt shows no time.
            Text(parseIso(chat.lastMessageAt)?.format(DateTimeFormatter.ofPattern("HH:mm")) ?: "", color = textSecondary(isDarkTheme), fontSize = 11.sp)
            // The badge appears only for a positive unread count.
            if (chat.unreadCount > 0) {
                Text(
                    chat.unreadCount.toString(),
                    color = Color.White,
                    fontSize = 11.sp,
                    modifier = Modifier.background(LocalAccent.current, RoundedCornerShape(9.dp)).padding(horizontal = 6.dp),
                )
            }
        }
    }

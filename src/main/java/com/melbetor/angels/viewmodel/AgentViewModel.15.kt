package com.melbetor.angels.viewmodel

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import com.melbetor.angels.data.ChatMessage
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class AgentViewModel(application: Application) : AndroidViewModel(application) {

    // Chat
    private val _chatMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    private var chatMessageIdCounter = 0L
    private val _chatSessionId = MutableStateFlow<String?>(null)

    /** Start a new conversation — clears history and session. */
    fun newChat() {
        chatMessageIdCounter = 0L
        _chatMessages.value = emptyList()
        _chatSessionId.value = null
    }

    /**
     * Process Melbetor app action markers in agent responses.
     * Format: ~~melbetor-app~~{json}~~
     *
     * Supported actions:
     *   open    → launch app by package name or URI
     *   notify  → show a heads-up notification from Melbetor
     *   clipboard → copy text to clipboard
     *   share   → open share sheet
     *   toast   → show a brief popup
     *   discover → list the installed apps that handle a given type
     *   get_contact → look up a contact by name or number
     *
     * Returns cleaned content with markers stripped.
     */
    private fun handleMelbetorAppCommands(ctx: android.content.Context, text: String): String {
        val pattern = Regex("~~hermina-app~~\\{.*?\\}~~")
        var result = text
        pattern.findAll(text).forEach { mr ->
            try {
                val json = mr.value.removePrefix("~~hermina-app~~").removeSuffix("~~")
                val obj = JSONObject(json)
                val action = obj.optString("action")

                when (action) {
                    "open" -> {
                        val pkg = obj.optString("target", "")
                        val uri = obj.optString("uri", "")
                        openApp(ctx, pkg, uri)
                    }
                    "notify" -> {
                        val title = obj.optString("title", "Melbetor")
                        val body = obj.optString("body", "")
                        val delayMs = obj.optLong("delay_ms", 0L)
                        fireMelbetorNotification(ctx, title, body, delayMs)
                    }
                    "clipboard" -> {
                        val text = obj.optString("text", "")
                        if (text.isNotBlank()) {
                            val cb = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cb.setPrimaryClip(ClipData.newPlainText("Melbetor", text))
                            Toast.makeText(ctx, "✅ Copiado!", Toast.LENGTH_SHORT).show()
                        }
                    }
                    "share" -> {
                        val text = obj.optString("text", "")
                        val title = obj.optString("title", "Compartilhar")
                        if (text.isNotBlank()) {
                            val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(android.content.Intent.EXTRA_TEXT, text)
                                putExtra(android.content.Intent.EXTRA_SUBJECT, title)
                            }
                            ctx.startActivity(android.content.Intent.createChooser(intent, title))
                        }
                    }
                    "toast" -> {
                        val msg = obj.optString("text", obj.optString("message", ""))
                        if (msg.isNotBlank()) {
                            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
                        }
                    }
                    "discover" -> {
                        // Discover which apps handle a specific app type
                        // e.g. ~~melbetor-app~~{"action":"discover","type":"spreadsheet"}~~
                        // e.g. ~~melbetor-app~~{"action":"discover","type":"pdf"}~~
                        discoverApps(ctx, obj)
                    }
                    "get_contact" -> {
                        // Search contacts by name
                        // e.g. ~~melbetor-app~~{"action":"get_contact","name":"bonde"}~~
                        val perm = ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                        if (perm != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(ctx,
                                "🔒 Allow contacts access: Settings > Permissions",
                                Toast.LENGTH_LONG).show()
                            // Open settings for this app
                            try {
                                val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                    data = Uri.fromParts("package", ctx.packageName, null)
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                ctx.startActivity(settingsIntent)
                            } catch (_: Exception) {}
                        } else {
                            getContactImpl(ctx, obj)
                        }
                    }
                    else -> Unit
                }
            } catch (_: Exception) {
                // Silently ignore malformed markers
            }
            result = result.replace(mr.value, "")
        }
        return result.trim()
    }

    private fun getContactImpl(ctx: Context, obj: JSONObject) {
        val query = obj.optString("name", obj.optString("query", "")).trim()
        if (query.isBlank()) return

        val cr = ctx.contentResolver
        val selection = "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} LIKE ?" +
            " OR ${ContactsContract.CommonDataKinds.Phone.NUMBER} LIKE ?"
        val selectionArgs = arrayOf("%$query%", "%$query%")

        val cursor = cr.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            null, selection, selectionArgs, null
        )

        if (cursor == null || cursor.count == 0) {
            Toast.makeText(ctx, "❌ No contact found for \"$query\"", Toast.LENGTH_SHORT).show()
            cursor?.close()
            return
        }

        val contacts = mutableListOf<Pair<String, String>>() // name, phone
        while (cursor.moveToNext()) {
            val name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) ?: ""
            val phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) ?: ""
            val normalized = phone.replace(Regex("[^\\d+]"), "")
            if (name.isNotBlank() && normalized.isNotBlank()) {
                contacts.add(name to normalized)
            }
        }
        cursor.close()

        if (contacts.isEmpty()) {
            Toast.makeText(ctx, "❌ No contact found for \"$query\"", Toast.LENGTH_SHORT).show()
            return
        }

        if (contacts.size == 1) {
            val (name, phone) = contacts.first()
            Toast.makeText(ctx, "📱 $name: $phone", Toast.LENGTH_LONG).show()
            // Auto-open WhatsApp chat
            val waUri = Uri.parse("https://wa.me/$phone")
            val waIntent = Intent(Intent.ACTION_VIEW, waUri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                ctx.startActivity(waIntent)
            } catch (_: Exception) {
                // Fall back to launching WhatsApp by package (or its store page)
                openApp(ctx, "com.whatsapp", "")
            }
        } else {
            val list = contacts.joinToString(", ") { "${it.first}: ${it.second}" }
            Toast.makeText(ctx, "📱 ${contacts.size} contacts: $list", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Discover which packages are installed and can handle a given intent.
     *
     * Usage in agent response:
     *   📋 Posso usar:
     *   - Planilha → ~~melbetor-app~~{"action":"discover","type":"spreadsheet"}~~
     *   - PDF → ~~melbetor-app~~{"action":"discover","type":"pdf"}~~
     *   - Navegador → ~~melbetor-app~~{"action":"discover","type":"web"}~~
     */
    private fun discoverApps(ctx: Context, obj: JSONObject) {
        val type = obj.optString("type", "").trim().lowercase()
        val action = obj.optString("action", "")
        val mime = obj.optString("mime", "")
        val scheme = obj.optString("scheme", "")

        val intent = when {
            type.isNotBlank() -> when (type) {
                // File type shortcuts
                "pdf", "pdf_view", "leitor_pdf" -> Intent(Intent.ACTION_VIEW).setTypeAndNormalize("application/pdf")
                "planilha", "spreadsheet" -> Intent(Intent.ACTION_VIEW).setTypeAndNormalize("application/vnd.ms-excel")
                "image", "foto", "photo" -> Intent(Intent.ACTION_VIEW).setTypeAndNormalize("image/*")
                "video" -> Intent(Intent.ACTION_VIEW).setTypeAndNormalize("video/*")
                "audio", "som", "music" -> Intent(Intent.ACTION_VIEW).setTypeAndNormalize("audio/*")
                // Any file
                "arquivo", "file" -> Intent(Intent.ACTION_VIEW).setTypeAndNormalize("*/*")
                "anotação", "note", "notes", "notas" -> Intent(Intent.ACTION_SEND).setTypeAndNormalize("text/plain")
                // Camera
                "camera" -> Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // Messaging
                "email", "mail" -> Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                "sms", "messaging", "mensagem", "msg" -> Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"))
                // Phone
                "phone", "telefone", "dial", "call" -> Intent(Intent.ACTION_DIAL, Uri.parse("tel:"))
                // Document — any file that opens in Word/Docs
                "doc", "document" -> Intent(Intent.ACTION_VIEW).setTypeAndNormalize("application/msword")
                // Web
                "web", "browser", "navegador" -> Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
                // Map
                "map", "mapa", "maps" -> Intent(Intent.ACTION_VIEW, Uri.parse("geo:"))
                else -> null
            }
            action.isNotBlank() -> {
                Intent(action).also {
                    if (mime.isNotBlank()) it.setTypeAndNormalize(mime)
                    if (scheme.isNotBlank()) it.data = Uri.parse("$scheme:")
                }
            }
            else -> null
        }

        if (intent == null) {
            Toast.makeText(ctx, "❌ Unknown type: ${type.ifBlank { action }}", Toast.LENGTH_SHORT).show()
            return
        }

        val pm = ctx.packageManager
        val handlers = pm.queryIntentActivities(intent, 0)
        val packages = handlers.mapNotNull { it.activityInfo?.applicationInfo }.distinctBy { it.packageName }

        if (packages.isEmpty()) {
            Toast.makeText(ctx, "❌ No app found for ${type.ifBlank { action }}", Toast.LENGTH_SHORT).show()
            return
        }

        val names = packages.map { it.loadLabel(pm).toString() }
        val label = type.ifBlank { action }
        Toast.makeText(ctx, "📱 $label → ${names.joinToString(", ")}",
            Toast.LENGTH_LONG).show()
    }

    /**
     * Fire a Melbetor notification that the user can tap to interact with the app.
     */
    private fun fireMelbetorNotification(ctx: Context, title: String, body: String, delayMs: Long = 0L) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "melbetor_app_actions"
        val ch = android.app.NotificationChannel(
            channelId, "App Actions",
            android.app.NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications from angel app functions"
            enableVibration(true)
        }
        nm.createNotificationChannel(ch)

        val openIntent = Intent(ctx, com.melbetor.angels.MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pending = android.app.PendingIntent.getActivity(
            ctx, title.hashCode(), openIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )

        val notification = android.app.Notification.Builder(ctx, channelId)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(com.melbetor.angels.R.drawable.ic_notification)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()

        if (delayMs > 0) {
            // Schedule the notification after delayMs
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                nm.notify("melbetor_action_${System.currentTimeMillis()}".hashCode(), notification)
            }, delayMs)
        } else {
            nm.notify("melbetor_action_${System.currentTimeMillis()}".hashCode(), notification)
        }
    }

    private fun openApp(ctx: android.content.Context, target: String, uri: String) {
        val intent: android.content.Intent? = when {
            uri.isNotBlank() -> {
                android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(uri))
            }
            target.isNotBlank() -> {
                // Try to launch by package name
                val launchIntent = ctx.packageManager.getLaunchIntentForPackage(target)
                launchIntent ?: android.content.Intent(
                    android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse("market://details?id=$target")
                )
            }
            else -> null
        }
        intent?.let {
            it.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(it)
        }
    }

}

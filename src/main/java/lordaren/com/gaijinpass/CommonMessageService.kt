/*
 * Routes an incoming push data payload either to the Flutter side over a method channel or to a
 * native Android notification. handleMessage validates the payload, turns its meta and
 * notification JSON strings into flat string maps with jsonToMap, and copies screen_tag into the
 * meta map. AUTH messages go to Dart when the activity holder has an active messenger; all other
 * messages go to showNotification. showNotification picks a channel from channelByType, creates it
 * with a localized label, and for AUTH adds confirm and decline actions that broadcast to
 * MyIntentActionReceiver. IdGenerator is process-wide shared state supplying both request codes
 * and notification ids.
 */
package lordaren.com.gaijinpass

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import io.flutter.plugin.common.MethodChannel
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Log tag used by this class and by AbortInfo and ApproveInfo.
 */
const val FCMTag = "FCM";

class CommonMessageService {

    fun handleMessage(
        context: Context,
        data: Map<String, String>,
        messageId: String?,
        from: String?,
        priority: Int,
        collapseKey: String?
    ) {
        Log.i(FCMTag, "start onMessageReceived")

        val messageIdFmt = messageId ?: ""
        val fromFmt = from ?: ""
        val collapseKeyFmt = collapseKey ?: ""

        Log.d(FCMTag, "From: ${fromFmt}")
        Log.i(FCMTag, "messageId: $messageIdFmt")
        Log.i(FCMTag, "collapseKey: $collapseKeyFmt")
        Log.i(FCMTag, "priority: $priority")

        // Computed before the checks because a PERSONAL message is the one case allowed to arrive
        // without a meta field.
        val personal =
            data.containsKey("screen_tag") && data["screen_tag"] == "PERSONAL"

        if (data.isEmpty()) {
            Log.d(FCMTag, "Missing message data payload")
            return
        }
        // A message without meta is rejected unless it is PERSONAL.
        if (!data.containsKey("meta") && !personal) {
            Log.d(FCMTag, "Message data payload missing meta field")
            return
        }

        if (!data.containsKey("notification")) {
            Log.d(FCMTag, "Message data payload missing notification field")
            return
        }

        Log.i(FCMTag, "data[META_FIELD]:${data["meta"]}")
        Log.i(FCMTag, "data[NOTIFICATION_FIELD]:${data["notification"]}")

        // A PERSONAL message without meta parses the "{}" default, so its dataPayload ends up
        // holding only the screen_tag added below; malformed JSON makes the JSONObject constructor
        // throw.
        val metaJson = JSONObject(data["meta"] ?: "{}")
        val dataPayload = jsonToMap(metaJson)

        // getValue cannot miss here because the notification key was checked above.
        val notificationJson = JSONObject(data.getValue("notification"))
        val notificationPayload = jsonToMap(notificationJson)

        // Copied into the meta map because showNotification reads the screen tag from that map,
        // not from the raw data.
        if (data.containsKey("screen_tag")) {
            dataPayload.put("screen_tag", data.getValue("screen_tag"))
        }

        val activity = ActivityHolder.getInstance().activity
        val messenger = activity?.messenger

        // Only AUTH messages go to Dart, and only while a messenger exists and the activity is
        // active. Every other message becomes a native notification.
        if (messenger != null && ActivityHolder.getInstance().isActive && data["screen_tag"] == "AUTH") {
            // The maps are nested inside a standard map so the method channel can encode them for
            // Dart.
            val payload = mapOf(
                "data" to dataPayload,
                "notification" to notificationPayload,
                "messageId" to messageIdFmt,
                "from" to fromFmt,
                "priority" to priority,
                "collapseKey" to collapseKeyFmt
            )

            // MethodChannel calls run on the main thread, on the messenger checked above.
            CoroutineScope(Dispatchers.Main).launch {
                // The channel name must match the one the Dart side listens on, or invokeMethod
                // finds no handler.
                val methodChannel =
                    MethodChannel(
                        messenger,
                        "gaijinpass.flutter.io/baseHandler"
                    )

                methodChannel.invokeMethod("showCustomNotification", payload)
            }

        } else {
            // Reached by every non-AUTH message and by AUTH messages that arrive while no active
            // messenger exists.
            Log.d(FCMTag, "Message data payload: $messageIdFmt")

            showNotification(context, dataPayload, notificationPayload)
        }
    }

    /**
     * A singleton, so the counter is shared by every instance and thread in the process; it starts
     * at 0, making the first id 1, and restarts with the process.
     */
    object IdGenerator {
        private val counter = AtomicInteger(0)

        fun nextId() = counter.incrementAndGet()
    }


    /**
     * Expects title and body in the notification map and screen_tag in the data map, since each
     * cast of a missing value throws.
     */
    private fun showNotification(
        context: Context,
        data: HashMap<String, String>,
        notification: HashMap<String, String>
    ) {
        val title = notification["title"] as String
        val body = notification["body"] as String
        val screenTag = data["screen_tag"] as String
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // NEW_TASK is required to start an activity from a non-activity context, and CLEAR_TOP
        // reuses an existing MainActivity instead of stacking another; the extras carry the screen
        // to open and the whole meta map, which travels because HashMap is Serializable.
        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            putExtra("navigateTo", screenTag)
            putExtra("newsId", data["news_id"] ?: "")
            putExtra("project", data["project"] ?: "")
            putExtra("news_type", data["type"] ?: "news")
            putExtra("meta", data)
        }

        // A fresh request code per notification keeps each content PendingIntent distinct, so
        // FLAG_CANCEL_CURRENT cannot replace the intent of an earlier notification; each call
        // therefore uses two ids, for example request code 1 and notification id 2.
        val pendingIntent = PendingIntent.getActivity(
            context, IdGenerator.nextId(), intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // An unknown screen tag falls back to the news channel.
        val chanName = channelByType[screenTag] ?: "news"

        // setGroup uses the title, so notifications with the same title are grouped together.
        val notificationBuilder = NotificationCompat.Builder(context, chanName)
            .setSmallIcon(R.drawable.logo_vectorized_isolated)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setVibrate(longArrayOf(200, 700, 200, 700))
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setSound(soundUri)
            .setGroup(title)

        // The same id is posted with the notification and embedded in the action names below,
        // tying each action to this notification.
        val notificationId = IdGenerator.nextId()

        if (screenTag == "AUTH") {
            // Difference between the server send time and the local clock, in milliseconds
            val offset = data["send_date_in_sec"]?.toLong()?.times(1000)
                ?.minus(Date().time)

            // Acts as a gate: when the ids, the stored device info or the user's secret are
            // unavailable, the method returns and no notification is posted.
            ApproveInfo.create(
                context.applicationContext,
                data["user_id"],
                data["requestId"],
                offset
            ) ?: run {
                Log.i(FCMTag, "")
                return
            }

            // Labels follow the same language choice as the channel names.
            val confirmLabel = resolveLabel(context, "acceptLocalization") ?: "Confirm"
            val declineLabel = resolveLabel(context, "declineLocalization") ?: "Hide"

            // The approval notification is removed after 60 seconds if the user has not acted on
            // it.
            notificationBuilder.setTimeoutAfter(60000L)

            val approveIntent = Intent(context.applicationContext, MyIntentActionReceiver::class.java).also {
                // Both action PendingIntents use request code 0, so they stay distinct only
                // through their action strings, which contain the notification id;
                // FLAG_CANCEL_CURRENT therefore only replaces an intent from the same
                // notification.
                it.action = "ACTION_APPROVE_$notificationId"
                it.putExtra("REQUEST_ID", data["requestId"])
                it.putExtra("NOTIFICATION_ID", notificationId)
                it.putExtra("USER_ID", data["user_id"])

                if (data["send_date_in_sec"] != null) {
                    // Same formula as the offset above, evaluated again at this point and attached
                    // only when the send time is present.
                    it.putExtra("OFFSET", data.getValue("send_date_in_sec").toLong() * 1000 - Date().time)
                }
            }

            val approvePendingIntent = PendingIntent.getBroadcast(
                context.applicationContext, 0, approveIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val approveAction = NotificationCompat.Action.Builder(
                android.R.drawable.ic_menu_send,
                confirmLabel,
                approvePendingIntent
            ).build()

            // The decline intent carries the same identifiers as the approve intent but no offset.
            val cancelIntent =
                Intent(context.applicationContext, MyIntentActionReceiver::class.java).also {
                    it.action = "ACTION_CANCEL_$notificationId"
                    it.putExtra("REQUEST_ID", data["requestId"])
                    it.putExtra("NOTIFICATION_ID", notificationId)
                    it.putExtra("USER_ID", data["user_id"])
                }

            val cancelPendingIntent = PendingIntent.getBroadcast(
                context.applicationContext, 0, cancelIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val cancelAction = NotificationCompat.Action.Builder(
                android.R.drawable.ic_menu_send,
                declineLabel,
                cancelPendingIntent
            ).build()

            notificationBuilder.addAction(approveAction)
            notificationBuilder.addAction(cancelAction)
            // For AUTH the body becomes the title, and the text becomes the location and device on
            // two lines.
            notificationBuilder.setContentTitle(body)
            val subtitle = data["location"] + "\n" + data["device"]
            notificationBuilder.setContentText(subtitle)
            notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(subtitle))
        }

        // The channel is created just before posting, so on API 26 and later the notification has
        // a channel even if createAllChannels never ran.
        createChannel(context, chanName)

        val notifyMgr = NotificationManagerCompat.from(context)

        notifyMgr.notify(notificationId, notificationBuilder.build())
    }

    /**
     * Flattens one level only: each value becomes its toString, so {"a":1,"b":{"c":2}} yields a to
     * "1" and b to the JSON text {"c":2}, and a JSON null becomes the string "null".
     */
    private fun jsonToMap(json: JSONObject): HashMap<String, String> {
        val result = hashMapOf<String, String>()
        val iterator = json.keys()

        while (iterator.hasNext()) {
            val k = iterator.next()
            result[k] = json.get(k).toString()
        }

        return result
    }

    companion object {
        /**
         * Maps a screen tag to the channel id used when posting; NEWS and PERSONAL share the news
         * channel.
         */
        private val channelByType: Map<String, String> = mapOf(
            "AUTH" to "security",
            "NEWS" to "news",
            "PERSONAL" to "news"
        )

        //SYSTEM TRANSLATIONS
        private val localizedNames: Map<String, Map<String, String>> =
            mapOf(
                "news" to mapOf(
                    "ru" to "Новости",
                    "en" to "News",
                    "pl" to "Aktualności",
                    "de" to "Nachrichten",
                    "cz" to "Zprávy",
                    "fr" to "Nouvelles",
                    "es" to "Noticias",
                    "tr" to "Haberler",
                    "pt" to "Notícia",
                    "ja" to "便り",
                    "be" to "Навіны",
                    "uk" to "Новини",
                    "zh-Hans" to "新闻",
                    "zh-Hant" to "新聞",
                    "zh" to "新闻",
                    "ro" to "Știri",
                    "sr" to "Вести",
                    "hu" to "Hírek",
                    "it" to "Notizia",
                    "ko" to "뉴스"
                ),
                "security" to mapOf(
                    "ru" to "Безопасность",
                    "en" to "Security",
                    "pl" to "Bezpieczeństwo",
                    "de" to "Sicherheit",
                    "cz" to "Bezpečnostní",
                    "fr" to "Sécurité",
                    "es" to "Seguridad",
                    "tr" to "Güvenlik",
                    "pt" to "Segurança",
                    "ja" to "安全",
                    "be" to "Бяспека",
                    "uk" to "Безпека",
                    "zh-Hans" to "安全",
                    "zh-Hant" to "安全",
                    "zh" to "安全",
                    "ro" to "Securitate",
                    "sr" to "Сигурност",
                    "hu" to "Biztonság",
                    "it" to "Sicurezza",
                    "ko" to "보안"
                ),
                "acceptLocalization" to mapOf(
                    "ru" to "Подтвердить",
                    "en" to "Confirm",
                    "pl" to "Potwierdzać",
                    "de" to "Bestätigen",
                    "cz" to "Potvrdit",
                    "fr" to "Confirmer",
                    "es" to "Confirmar",
                    "tr" to "Onaylamak",
                    "pt" to "Confirme",
                    "ja" to "確認",
                    "be" to "Пацвердзіць",
                    "uk" to "Підтвердити",
                    "zh-Hans" to "确认",
                    "zh-Hant" to "確認",
                    "zh" to "确认",
                    "ro" to "A confirma",
                    "sr" to "Потврди",
                    "hu" to "Megerősít",
                    "it" to "Confermare",
                    "ko" to "확인"
                ),
                "declineLocalization" to mapOf(
                    "ru" to "ОТМЕНА",
                    "en" to "CANCEL",
                    "pl" to "ANULUJ",
                    "de" to "ABBRECHEN",
                    "cz" to "ZRUŠIT",
                    "fr" to "ANNULER",
                    "es" to "CANCELAR",
                    "tr" to "İPTAL",
                    "pt" to "CANCELAR",
                    "ja" to "キャンセル",
                    "be" to "АДМЕНА",
                    "uk" to "ВІДМІНИТИ",
                    "zh-Hans" to "取消",
                    "zh-Hant" to "取消",
                    "zh" to "取消",
                    "ro" to "ANULEAZĂ",
                    "sr" to "OTKAŽI",
                    "hu" to "MÉGSE",
                    "it" to "ANNULLA",
                    "ko" to "취소"
                )
            )

        fun getChannelNames(): Map<String, String> = channelByType

        /**
         * Creates a channel for each value in channelByType; news appears twice, so it is created
         * twice, which Android accepts.
         */
        fun createAllChannels(context: Context) {
            for (channelName in getChannelNames().values) {
                createChannel(context, channelName)
            }
        }

        /**
         * Does nothing below API 26, which has no channels; recreating an existing channel on
         * newer versions only updates its name and description, not its importance.
         */
        private fun createChannel(
            context: Context,
            chanName: String
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val label = resolveLabel(context, chanName)

                val importance = NotificationManager.IMPORTANCE_HIGH
                val channel = NotificationChannel(
                    chanName,
                    label,
                    importance
                ).apply {
                    description = label
                    setShowBadge(true)
                    setBypassDnd(true)
                    enableVibration(true)
                    enableLights(true)
                }

                val notificationManager =
                    context.getSystemService(NotificationManager::class.java)!!
                notificationManager.createNotificationChannel(channel)
            }
        }

        // The language chosen in the Flutter app takes precedence over the system locale
        private fun getCurrentLanguage(context: Context): String {
            // The system locale supplies only a bare language code such as "zh", so the
            // script-specific keys like "zh-Hans" can only match a value stored by the Flutter
            // app.
            val language = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.applicationContext.resources.configuration.locales.get(0)
            } else {
                @Suppress("deprecation")
                context.applicationContext.resources.configuration.locale
            }.language) ?: "en"

            // The shared_preferences plugin stores its values in this file with a "flutter." key
            // prefix; when the key is absent, the system language is returned.
            return context.applicationContext
                .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getString("flutter.inteface_language", language)!!
        }

        /**
         * An unknown key returns an empty string; a known key with an unlisted language falls back
         * to English, so "sv" for "security" yields "Security".
         */
        private fun resolveLabel(
            context: Context,
            chanName: String
        ): String? {
            if (!localizedNames.containsKey(chanName)) {
                return ""
            }

            val localeMap = localizedNames[chanName]!!

            return localeMap[getCurrentLanguage(context)] ?: localeMap["en"]
        }
    }

    /**
     * Retargets the incoming broadcast at MyIntentService with setClass, keeping its action and
     * extras, and passes it to MyIntentService.enqueue.
     */
    class MyIntentActionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.setClass(context, MyIntentService::class.java)

            MyIntentService.enqueue(context, intent)
        }
    }
}

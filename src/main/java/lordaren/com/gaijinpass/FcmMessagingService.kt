/*
 * Receives Firebase Cloud Messaging pushes and passes each message's data, id, sender, priority
 * and collapse key unchanged to a CommonMessageService instance, which does all the routing.
 */
package lordaren.com.gaijinpass

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FcmMessagingService : FirebaseMessagingService() {

    private var messageService = CommonMessageService()

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        messageService.handleMessage(
            this,
            remoteMessage.data,
            remoteMessage.messageId,
            remoteMessage.from,
            remoteMessage.priority,
            remoteMessage.collapseKey
        )
    }
}

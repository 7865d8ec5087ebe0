/*
 * Holds shared string keys for JSON push notification messages, a push send endpoint and a topic
 * path; TOPIC_PATH is built from SENDPUSH, giving "/topics/sendpush".
 */
package com.application.web

class Const private constructor() {
    companion object {
        const val  JSONTYPE ="application/json"
        const val NOTIFICATION = "notification"
        const val TEXT = "text"
        const val TITLE = "title"
        const val TOKEN = "token"
        const val TO = "to"
        const val FcmUrl="https://fcm.googleapis.com/fcm/send"
        const val SENDPUSH ="sendpush"
        const val NOTIFICATIONKEY ="NotificationKey"
        const val TOPIC_PATH ="/topics/$SENDPUSH"


    }
}

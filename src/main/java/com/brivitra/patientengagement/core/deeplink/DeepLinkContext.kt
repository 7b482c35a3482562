package com.brivitra.patientengagement.core.deeplink

/**
 * This enum capture contexts whose deep links may be routed in special
 * handling.
 */
enum class DeepLinkContext {
    /**
     * This context tells the app the deep link should be resolved as if it
     * is coming from a push notification.
     */
    PushNotification {
        // An enum constant is a single instance, so this id is shared by every user of
        // PushNotification in the process.
        override var id: String? = null
    }
    /**
     * The semicolon ends the constant list, which Kotlin requires before the abstract member
     * below.
     */
    ;

    /**
     * The ID that is associating with the context.
     */
    abstract var id: String?
}

package com.quabelio.android.lazarus.imt.events

/**
 * Event carrying a message to be handled by its subscribers
 */
class EventHandleMessage (val message: String) {
}

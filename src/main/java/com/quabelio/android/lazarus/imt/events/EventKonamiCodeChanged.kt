package com.quabelio.android.lazarus.imt.events

/**
 * Posted each time the Konami Code gets updated.
 */
class EventKonamiCodeChanged {
}

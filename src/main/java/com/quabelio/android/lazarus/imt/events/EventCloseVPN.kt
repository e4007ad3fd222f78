package com.quabelio.android.lazarus.imt.events

/**
 * Event to close vpn connections
 */
class EventCloseVPN {
}

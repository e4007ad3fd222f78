/*
 * An event carrying one origin string; as a data class, it compares by value.
 */
package com.quabelio.android.lazarus.imt.events

data class EventCheckConnection(val origin: String)

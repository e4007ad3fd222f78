/*
 * A list-backed container whose pop takes the most recently pushed element and returns null when
 * empty; the list passed in is used directly, not copied.
 */
package com.quabelio.android.lazarus.imt.lists

class Fifo<T : Any>(list : MutableList<T>) {

    var items : MutableList<T> = list

    val isEmpty : Boolean get() = items.isEmpty()

    fun push(element : T) {
        items.add(element)
    }

    fun pop(): T? = if (this.isEmpty) {
        null
    } else {
        items.removeAt(items.size - 1)
    }

    override fun toString(): String {
        return items.toString()
    }

    val size : Int get() = items.size
}

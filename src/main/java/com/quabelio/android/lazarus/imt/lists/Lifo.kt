/*
 * A list-backed container whose pop removes the oldest element; with max set, each push drops the
 * oldest elements until at most max remain, so with max 3 a fourth push drops the first.
 */
package com.quabelio.android.lazarus.imt.lists

class Lifo<T : Any>(list : MutableList<T>) {

    var items : MutableList<T> = list

    var max : Int? = null

    val isEmpty : Boolean get() = items.isEmpty()

    fun push(element : T) {
        items.add(element)
        max?.let{
            while(size > it){
                pop()
            }
        }
    }

    fun pop(): T? = if (this.isEmpty) {
        null
    } else {
        items.removeAt(0)
    }

    override fun toString(): String {
        return items.toString()
    }

    fun clear(){
        items.clear();
    }

    val size : Int get() = items.size
}

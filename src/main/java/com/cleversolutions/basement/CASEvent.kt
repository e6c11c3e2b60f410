package com.cleversolutions.basement

/**
 * A chain of listeners. Walk it from [root] through [Node.next]; the app adds and removes its
 * listeners with [add] and [remove].
 */
class CASEvent<T> {
    class Node<T>(val value: T) {
        @Volatile
        var next: Node<T>? = null
            internal set
    }

    @Volatile
    var root: Node<T>? = null
        private set

    @Synchronized
    fun add(listener: T) {
        val node = Node(listener)
        var last = root ?: run {
            root = node
            return
        }
        while (true) last = last.next ?: break
        last.next = node
    }

    @Synchronized
    fun remove(listener: T) {
        var previous: Node<T>? = null
        var node = root
        while (node != null) {
            if (node.value == listener) {
                if (previous == null) root = node.next else previous.next = node.next
                return
            }
            previous = node
            node = node.next
        }
    }
}

// Stand-in for Google Play services' Task (not served by the registries here): a piece of work
// run on a background thread, whose listeners are called there once it ends.
package com.google.android.gms.tasks

import java.util.concurrent.Executors

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> private constructor() {
    private val listeners = mutableListOf<OnCompleteListener<T>>()
    private var complete = false

    @Volatile
    var isSuccessful = false
        private set

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        val ended = synchronized(this) { complete.also { if (!it) listeners += listener } }
        if (ended) executor.execute { listener.onComplete(this) }
        return this
    }

    companion object {
        private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

        fun <T> run(work: () -> T): Task<T> = Task<T>().also { task ->
            executor.execute {
                task.isSuccessful = try {
                    work()
                    true
                } catch (e: Exception) {
                    false
                }
                synchronized(task) { task.complete = true }
                task.listeners.forEach { it.onComplete(task) }
            }
        }
    }
}

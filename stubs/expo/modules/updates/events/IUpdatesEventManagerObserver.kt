// Stand-in for expo-updates' event observer (expo-updates' Android library needs Google's Maven).
package expo.modules.updates.events

import expo.modules.updates.statemachine.UpdatesStateContext
import java.lang.ref.WeakReference

interface IUpdatesEventManagerObserver {
    fun onStateMachineContextEvent(context: UpdatesStateContext)
}

/** Events sent before an observer is set reach it, in order, once it is set. */
class UpdatesEventManager {
    private var observer: WeakReference<IUpdatesEventManagerObserver>? = null
    private val pending = mutableListOf<UpdatesStateContext>()

    @Synchronized
    fun setObserver(observer: WeakReference<IUpdatesEventManagerObserver>) {
        this.observer = observer
        pending.forEach { observer.get()?.onStateMachineContextEvent(it) }
        pending.clear()
    }

    @Synchronized
    fun sendStateMachineContextEvent(context: UpdatesStateContext) {
        observer?.get()?.onStateMachineContextEvent(context) ?: pending.add(context)
    }
}

package app.widget.common

import android.content.Context

enum class ServiceState {
    STARTED,
    STOPPED,
}

/**
 * Stores the service's state where WidgetUpdateService2's companion reads it, so that a STOP for
 * a stopped service is ignored.
 */
fun saveState(context: Context, state: ServiceState) {
    // The value is stored by its name, and the tests compare it with the strings STARTED and
    // STOPPED, so renaming a constant changes what they read.
    context.getSharedPreferences("SPYSERVICE_KEY", Context.MODE_PRIVATE).edit()
            .putString("SPYSERVICE_STATE", state.name)
            .apply()
}

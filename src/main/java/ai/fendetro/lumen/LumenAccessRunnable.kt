/*
 * Carries one deferred call into LumenAccess. The constructor captures the access instance and
 * four arguments, and run() later passes them to that instance's onRun in the same order.
 */
package ai.fendetro.lumen

/**
 * Runnable that LumenAccess posts: it holds the access instance and the arguments it was created
 * with, and run() hands them back to LumenAccess.
 */
class LumenAccessRunnable(
    private val access: LumenAccess,
    private val done: Function1<*, *>,
    private val on: Boolean,
    private val name: String,
    private val asked: String,
) : Runnable {
    override fun run() {
        // onRun is looked up by name and parameter types on every run. If it is renamed or its
        // signature changes, the call fails only at run time, with NoSuchMethodException.
        LumenAccess::class.java.getDeclaredMethod(
            "onRun",
            Function1::class.java,
            java.lang.Boolean.TYPE,
            String::class.java,
            String::class.java,
        ).apply { isAccessible = true }.invoke(access, done, on, name, asked)
    }
}

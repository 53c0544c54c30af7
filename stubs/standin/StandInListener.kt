/*
 * Part of the vendor API stand-in (stubs/): surefire registers this listener, which starts the
 * stand-in and writes its trust store before any test or the example runs.
 */
package standin

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class StandInListener : RunListener() {
    override fun testRunStarted(description: Description?) = StandIn.ensureStarted()
}

package unified.vpn.sdk

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class VpnTransportThreadWrapCallbackTest {
    @Test
    fun eventsAreDeliveredOnlyWhenTheExecutorRunsThem() {
        val queued = ArrayDeque<Runnable>()
        val events = mutableListOf<String>()
        val transport = RecordingTransport(TransportErrorCollector())
        transport.addTransportCallback(
            VpnTransportThreadWrapCallback(RecordingCallback("l", events), Executor { queued.add(it) }),
        )

        transport.notifyConnected()
        transport.notifyDisconnected(VpnTransportException("lost"))
        transport.notifyTrafficUpdated(1, 2)
        transport.call(Bundle().apply { putString("k", "v") })
        assertEquals(emptyList<String>(), events)

        queued.forEach { it.run() }
        assertEquals(
            listOf("l connected", "l disconnected: lost", "l traffic tx=1 rx=2", "l call v"),
            events,
        )
    }
}

package unified.vpn.sdk

import android.os.Bundle
import android.os.Parcelable
import android.os.Process
import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess

/**
 * A transport as a caller writes it: it records the lifecycle calls that reach it.
 */
internal open class RecordingTransport constructor(
    collector: TransportErrorCollector,
) : VpnTransport(object : VpnTunFactory {}, collector) {
    val calls = mutableListOf<String>()

    override val transportName = "recording"

    override val connectionStatus = ConnectionStatus()

    override fun version() = "1"

    override fun onStartVpn(credentials: CredentialsResponse) {
        calls += "start"
    }

    override fun onStopVpn() {
        calls += "stop"
    }

    fun call(parcelable: Parcelable) = notifyVpnCall(parcelable)
}

/**
 * Writes every event it gets into [events], prefixed with [name].
 */
internal class RecordingCallback constructor(
    private val name: String,
    private val events: MutableList<String>,
    private val onConnected: () -> Unit = {},
) : VpnTransportCallback {
    override fun onVpnTransportConnected() {
        events += "$name connected"
        onConnected()
    }

    override fun onVpnTransportDisconnected(e: VpnTransportException) {
        events += "$name disconnected: ${e.message}"
    }

    override fun onTrafficUpdate(
        bytesTx: Long,
        bytesRx: Long,
    ) {
        events += "$name traffic tx=$bytesTx rx=$bytesRx"
    }

    override fun onVpnCall(argument: Parcelable) {
        events += "$name call ${(argument as Bundle).getString("k")}"
    }
}

@RunWith(RobolectricTestRunner::class)
class VpnTransportTest {
    private val collector = TransportErrorCollector()

    @Test
    fun lifecycleReachesTransportAndIsSkippedWhileErrorsAreProcessed() {
        val transport =
            object : RecordingTransport(collector) {
                override fun onUpdateConfig(params: CredentialsResponse) {
                    calls += "update"
                }
            }
        transport.startVpn(CredentialsResponse())
        transport.updateConfig(CredentialsResponse())
        transport.stopVpn()
        assertEquals(listOf("start", "update", "stop"), transport.calls)

        collector.isInProcessing = true
        transport.startVpn(CredentialsResponse())
        transport.updateConfig(CredentialsResponse())
        transport.stopVpn()
        assertEquals(listOf("start", "update", "stop"), transport.calls)
        val warnings = ShadowLog.getLogsForTag("VpnTransport").filter { it.type == Log.WARN }
        assertEquals(
            listOf("startVpn", "updateConfig", "stopVpn").map {
                "$it in recording transport is skipped: error processing"
            },
            warnings.map { it.msg },
        )
    }

    @Test
    fun updateConfigWithoutOverrideThrows() {
        val transport = RecordingTransport(collector)
        assertThrows(UnsupportedOperationException::class.java) {
            transport.updateConfig(CredentialsResponse())
        }
    }

    @Test
    fun eventsReachEveryAddedCallbackOnly() {
        val transport = RecordingTransport(collector)
        val events = mutableListOf<String>()
        val removed = RecordingCallback("removed", events)
        lateinit var once: RecordingCallback
        once = RecordingCallback("once", events) { transport.removeTransportCallback(once) }
        transport.addTransportCallback(RecordingCallback("kept", events))
        transport.addTransportCallback(removed)
        transport.addTransportCallback(once)
        transport.removeTransportCallback(removed)

        transport.notifyConnected()
        transport.notifyConnected()
        transport.notifyDisconnected(VpnTransportException("lost"))
        transport.notifyTrafficUpdated(10, 20)
        transport.call(Bundle().apply { putString("k", "v") })
        assertEquals(
            listOf(
                "kept connected",
                "once connected",
                "kept connected",
                "kept disconnected: lost",
                "kept traffic tx=10 rx=20",
                "kept call v",
            ),
            events,
        )
    }

    @Test
    fun operationsThatAreNotOverridden() {
        val transport = RecordingTransport(collector)
        assertSame(Bundle.EMPTY, transport.performBundleOperation(VpnTransport.OP_LAST_CONFIG, Bundle()))
        assertThrows(UnsupportedOperationException::class.java) {
            transport.performVoidOperation(VpnTransport.OP_LAST_CONFIG, Bundle())
        }
        assertThrows(UnsupportedOperationException::class.java) { transport.getScannedConnectionsCount("f") }
        assertThrows(UnsupportedOperationException::class.java) { transport.resetScannedConnectionsCount() }
        assertThrows(UnsupportedOperationException::class.java) { transport.getSessionScannedConnectionsCount() }

        transport.crashVpn()
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}

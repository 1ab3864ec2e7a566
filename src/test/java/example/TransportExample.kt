package example

import android.os.ParcelFileDescriptor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import unified.vpn.sdk.ConnectionStatus
import unified.vpn.sdk.CredentialsResponse
import unified.vpn.sdk.NetworkSource
import unified.vpn.sdk.SocketProtector
import unified.vpn.sdk.TransportErrorCollector
import unified.vpn.sdk.VpnRouter
import unified.vpn.sdk.VpnTransport
import unified.vpn.sdk.VpnTransportCallback
import unified.vpn.sdk.VpnTransportException
import unified.vpn.sdk.VpnTransportThreadWrapCallback
import unified.vpn.sdk.VpnTunFactory
import java.io.File
import java.util.concurrent.Executors

/**
 * A caller of the library: a transport of its own, a callback on an executor, and socket
 * protection. Robolectric stands in for Android; run it with `mvn -B test -Dtest=TransportExample`.
 */
@RunWith(RobolectricTestRunner::class)
class TransportExample {
    private class ExampleTransport constructor(
        collector: TransportErrorCollector,
    ) : VpnTransport(object : VpnTunFactory {}, collector) {
        override val transportName = "example"

        override val connectionStatus = ConnectionStatus()

        override fun version() = "1.0"

        override fun onStartVpn(credentials: CredentialsResponse) {
            notifyConnected()
        }

        override fun onStopVpn() {
            notifyDisconnected(VpnTransportException("stopped by the caller"))
        }
    }

    @Test
    fun run() {
        val collector = TransportErrorCollector()
        val transport = ExampleTransport(collector)
        val executor = Executors.newSingleThreadExecutor()
        var connections = 0
        val callback =
            object : VpnTransportCallback {
                override fun onVpnTransportConnected() {
                    connections++
                    println("  callback: connected ($connections so far)")
                }

                override fun onVpnTransportDisconnected(e: VpnTransportException) {
                    println("  callback: disconnected: ${e.message}")
                }

                override fun onTrafficUpdate(
                    bytesTx: Long,
                    bytesRx: Long,
                ) {
                    println("  callback: traffic tx=$bytesTx rx=$bytesRx")
                }
            }
        transport.addTransportCallback(VpnTransportThreadWrapCallback(callback, executor))
        fun drain() = executor.submit {}.get()

        println("start $transport ${transport.version()}")
        transport.startVpn(CredentialsResponse())
        drain()
        println("report traffic twice")
        transport.notifyTrafficUpdated(1200, 3400)
        transport.notifyTrafficUpdated(2500, 7100)
        drain()
        println("stop")
        transport.stopVpn()
        drain()

        collector.isInProcessing = true
        val before = connections
        transport.startVpn(CredentialsResponse())
        drain()
        println(
            "start while errors are processed: connections $before -> $connections, " +
                if (connections == before) "skipped" else "ran",
        )
        collector.isInProcessing = false

        try {
            transport.updateConfig(CredentialsResponse())
            println("updateConfig: applied")
        } catch (e: UnsupportedOperationException) {
            println("updateConfig without an override: $e")
        }
        executor.shutdown()

        val bypassed = mutableListOf<Int>()
        val router =
            object : VpnRouter {
                override fun bypassSocket(socket: Int): Boolean {
                    bypassed += socket
                    return true
                }
            }
        val network = ShadowNetwork.newInstance(100)
        val protector =
            SocketProtector(
                router,
                object : NetworkSource {
                    override val network = network
                },
            )
        val opened =
            List(5) {
                val file = File.createTempFile("socket", null).apply { deleteOnExit() }
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            }
        val wifi = intArrayOf(opened[0].fd, opened[1].fd)
        print("Wi-Fi: protect(${wifi.contentToString()}) -> ")
        protector.protect(PROTECT_WIFI, wifi)
        val bound = Shadow.extract<ShadowNetwork>(network).boundSocketCount()
        println("${wifi.contentToString()}, sockets bound to the network: $bound")
        val ethernet = intArrayOf(opened[2].fd, opened[3].fd)
        print("Ethernet: protect(${ethernet.contentToString()}) -> ")
        protector.protect(PROTECT_ETH, ethernet)
        println(ethernet.contentToString())
        val socket = opened[4].fd
        println("default route: protect($socket) -> ${protector.protect(socket)}, router bypassed $bypassed")
        opened.forEach { it.close() }
    }

    private companion object {
        const val PROTECT_WIFI = 1
        const val PROTECT_ETH = 3
    }
}

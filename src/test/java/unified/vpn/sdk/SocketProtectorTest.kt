package unified.vpn.sdk

import android.net.Network
import android.os.ParcelFileDescriptor
import android.util.Log
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import java.io.File
import java.io.FileDescriptor
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class SocketProtectorTest {
    private val bypassed = mutableListOf<Int>()
    private val router =
        object : VpnRouter {
            override fun bypassSocket(socket: Int): Boolean {
                bypassed += socket
                return true
            }
        }
    private var current: Network? = ShadowNetwork.newInstance(100)
    private val protector =
        SocketProtector(
            router,
            object : NetworkSource {
                override val network get() = current
            },
        )
    private val opened = mutableListOf<ParcelFileDescriptor>()

    private fun openSocket(): Int {
        val file = File.createTempFile("socket", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).also { opened += it }.fd
    }

    private fun boundCount() = Shadow.extract<ShadowNetwork>(current).boundSocketCount()

    @After
    fun closeSockets() {
        opened.forEach { it.close() }
    }

    @Test
    fun defaultGoesToTheRouterWithoutANetwork() {
        current = null
        assertTrue(protector.protect(7))
        assertEquals(listOf(7), bypassed)
    }

    @Test
    fun wifiAndCellularBindTheGivenSockets() {
        val sockets = intArrayOf(openSocket(), openSocket())
        val given = sockets.copyOf()
        protector.protect(PROTECT_WIFI, sockets)
        assertArrayEquals(given, sockets)
        assertEquals(2, boundCount())
        assertTrue(protector.protect(PROTECT_CELL, openSocket()))
        assertEquals(3, boundCount())
        assertEquals(emptyList<Int>(), bypassed)
    }

    @Test
    fun failedSocketsAreOverwrittenWithInvalid() {
        val sockets = intArrayOf(openSocket(), openSocket())
        protector.protect(PROTECT_ETH, sockets)
        assertArrayEquals(intArrayOf(-1, -1), sockets)
        protector.protect(PROTECT_WIFI, null)

        current = null
        assertFalse(protector.protect(PROTECT_WIFI, openSocket()))
        assertFalse(protector.protect(PROTECT_CELL, openSocket()))
    }

    @Test
    fun aFailedBindIsLoggedAndAnswersFalse() {
        current =
            object : Network(100) {
                override fun bindSocket(fd: FileDescriptor) {
                    throw IOException("refused")
                }
            }
        assertFalse(protector.protect(PROTECT_WIFI, openSocket()))
        assertEquals(listOf(Log.ERROR), ShadowLog.getLogsForTag("SocketProtector").map { it.type })
    }

    private companion object {
        const val PROTECT_WIFI = 1
        const val PROTECT_CELL = 2
        const val PROTECT_ETH = 3
    }
}

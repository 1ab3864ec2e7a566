/*
 * Keeps sockets out of the VPN tunnel. The default type passes the socket to the router's bypass,
 * while Wi-Fi and cellular types bind it to the network the network source currently reports. The
 * array overload overwrites each failed entry with INVALID_SOCKET, so callers can see which
 * sockets stayed unprotected.
 */
package unified.vpn.sdk

import android.net.Network
import android.os.ParcelFileDescriptor

class SocketProtector constructor(
    private val router: VpnRouter,
    private val networkSource: NetworkSource,
) {
    private val logger: Logger = Logger.create("SocketProtector")

    fun protect(
        type: Int,
        sockets: IntArray?,
    ) {
        // A null array does nothing, and entries are replaced in place in the caller's array.
        sockets?.indices?.forEach { i ->
            if (!protect(type, sockets[i])) {
                sockets[i] = INVALID_SOCKET
            }
        }
    }

    fun protect(socket: Int): Boolean {
        return protect(PROTECT_DEFAULT, socket)
    }

    fun protect(
        type: Int,
        socket: Int,
    ): Boolean {
        // Read once per call; when it is null, only the default type can succeed.
        val currentNetwork = networkSource.network
        var result = false
        if (type == PROTECT_DEFAULT) {
            result = router.bypassSocket(socket)
        } else if (currentNetwork != null) {
            result = protect(socket, type, currentNetwork)
        }
        return result
    }

    private fun protect(
        fd: Int,
        type: Int,
        network: Network,
    ): Boolean {
        var result = false
        // Ethernet, default and any unlisted type leave result false.
        when (type) {
            PROTECT_WIFI, PROTECT_CELL -> {
                result = bindSocket(network, fd)
            }
            PROTECT_ETH -> {
                // nothing
            }
            PROTECT_DEFAULT -> {
                // nothing
            }
        }
        return result
    }

    private fun bindSocket(
        network: Network,
        fd: Int,
    ): Boolean {
        return try {
            // fromFd works on a duplicate of fd, so closing it through use leaves the caller's
            // descriptor open while the binding still applies to the shared socket.
            ParcelFileDescriptor.fromFd(fd).use { network.bindSocket(it.fileDescriptor) }
            true
        } catch (e: Exception) {
            logger.error(e)
            false
        }
    }

    companion object {
        private const val INVALID_SOCKET = -1

        private const val PROTECT_DEFAULT = 0

        private const val PROTECT_WIFI = 1

        private const val PROTECT_CELL = 2

        private const val PROTECT_ETH = 3
    }
}

package unified.vpn.sdk

import android.os.Bundle
import android.os.Parcelable
import android.os.Process
import androidx.annotation.VisibleForTesting
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * VPN transport is an infrastructure unit, that provides the way of how
 * traffic should be moved to a VPN relay.
 *
 * Generally, transport includes networking stack and streams readiness for traffic
 */
abstract class VpnTransport
protected constructor(
    @JvmField protected val vpnTunFactory: VpnTunFactory,
    val transportErrorCollector: TransportErrorCollector,
) {
    // Notification loops iterate over a snapshot, so a callback may add or remove callbacks while
    // being notified without a ConcurrentModificationException.
    private val transportCallbacks =
        CopyOnWriteArrayList<VpnTransportCallback>()

    /**
     * @return name of this transport
     */
    abstract val transportName: String

    /**
     * @return version of this transport
     */
    abstract fun version(): String

    /**
     * @return current connection status of this transport
     */
    abstract val connectionStatus: ConnectionStatus

    /**
     * @return [Long] duration in [TimeUnit.MILLISECONDS], 5 seconds by default
     */
    open fun getCancelThreshold(): Long {
        // 5 seconds gives 5000 milliseconds.
        return TimeUnit.SECONDS.toMillis(5)
    }

    /**
     * Adds [VpnTransportCallback] to observe the transport changes
     * @param transportCallback the instance of [VpnTransportCallback]
     */
    open fun addTransportCallback(transportCallback: VpnTransportCallback) {
        transportCallbacks.add(transportCallback)
    }

    /**
     * Removes [VpnTransportCallback] that was added before
     * @param transportCallback the instance of [VpnTransportCallback]
     */
    open fun removeTransportCallback(transportCallback: VpnTransportCallback) {
        transportCallbacks.remove(transportCallback)
    }

    /**
     * Prepares transport connection start. Does nothing by default.
     * @param bundle request with transport config data
     */
    open fun prepareStartVpn(bundle: VpnCredentialsRequest) {
        // no impl
    }

    /**
     * Handles transport configuration update.
     * This method won't be called if [transportErrorCollector] is in processing errors
     * @param params last credentials response
     */
    fun updateConfig(params: CredentialsResponse) {
        // While errors are being processed, this call returns normally after a warning. Callers
        // cannot tell a skipped update from an applied one.
        if (transportErrorCollector.isInProcessing) {
            LOGGER.warning(
                "updateConfig in $transportName transport is skipped: error processing",
            )
            return
        }
        LOGGER.info("onUpdateConfig")
        // The default onUpdateConfig throws UnsupportedOperationException, so this propagates from
        // any transport that does not override it.
        onUpdateConfig(params)
    }

    /**
     * Handles transport resources cleaning.
     * This method won't be called if [transportErrorCollector] is in processing errors
     */
    fun stopVpn() {
        // Same guard as updateConfig: a skipped stop leaves onStopVpn uncalled and no exception
        // reaches the caller.
        if (transportErrorCollector.isInProcessing) {
            LOGGER.warning(
                "stopVpn in $transportName transport is skipped: error processing",
            )
            return
        }
        LOGGER.info("onStopVpn")
        onStopVpn()
    }

    /**
     * Handles transport connection start.
     * This method won't be called if [transportErrorCollector] is in processing errors
     * @param credentials last credentials response
     */
    @Throws(VpnException::class)
    fun startVpn(credentials: CredentialsResponse) {
        // A skipped start also returns without throwing VpnException, so the caller gets no signal
        // that onStartVpn never ran.
        if (transportErrorCollector.isInProcessing) {
            LOGGER.warning(
                "startVpn in $transportName transport is skipped: error processing",
            )
            return
        }
        LOGGER.info("onStartVpn")
        onStartVpn(credentials)
    }

    /**
     * Calls when transport is connected
     */
    fun notifyConnected() {
        // Callbacks run synchronously on the calling thread. An exception from one callback stops
        // the remaining ones from being notified.
        for (vpnTransportCallback in transportCallbacks) {
            vpnTransportCallback.onVpnTransportConnected()
        }
    }

    /**
     * Asynchronously handles transport connection start
     * @param credentials last credentials response
     */
    @VisibleForTesting
    @Throws(VpnException::class)
    protected abstract fun onStartVpn(credentials: CredentialsResponse)

    /**
     * Asynchronously handles transport configuration update
     * @param params last credentials response
     */
    @VisibleForTesting
    protected open fun onUpdateConfig(params: CredentialsResponse) {
        throw UnsupportedOperationException()
    }

    /**
     * Asynchronously handles transport resources cleaning
     */
    @VisibleForTesting
    protected abstract fun onStopVpn()

    /**
     * Should return a list of [NetworkProbe], that should scan endpoints of
     * speedtest, related only to this transport
     *
     * @return list of network probes
     */
    open fun getTransportSpecificProbes(): List<NetworkProbe> {
        return emptyList()
    }

    /**
     * Kills the current process.
     */
    open fun crashVpn() {
        // This ends the whole process, not just this transport, so no code after this call runs.
        Process.killProcess(Process.myPid())
    }

    /**
     * Calls when transport throws an error
     */
    fun notifyDisconnected(e: VpnTransportException) {
        for (vpnTransportCallback in transportCallbacks) {
            vpnTransportCallback.onVpnTransportDisconnected(e)
        }
    }

    /**
     * Notifies listener about the traffic update
     * @param bytesTx sent traffic
     * @param bytesRx received traffic
     */
    fun notifyTrafficUpdated(
        bytesTx: Long,
        bytesRx: Long,
    ) {
        for (vpnTransportCallback in transportCallbacks) {
            vpnTransportCallback.onTrafficUpdate(bytesTx, bytesRx)
        }
    }

    /**
     * @return true by default
     */
    open fun isSupportsPersistTun(): Boolean {
        return true
    }

    /**
     * Performs a transport specific operation
     */
    open fun performVoidOperation(
        opType: Int,
        options: Bundle,
    ) {
        // Unlike performBundleOperation, which returns Bundle.EMPTY, the default here throws
        // UnsupportedOperationException.
        throw UnsupportedOperationException()
    }

    /**
     * Performs a transport specific operation and returns its result, [Bundle.EMPTY] by default
     */
    open fun performBundleOperation(
        opType: Int,
        options: Bundle,
    ): Bundle {
        return Bundle.EMPTY
    }

    /**
     * Passes a parcelable object to the registered callbacks
     */
    protected fun notifyVpnCall(parcelable: Parcelable) {
        for (vpnTransportCallback in transportCallbacks) {
            vpnTransportCallback.onVpnCall(parcelable)
        }
    }

    // The three scanned-connection methods throw UnsupportedOperationException unless a transport
    // overrides them.
    open fun getScannedConnectionsCount(fileName: String): Int {
        throw UnsupportedOperationException()
    }

    open fun resetScannedConnectionsCount() {
        throw UnsupportedOperationException()
    }

    open fun getSessionScannedConnectionsCount(): Int {
        throw UnsupportedOperationException()
    }

    /**
     * Starts performance test, does nothing by default
     */
    open fun startPerformanceTest(
        ip: String,
        config: String,
    ) {
        // no impl
    }

    /**
     * Abort performance test
     */
    open fun abortPerformanceTest() {
        // no impl
    }

    override fun toString(): String {
        return transportName
    }

    companion object {
        /**
         * Transport operation
         */
        const val OP_LAST_CONFIG = 1

        const val EXTRA_LAST_CONFIG = "extra:last:config"

        private val LOGGER = Logger.create("VpnTransport")
    }
}

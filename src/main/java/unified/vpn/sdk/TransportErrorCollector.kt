package unified.vpn.sdk

/**
 * Collects the errors of a [VpnTransport]. While [isInProcessing] is true, the transport skips
 * start, config update and stop.
 */
class TransportErrorCollector {
    /**
     * Set by the owner while errors are being processed
     */
    @Volatile
    var isInProcessing: Boolean = false
}

package unified.vpn.sdk

/**
 * Error of a [VpnTransport], handed to [VpnTransportCallback.onVpnTransportDisconnected]
 */
class VpnTransportException constructor(
    message: String,
) : VpnException(message)

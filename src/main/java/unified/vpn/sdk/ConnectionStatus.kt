package unified.vpn.sdk

/**
 * Connection status of a [VpnTransport]
 */
class ConnectionStatus

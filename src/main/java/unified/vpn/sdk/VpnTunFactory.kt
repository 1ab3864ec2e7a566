package unified.vpn.sdk

/**
 * Creates the tunnel of a [VpnTransport]
 */
interface VpnTunFactory

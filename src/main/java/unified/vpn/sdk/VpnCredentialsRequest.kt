package unified.vpn.sdk

/**
 * Request with the transport config data, handed to [VpnTransport.prepareStartVpn]
 */
class VpnCredentialsRequest

package unified.vpn.sdk

/**
 * Error of the VPN SDK
 */
open class VpnException constructor(
    message: String,
) : Exception(message)

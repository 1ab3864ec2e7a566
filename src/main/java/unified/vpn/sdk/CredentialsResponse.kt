package unified.vpn.sdk

/**
 * Credentials that a [VpnTransport] starts with or updates its config from
 */
class CredentialsResponse

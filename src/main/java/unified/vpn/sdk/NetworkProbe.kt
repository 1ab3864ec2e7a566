package unified.vpn.sdk

/**
 * Scans an endpoint for a speed test
 */
interface NetworkProbe

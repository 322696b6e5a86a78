package org.obvivio.sm

/**
 * Obtains a fresh location fix from the locator.
 */
suspend fun captureFix(locator: LocationTools): GeoFix = locator.freshFix()

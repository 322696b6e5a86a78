/*
 * Gets a fresh location fix from the locator as a suspending call.
 */
package org.obvivio.sm

suspend fun freshGeoFix(
    locator: LocationTools,
): GeoFix = locator.freshFix()

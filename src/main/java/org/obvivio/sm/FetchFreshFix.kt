/*
 * Wraps the locator's fresh location fix as a top-level suspend call.
 */
package org.obvivio.sm

internal suspend fun fetchFreshFix(locator: LocationTools): GeoFix = locator.freshFix()

/*
 * Returns the program locations from the API client's locations call.
 */
package org.obvivio.sm

suspend fun fetchLocations(api: ApiClient): List<ProgramLocation> = api.locations()

/*
 * Requests a handoff string for the batch with the fixed "manage-class" target.
 */
package org.obvivio.sm

suspend fun manageClassHandoff(
    api: ApiClient,
    item: SmClass,
): String = api.handoff("manage-class", item.batchId)

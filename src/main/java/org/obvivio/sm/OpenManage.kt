/*
 * Requests a manage-class handoff for the item's batch; startClassAction opens the returned string
 * as a URL.
 */
package org.obvivio.sm

internal suspend fun openManage(api: ApiClient, item: SmClass): String =
    api.handoff("manage-class", item.batchId)

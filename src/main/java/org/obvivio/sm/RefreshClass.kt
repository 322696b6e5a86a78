/*
 * Reloads a class's details by its batch id and day.
 */
package org.obvivio.sm

internal suspend fun refreshClass(api: ApiClient, item: SmClass): SmClass =
    api.classDetails(item.batchId, item.day)

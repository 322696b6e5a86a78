/*
 * Returns the API client's notification list; nothing is filtered here.
 */
package org.obvivio.sm

suspend fun loadFinanceItems(api: ApiClient): List<SmNotification> =
    api.notifications()

/*
 * Returns the API client's reminder classes unchanged as the upcoming list.
 */
package org.obvivio.sm

suspend fun loadUpcoming(api: ApiClient): List<SmClass> =
    api.reminderClasses()

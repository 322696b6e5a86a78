package org.obvivio.sm

/**
 * Upcoming classes are exactly those returned by reminderClasses.
 */
private suspend fun loadUpcoming(api: ApiClient): List<SmClass> =
    api.reminderClasses()

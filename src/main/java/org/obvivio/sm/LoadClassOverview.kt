/*
 * Asks the API for the class overview of one financial year.
 */
package org.obvivio.sm

internal suspend fun loadClassOverview(api: ApiClient, financialYearId: Int): ClassOverviewResult =
    api.classOverview(financialYearId)

/*
 * Groups batches, classes, financial-year choices with the selected year id, and a minimum and
 * maximum date.
 */
package org.obvivio.sm

data class ClassOverviewResult(
    val batches: List<SmBatchGroup>,
    val classes: List<SmClass>,
    val financialYears: List<FinancialYearOption>,
    val selectedFinancialYearId: Int,
    val minDate: String,
    val maxDate: String
)

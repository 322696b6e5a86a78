package org.obvivio.sm

/**
 * One financial year the class overview can be filtered by; dates stay strings.
 */
data class FinancialYearOption(val id: Int, val name: String, val startDate: String, val endDate: String)

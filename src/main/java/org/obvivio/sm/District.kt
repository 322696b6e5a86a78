/*
 * Immutable value pairing a district's id and name with its state and country.
 */
package org.obvivio.sm

data class District(val id: Int, val name: String, val state: String, val country: String)

/*
 * Exception carrying a numeric status and an optional code, blank by default.
 */
package org.obvivio.sm

class ApiException(message: String, val status: Int, val code: String = "") : Exception(message)

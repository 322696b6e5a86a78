/*
 * Holds one notification as plain strings: id, type, title, message, date and status.
 */
package org.obvivio.sm

data class SmNotification(
    val id: String,
    val type: String,
    val title: String,
    val message: String,
    val date: String,
    val status: String
)

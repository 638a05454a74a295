package com.velrovio.app

/** True when the account's role matches the recipient's and its id is in the recipient's id list. */
fun matchesPushRecipient(account: String, recipient: String): Boolean {
    if (recipient.isBlank()) return false
    val who = account.split(':', limit = 2)
    val scope = recipient.split(':', limit = 2)
    if (who.size != 2 || scope.size != 2 || who[0] !in setOf("user", "admin") || who[0] != scope[0]) return false
    if (!who[1].matches(Regex("[1-9][0-9]*"))) return false
    return scope[1].split(',').any { it == who[1] }
}

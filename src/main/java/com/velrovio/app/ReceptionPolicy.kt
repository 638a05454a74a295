/*
 * Pure rules deciding whether an exit still applies and whether reception is allowed.
 */
package com.velrovio.app

fun exitStillCurrent(userExited: Boolean, armedRevision: Long, currentRevision: Long): Boolean =
    userExited && armedRevision > 0L && armedRevision == currentRevision

fun permitsReception(userExited: Boolean, hasSession: Boolean): Boolean =
    hasSession && !userExited

package com.brivitra.patientengagement.core.utilities

/**
 * Null when the condition holds, true otherwise: for "is something missing" flags where null means
 * nothing is.
 */
fun nullIfTrue(condition: Boolean): Boolean? = if (condition) null else true

/**
 * True when the value is true, null otherwise, so that `?:` can take over.
 */
fun Boolean?.trueOrNull(): Boolean? = if (this == true) true else null

/*
 * Maps age groups to one-letter marks in the same order as the ages, so the adult checks compare a
 * first character against the 18-25 mark.
 */
package com.cyrafen.adapters

object NeutralAgeGroup {
    const val SH_PR_AGE_GROUP = "age_group_v1"
    const val A1_8 = "a"
    const val A9_12 = "b"
    const val A13_17 = "c"
    const val A18_25 = "d"
    const val A26_40 = "e"
    const val A41_64 = "f"
    const val A65 = "g"

    fun isUnderAgeOfConsent(neutralAgeGroupMark: String): Boolean {
        return neutralAgeGroupMark.first() < A18_25[0]
    }

    fun isAdult(neutralAgeGroupMark: String): Boolean {
        return neutralAgeGroupMark.first() >= A18_25[0]
    }
}

package com.obvimex.box.feature.auth.data.model

/**
 * Plans a membership order can be placed for; the server receives and returns the constant name.
 */
enum class MembershipPurchasePlan {
    FULL_MEMBER;

    companion object {
        /**
         * Unknown or missing plan names fall back to FULL_MEMBER, the only plan on sale.
         */
        fun fromName(value: String?): MembershipPurchasePlan {
            return entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) } ?: FULL_MEMBER
        }
    }
}

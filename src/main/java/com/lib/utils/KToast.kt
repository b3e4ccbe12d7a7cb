/*
 * Defines two nested enums: a two-value gravity and a three-value status.
 */
package com.lib.utils

class KToast {
    enum class Gravity{
        CENTER,
        BOTTOM
    }
    enum class Status{
        SUCCESS,
        FAILED,
        WARNING
    }

    companion object {

    }
}

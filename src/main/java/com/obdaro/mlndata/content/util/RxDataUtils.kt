/*
 * Setting-string converters; STRING_AS_BOOLEAN is true only for "true" in any letter case.
 */
package com.obdaro.mlndata.content.util

import rx.functions.Func1

object RxDataUtils {
    @JvmField
    val STRING_AS_BOOLEAN = Func1<String, Boolean> { it.toBoolean() }
}

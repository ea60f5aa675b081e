/*
 * Subcategory kinds a jump link can name; MlnJumpUri writes each in lower case.
 */
package com.obdaro.mlndata.content

enum class SubcategoryType {
    PUSH
}

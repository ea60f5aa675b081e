package com.obdaro.mlndata.content.uri

import android.net.Uri
import com.obdaro.mlndata.content.SubcategoryType

/**
 * A link inside the app, such as mln://subcategory/push for the alerts.
 */
data class MlnJumpUri(val type: SubcategoryType) {
    fun toUri(): Uri = Uri.parse("mln://subcategory/" + type.name.lowercase())
}

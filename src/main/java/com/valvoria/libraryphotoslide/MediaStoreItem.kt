/*
 * Holds one image's numeric id, file name, date taken and content URI string.
 */
package com.valvoria.libraryphotoslide

import java.util.Date

data class MediaStoreItem(
    val id: Long,
    val displayName: String,
    val dateTaken: Date,
    val contentUri: String
)

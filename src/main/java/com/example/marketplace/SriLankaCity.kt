/*
 * A city record with a numeric id, a name and a district.
 */
package com.example.marketplace

data class SriLankaCity(
    val id: Int, val name: String, val district: String
)

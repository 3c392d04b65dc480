/*
 * Holds the portal's fixed web addresses and the list of selectable cities. Every page URL uses
 * the same host as BASE_URL.
 */
package com.example.marketplace

object MarketplaceConstants {
    const val BASE_URL = "https://shop-portal.example/"
    const val HOME_URL = "https://shop-portal.example/index.php"
    const val SELLER_LOGIN_URL = "https://shop-portal.example/seller_login.php"
    const val SELLER_REGISTER_URL = "https://shop-portal.example/seller_register.php"
    const val CART_URL = "https://shop-portal.example/cart.php"

    /**
     * Ends with an empty query parameter, so a city value must be appended after the trailing "=".
     * The appended value needs URL encoding, since names such as "Dehiwala-Mount Lavinia" contain
     * a space.
     */
    const val SET_CITY_URL = "https://shop-portal.example/?set_city="

    /**
     * Ids run from 1 to 15 in list order, so each id equals its index plus one. The third argument
     * repeats across entries (Colombo three times, Gampaha twice), unlike the ids and names.
     */
    val CITIES = listOf(
        SriLankaCity(1, "Colombo", "Colombo"),
        SriLankaCity(2, "Dehiwala-Mount Lavinia", "Colombo"),
        SriLankaCity(3, "Moratuwa", "Colombo"),
        SriLankaCity(4, "Kandy", "Kandy"),
        SriLankaCity(5, "Galle", "Galle"),
        SriLankaCity(6, "Negombo", "Gampaha"),
        SriLankaCity(7, "Jaffna", "Jaffna"),
        SriLankaCity(8, "Batticaloa", "Batticaloa"),
        SriLankaCity(9, "Trincomalee", "Trincomalee"),
        SriLankaCity(10, "Kurunegala", "Kurunegala"),
        SriLankaCity(11, "Anuradhapura", "Anuradhapura"),
        SriLankaCity(12, "Gampaha", "Gampaha"),
        SriLankaCity(13, "Ratnapura", "Ratnapura"),
        SriLankaCity(14, "Matara", "Matara"),
        SriLankaCity(15, "Badulla", "Badulla")
    )
}

package org.obvivio.sm

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.districts(): List<District> {
    // A response without a districts array yields an empty list instead of failing.
    val array = optJSONArray("districts") ?: JSONArray()
    return (0 until array.length()).map { index ->
        val item = array.getJSONObject(index)
        District(
            item.getInt("districtId"),
            item.getString("districtName"),
            item.optString("stateName"),
            item.optString("countryName", "India")
        )
    }
}

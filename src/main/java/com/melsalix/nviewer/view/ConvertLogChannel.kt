/*
 * Picks a camera channel number from the first entry of a message's "params" array, returning 0
 * when the array is empty.
 */
package com.melsalix.nviewer.view

import org.json.JSONException
import org.json.JSONObject

class ConvertLogChannel {

    @Throws(JSONException::class)
    fun getLogChannel(msg:JSONObject):Int {
        val param = msg.getJSONArray("params")
        var is_str = false
        var is_log30 = false // log30 or log31
        var channel = 0

        if (param.length() >= 1) {
            is_str = param.get(0) is String
            is_log30 = msg.getString("type").contains("log30") || msg.getString("type").contains("log31")
            // Numeric first params become one-based (0 becomes 1), except for log30 or log31 types
            // or string params, which are used as given.
            if (!is_str && !is_log30)
                channel = (param.getInt(0) + 1)
            else {
                channel = param.getInt(0)
            }
        }
        return channel
    }

}

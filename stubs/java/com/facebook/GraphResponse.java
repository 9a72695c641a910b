// Stand-in for Facebook's GraphResponse (the Facebook sign-in service cannot be had here): the
// answer to a GraphRequest, null when the request failed.
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {

    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}

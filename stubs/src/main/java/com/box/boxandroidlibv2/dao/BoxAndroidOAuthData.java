// Stands in for the Box Android library's BoxAndroidOAuthData (not served): boxjavalibv2's
// BoxOAuthToken built from a map of access_token, refresh_token, expires_in, token type.
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxOAuthToken;

import java.util.Map;

public class BoxAndroidOAuthData extends BoxOAuthToken {
    public BoxAndroidOAuthData(Map<String, Object> map) {
        super(map);
    }
}

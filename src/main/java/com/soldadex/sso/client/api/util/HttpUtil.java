/*
 * Appends URL-encoded parameters to a URL, choosing the separator by whether the URL already has a
 * query string.
 */
package com.soldadex.sso.client.api.util;

import com.soldadex.sso.client.support.QueryStringUtil;

import java.util.Map;

public class HttpUtil {

    /**
     * 在url后追加参数(URL编码), url已有查询串时以&连接
     */
    public static String addParameterMap(String url, String name, Map<String, Object> params) {
        if (null == params || params.isEmpty()) {
            return url;
        }
        // Any ? in the URL counts, so a?x=1 with {y=2} gives a?x=1&y=2, while a with {y=2} gives
        // a?y=2.
        return url + (url.contains("?") ? "&" : "?") + QueryStringUtil.mapToQueryString(params);
    }
}

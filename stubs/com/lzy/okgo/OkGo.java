package com.lzy.okgo;

import com.lzy.okgo.request.GetRequest;

/**
 * Stand-in for the OkGo HTTP library (com.lzy.okgo), which no registry here serves.
 * Only what the app calls: OkGo.get(url).params(..).execute(StringCallback), a real HTTP GET.
 */
public class OkGo {

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }
}

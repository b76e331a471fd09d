// Stand-in for the form-POST client (not served): sends the form through the OkHttpClient it is given, answers on the main thread.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface StringRequestListener {
    void onResponse(String body);

    void onError(ANError error);
}

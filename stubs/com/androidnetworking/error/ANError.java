// Stand-in for the form-POST client (not served): sends the form through the OkHttpClient it is given, answers on the main thread.
package com.androidnetworking.error;

public class ANError {
    private final int code;
    private final String detail;

    public ANError(int code, String detail) {
        this.code = code;
        this.detail = detail;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorDetail() {
        return detail;
    }
}

// Stand-in for the form-POST client (not served): sends the form through the OkHttpClient it is given, answers on the main thread.
package com.androidnetworking.common;

public enum Priority {
    LOW, HIGH
}

// Stand-in for the form-POST client (not served): sends the form through the OkHttpClient it is given, answers on the main thread.
package m4;

public enum e_2 {
    LOW, HIGH
}

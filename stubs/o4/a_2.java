// Stand-in for the form-POST client (not served): sends the form through the OkHttpClient it is given, answers on the main thread.
package o4;

public class a_2 {
    private final int code;
    private final String detail;

    public a_2(int code, String detail) {
        this.code = code;
        this.detail = detail;
    }

    public int c() {
        return code;
    }

    public String d() {
        return detail;
    }
}

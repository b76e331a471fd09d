// Stand-in for the form-POST client (not served): sends the form through the OkHttpClient it is given, answers on the main thread.
package p4;

import o4.a_2;

public interface p_2 {
    void b(String body);

    void a(a_2 error);
}

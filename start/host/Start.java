package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start: runs StartSession under Robolectric. An argument names another server data file;
 * --no-api-domain leaves the api_domain setting unset. */
public class Start {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        for (String arg : args) {
            if (arg.equals("--no-api-domain")) System.setProperty("stub.noApiDomain", "true");
            else System.setProperty("stub.data", arg);
        }
        Result result = JUnitCore.runClasses(StartSession.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

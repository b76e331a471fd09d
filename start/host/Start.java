package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start: runs StartSession under Robolectric. An argument names another server data file;
 * --no-api-domain leaves the api_domain setting unset; --locale sets the system language and --network
 * (none, wifi, mobile) the network before the app is launched. */
public class Start {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--no-api-domain")) System.setProperty("stub.noApiDomain", "true");
            else if (args[i].equals("--locale") || args[i].equals("--network")) System.setProperty("stub." + args[i].substring(2), args[++i]);
            else System.setProperty("stub.data", args[i]);
        }
        Result result = JUnitCore.runClasses(StartSession.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

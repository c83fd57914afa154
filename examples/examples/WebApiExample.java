package examples;

import com.crashlytics.api.App;
import com.crashlytics.api.Issue;
import com.crashlytics.api.Organization;
import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.api.User;
import com.crashlytics.tools.android.DeveloperTools;

/**
 * Signs in to the web API at BASE_URL and prints each organization of the user, its Android apps
 * and each app's issues, crash and non-fatal. The library's debug lines are left out; its warnings
 * and errors go to System.err.
 * <p>
 * Usage: java -cp devtools.jar examples.WebApiExample BASE_URL EMAIL PASSWORD
 */
public class WebApiExample {

    public static void main(String[] args) throws Exception {
        DeveloperTools.setLogger(new DeveloperTools.Logger() {
            public void logD(String msg) { }
            public void logI(String msg) { }
            public void logW(String msg, Throwable t) { System.err.println("WARN " + msg); }
            public void logE(String msg, Throwable t) { System.err.println("ERROR " + msg); }
        });
        RestfulWebApi api = new RestfulWebApi(args[0]);
        User user = api.authenticateUser(args[1], args[2]);
        if (user == null) {
            System.out.println("Sign-in failed for " + args[1] + ": wrong email or password.");
            System.exit(1);
        }
        System.out.println("Signed in as " + user.getName() + " <" + user.getEmail() + ">");
        for (Organization org : api.getOrgs(false)) {
            System.out.println("Organization " + org.getName() + " (" + org.getAlias() + "), " + org.getAppCount() + " apps");
            for (App app : api.getApps(org, false)) {
                System.out.println("  App " + app.getName() + " [" + app.getBundleIdForDisplay() + "] " + app.getStatus()
                        + ", " + app.getUnresolvedIssueCount() + " unresolved issues on " + app.getImpactedDeviceCount() + " devices");
                for (Issue issue : api.getIssues(app, false)) {
                    System.out.println("    #" + issue.getDisplayId() + " " + issue.getEventType() + " " + issue.getTitle()
                            + " (" + issue.getShortSubtitle() + "), " + issue.getCount() + " events on "
                            + issue.getImpactedDeviceCount() + " devices, build " + issue.getBuild());
                }
            }
        }
    }
}

// The firefly example (README "Firefly example"): does the caller's part of the firefly framework in its host,
// Robolectric: starts the stand-in servers, configures the framework in configure(), runs one call and prints its
// result. Not part of the normal test run; run it with: mvn -B -q test -Dtest=FireflyExample
package start;

import android.app.Application;

import com.landania.firefly.AppConfigManager;
import com.landania.firefly.AppManager;
import com.landania.firefly.analysis.BehavioralStatistics;
import com.landania.firefly.network.FfDefaultNetClientStrategy;
import com.landania.firefly.network.NetClient;
import com.landania.firefly.network.NetworkConfig;

import host.firefly.StatisticsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FireflyExample {
    private StatisticsServer statistics;

    /** The caller's part: configure firefly before its first use, with its URLs pointed at the stand-ins. */
    static void configure(Application app, StatisticsServer statistics) {
        AppManager.getInstance(app); // from the Application: follows its activities and services (auto-exit)
        AppConfigManager.sDBName = "firefly.db";
        AppConfigManager.sDBVersion = 1;
        AppConfigManager.sNetworkType = NetworkConfig.NET_TYPE_INTERNATIONAL;
        AppConfigManager.sIsPrintLog = Boolean.getBoolean("fireflyLog");
        NetClient.setNetClientStrategy(new FfDefaultNetClientStrategy());
        BehavioralStatistics.init(app, statistics.url());
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        statistics = new StatisticsServer(0);
        configure(app, statistics);

        BehavioralStatistics.onError(app, System.getProperty("error", "example error"));
        String received = statistics.await("/ums/postErrorLog", 5000);
        System.out.println("statistics server " + statistics.url() + " received /ums/postErrorLog: " + received);
    }

    @After
    public void close() {
        if (statistics != null) {
            statistics.stop();
        }
    }
}

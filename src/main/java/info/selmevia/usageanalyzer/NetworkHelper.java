package info.selmevia.usageanalyzer;

/**
 * Created by UsageStatsHelper before each network-stats query; it holds no state.
 */
public class NetworkHelper {
}

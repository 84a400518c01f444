package info.selmevia.usageanalyzer;

import android.app.usage.UsageEvents;
import android.content.res.Configuration;

/**
 * One UsageEvents.Event with copied fields. Strings default to empty, configuration to null, and
 * accessCount starts at 1.
 */
public class EventState {
    long duration = 0;        // Time the session stayed in the foreground, in ms.
    public UsageEvents.Event event;    // The event
    String className = "";
    String packageName = "";
    String shortcutId = "";
    String title = "";
    long timeStamp = 0;

    // CONFIGURATION_CHANGE
    Configuration configuration = null;

    int accessCount = 1;
}

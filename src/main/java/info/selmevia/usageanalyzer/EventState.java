package info.selmevia.usageanalyzer;

import android.app.usage.UsageEvents;
import android.content.res.Configuration;

/**
 * One UsageEvents.Event with copied fields. Strings default to empty, configuration to null, and
 * sequence starts at 1.
 */
public class EventState {
    long timeStamp = 0;        //Timestamp to bind to the event.
    public UsageEvents.Event event;    // The event
    String className = "";
    String packageName = "";
    String shortcutId = "";
    String title = "";
    long totalUsage = 0;

    // CONFIGURATION_CHANGE
    Configuration configuration = null;

    int sequence = 1;
}

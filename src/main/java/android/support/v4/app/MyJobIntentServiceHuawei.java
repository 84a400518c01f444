/*
 * Wraps the support library's work dequeue so that a SecurityException is printed and turned into
 * null, the same value the base class returns when no work is left.
 */
package android.support.v4.app;

/**
 * JobIntentService that survives the system's "caller no longer running" SecurityException, which
 * some Android 8 devices throw when the next work item is taken; the service then stops instead of
 * crashing the process. It sits in JobIntentService's package to override dequeueWork.
 */
public abstract class MyJobIntentServiceHuawei extends JobIntentService {

    @Override
    GenericWorkItem dequeueWork() {
        try {
            // Takes the next queued item exactly as the base class does; only the exception path
            // differs.
            return super.dequeueWork();
        } catch (SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }
}

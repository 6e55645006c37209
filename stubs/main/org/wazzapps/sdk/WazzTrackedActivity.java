// Stand-in for the Wazz ad SDK's tracked-activity interface.
package org.wazzapps.sdk;

public interface WazzTrackedActivity {
    String getActivityName();
}

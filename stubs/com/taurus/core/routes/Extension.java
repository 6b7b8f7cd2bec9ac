// Stand-in for the com.taurus framework (not available): the plug-in that the web host loads. The host
// calls configRoute, then onStart, and onStop on shutdown.
package com.taurus.core.routes;

public abstract class Extension {
    public abstract void configRoute(Routes me);

    public void onStart() {
    }

    public void onStop() {
    }
}

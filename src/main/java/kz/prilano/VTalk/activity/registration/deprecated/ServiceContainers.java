/*
 * Finds the ServiceContainer by casting the application context to ServiceContainerProvider, so a
 * ClassCastException results if the application does not implement it; the throwing constructor
 * blocks instances.
 */
package kz.prilano.VTalk.activity.registration.deprecated;

import android.content.Context;

public final class ServiceContainers {

    private ServiceContainers()
    {
        throw new RuntimeException("Instances are not allowed for this class");
    }

    public static ServiceContainer getService(Context context)
    {
        Context app = context.getApplicationContext();
        ServiceContainerProvider provider = (ServiceContainerProvider) app;
        return provider.getServiceContainer();
    }
}

/*
 * Supplies the ServiceContainer; ServiceContainers expects the application object to implement
 * this.
 */
package kz.prilano.VTalk.activity.registration.deprecated;

public interface ServiceContainerProvider {
    ServiceContainer getServiceContainer();
}

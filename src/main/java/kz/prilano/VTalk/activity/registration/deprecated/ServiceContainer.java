/*
 * Contract for registering a phone number and then confirming it with a code.
 */
package kz.prilano.VTalk.activity.registration.deprecated;

public interface ServiceContainer {
    void registerTel(String number);

    void registerTelSecret(String number, String code);
}

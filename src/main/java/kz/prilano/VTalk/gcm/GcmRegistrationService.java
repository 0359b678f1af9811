/*
 * Forwards each instance ID token refresh to XMPPService.registerGcm, passing this service as the
 * context.
 */
package kz.prilano.VTalk.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;

import kz.prilano.VTalk.service.XMPPService;

public class GcmRegistrationService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        XMPPService.registerGcm(this);
    }
}

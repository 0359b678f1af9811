/*
 * Implements ServiceContainer by forwarding both registration calls, the number alone and the
 * number with a code, to static XMPPService methods using the context given at construction.
 */
package kz.prilano.VTalk.activity.registration.deprecated;

import android.content.Context;

import kz.prilano.VTalk.service.XMPPService;

public class DefaultServiceContainer implements ServiceContainer {

    private Context context;

    public DefaultServiceContainer(Context context)
    {
        this.context = context;
    }
    
    @Override
    public void registerTel(String number) {
        XMPPService.registerTel(context, number);
    }

    @Override
    public void registerTelSecret(String number, String code) {
        XMPPService.registerTelSecret(context, number, code);
    }

}

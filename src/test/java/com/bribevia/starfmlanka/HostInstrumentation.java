package com.bribevia.starfmlanka;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Lets the Host answer a bindService call the way Android does: with the binder of the one
 * instance of the service, created on the first bind.
 */
@Implements(Instrumentation.class)
public class HostInstrumentation extends ShadowInstrumentation {

    @Override
    protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
        Host host = Host.current;
        IBinder binder = host != null ? host.bind(intent) : null;
        if (binder == null) return super.getServiceConnectionDataWrapper(intent);
        return new ServiceConnectionDataWrapper(intent.getComponent(), binder);
    }
}

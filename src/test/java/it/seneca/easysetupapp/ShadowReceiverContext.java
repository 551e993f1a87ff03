package it.seneca.easysetupapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Test host fix: Android hands a registered receiver the context it was registered with (an
 * activity's receiver gets the activity); Robolectric 4.18.1 hands it the sender's ContextImpl.
 * This shadow gives it the outer context of the one it was registered with, as Android does
 * (with -Drobolectric.createActivityContexts=true each activity has its own).
 */
@Implements(BroadcastReceiver.class)
public class ShadowReceiverContext extends ShadowBroadcastReceiver {
    @RealObject
    private BroadcastReceiver realReceiver;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (w.broadcastReceiver == realReceiver)
                context = ReflectionHelpers.callInstanceMethod(w.context, "getOuterContext");
        super.onReceive(context, intent, abort);
    }
}

/*
 * Coroutine body for three tasks chosen by kind. Kind 0 calls ServerPing.ping on a fixed server
 * URL and returns the result boxed as a Long. Kind 1 opens a text-classification session for a
 * ClassifierRequest and stores it on that request. Any other kind shows a Popup. create makes a
 * new instance with the same data and kind for a new completion. invoke goes through create and
 * runs invokeSuspend with Unit straight away. No branch returns COROUTINE_SUSPENDED.
 */
package app.dictionary;

import android.content.Context;
import android.view.textclassifier.TextClassificationContext;
import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;
import app.captions.TextFactories;
import app.dialog.Popup;
import app.selection.ClassifierRequest;
import app.selection.WidgetType;

/**
 * Shared suspend lambda; {@code kind} selects pinging the API server, opening a
 * text-classification session, or showing a popup.
 */
public final class SuspendTask extends P3.i_2 implements W3.d_2 {
    public final int kind;
    public final Object data;

    public SuspendTask(Object data, N3.c_2 c, int idx) {
        super(2, c);
        this.kind = idx;
        this.data = data;
    }

    @Override
    public final N3.c_2 create(Object value, N3.c_2 completion) {
        // kind decides the cast applied to data: an ApiConfig for 0, a ClassifierRequest for 1 and
        // a Popup for any other value. A mismatch throws ClassCastException here or in
        // invokeSuspend.
        int k = kind;
        Object o = data;
        switch (k) {
            case 0: return new SuspendTask((ApiConfig) o, completion, 0);
            case 1: return new SuspendTask((ClassifierRequest) o, completion, 1);
            default: return new SuspendTask((Popup) o, completion, 2);
        }
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        int k = kind;
        g4.y_2 scope = (g4.y_2) p1;
        N3.c_2 c = (N3.c_2) p2;
        switch (k) {
            // For kinds 0 and 1, invoke returns whatever the body returned (the Long or the
            // session). For the popup kind it returns Unit after the body has run.
            case 0: return ((SuspendTask) create(scope, c)).invokeSuspend(I3.p_2.a);
            case 1: return ((SuspendTask) create(scope, c)).invokeSuspend(I3.p_2.a);
            default: {
                SuspendTask inst = (SuspendTask)create(scope, c);
                I3.p_2 unit = I3.p_2.a;
                inst.invokeSuspend(unit);
                return unit;
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object arg) {
        int k = kind;
        switch (k) {
            case 0: {
                Object coroutine_suspended = O3.a_2.COROUTINE_SUSPENDED;
                Y3.a_2.T(arg);
                boolean online = ServerPing.reachable;
                ApiConfig api = (ApiConfig) data;
                long ping = ServerPing.ping("https://api.app.example");
                Long result = Long.valueOf(ping);
                return result;
            }
            case 1: {
                O3.a_2 coroutineSuspended = O3.a_2.COROUTINE_SUSPENDED;
                Y3.a_2.T(arg);
                ClassifierRequest req = (ClassifierRequest) data;
                // The session is made through the request's own Context, so the manager comes from
                // that context's system services.
                Context ctx = req.context;
                WidgetType wid = req.type;
                TextClassificationManager tcManager =
                        ctx.getSystemService(TextClassificationManager.class);
                String widgetId;
                // Ordinal 0 gives the widget id "edittext" and ordinal 1 gives "textview". Any
                // other ordinal throws I3.d_2 before a session is created.
                int compare = wid.ordinal();
                if (compare == 0) {
                    widgetId = "edittext";
                } else if (compare == 1) {
                    widgetId = "textview";
                } else {
                    throw new I3.d_2();
                }
                TextFactories.noOpSecond();
                // The classification context pairs the app's package name with the widget id. For
                // example, a request of ordinal 1 gets a "textview" context for this package.
                TextClassificationContext built =
                        TextFactories.createClassificationContextBuilder(
                                ctx.getPackageName(), widgetId).build();
                TextClassifier result = tcManager.createTextClassificationSession(built);
                // The session is kept on the request as well as returned, so code holding req can
                // reach it after this task finishes.
                req.session = result;
                return result;
            }
            default: {
                Object coroutine_suspended2 = O3.a_2.COROUTINE_SUSPENDED;
                Y3.a_2.T(arg);
                Popup popup = (Popup) data;
                // show() runs on the thread that runs this body; nothing here switches threads
                // before it.
                popup.show();
                return I3.p_2.a;
            }
        }
    }
}

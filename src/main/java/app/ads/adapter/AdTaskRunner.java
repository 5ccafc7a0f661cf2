/*
 * Packs many small callbacks into one class. Each constructor sets a numeric kind tag and fills
 * two untyped slots, primary and secondary. The interface methods cast those slots back to the
 * types that constructor stored, so the constructor decides which methods can run without a
 * ClassCastException. Several methods branch on kind: onAdFailed splits kind 8 from the rest, and
 * dispatch and onFailure treat kind 14 on its own. The fields are final, but secondary may hold an
 * array that prepareTracks later fills.
 */
package app.ads.adapter;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.google.android.gms.ads.mediation.customevent.CustomEventAdapter;
import com.google.android.gms.internal.ads.d2_2;
import com.google.android.gms.internal.ads.f2_2;
import com.google.android.gms.internal.ads.g2_2;
import com.google.android.gms.internal.ads.i0_2;
import com.google.android.gms.internal.ads.k3_2;
import com.google.android.gms.internal.ads.k8;
import com.google.android.gms.internal.ads.p0_2;
import com.google.android.gms.internal.ads.x0_2;

import e3.ae1;
import e3.ah0;
import e3.bs0;
import e3.c22;
import e3.cw0;
import e3.df;
import e3.dy;
import e3.fx0;
import e3.ge1;
import e3.ho0;
import e3.hw;
import e3.hx0;
import e3.im0;
import e3.j61;
import e3.je;
import e3.jx;
import e3.k12;
import e3.ke;
import e3.m3_2;
import e3.m40;
import e3.mh0;
import e3.n81;
import e3.o81;
import e3.p81;
import e3.q80;
import e3.q_2;
import e3.r20;
import e3.r3_2;
import e3.rb1;
import e3.rj;
import e3.s50;
import e3.s60;
import e3.ve1;
import e3.w02;
import e3.wx;
import e3.xd0;
import e3.xo;
import e3.xs1;
import e3.y70;
import e3.yd0;
import e3.ys1;
import e3.z9;
import e3.zd0;

import app.ads.task.AdCallback;
import app.ads.task.AdLog;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

public class AdTaskRunner implements
        m3_2, l2.b_2, rb1, m40, com.google.android.gms.ads.mediation.b_2, je, ah0, ae1, y70, j61, cw0, x4.a_2 {
    /**
     * Set once by the constructor; handle, onAdFailed, onDestroy, dispatch and onFailure switch on
     * it.
     */
    public final int kind;
    /**
     * Untyped slot whose meaning depends on kind; kinds 7, 8 and 14 store their first constructor
     * argument in secondary instead of here.
     */
    public final Object primary;
    public final Object secondary;

    /**
     * Kind 19 builds its own pair, and the o81 in secondary wraps the very p81 instance held in
     * primary.
     */
    public AdTaskRunner() {
        kind = 19;
        primary = new p81();
        secondary = new o81((n81) primary);
    }

    public AdTaskRunner(xs1 source, Exception exception) {
        kind = 23;
        primary = source;
        secondary = exception;
    }

    public AdTaskRunner(xs1 source, String url) {
        kind = 24;
        primary = source;
        secondary = url;
    }

    public AdTaskRunner(String url, String[] options) {
        kind = 25;
        primary = url;
        secondary = options;
    }

    public AdTaskRunner(d2_2 engine, je request) {
        kind = 11;
        primary = engine;
        secondary = request;
    }

    public AdTaskRunner(f2_2 engine, ah0 request) {
        kind = 12;
        primary = engine;
        secondary = request;
    }

    public AdTaskRunner(xs1 source, ve1 value) {
        kind = 22;
        primary = source;
        secondary = value;
    }

    public AdTaskRunner(fx0 owner, p0_2 payload) {
        kind = 18;
        primary = owner;
        secondary = payload;
    }

    /**
     * Storage is swapped here: the holder goes to secondary and the engine to primary, which is
     * what onDestroy's kind 7 branch casts.
     */
    public AdTaskRunner(x0_2 holder, hw engine) {
        kind = 7;
        secondary = holder;
        primary = engine;
    }

    public AdTaskRunner(String url, AdCallback callback) {
        kind = 1;
        primary = url;
        secondary = callback;
    }

    public AdTaskRunner(Map aps, Map ads) {
        kind = 13;
        primary = aps;
        secondary = ads;
    }

    public AdTaskRunner(im0 messenger, Map message) {
        kind = 16;
        primary = messenger;
        secondary = message;
    }

    /**
     * Fixing the name lets dispatch's default branch forward this map as a sendMessageToNativeJs
     * message.
     */
    public AdTaskRunner(Map message) {
        kind = 17;
        primary = "sendMessageToNativeJs";
        secondary = message;
    }

    public AdTaskRunner(JSONObject json, ho0 handler) {
        kind = 15;
        primary = json;
        secondary = handler;
    }

    public AdTaskRunner(zd0 loader, ae1 listener) {
        kind = 14;
        secondary = loader;
        primary = listener;
    }

    public AdTaskRunner(dy callback, jx listener) {
        kind = 9;
        primary = callback;
        secondary = listener;
    }

    public AdTaskRunner(wx adapter, jx listener) {
        kind = 8;
        secondary = adapter;
        primary = listener;
    }

    public AdTaskRunner(UUID id, byte[] options) {
        kind = 3;
        primary = id;
        secondary = options;
    }

    /**
     * Allocates one output slot per list entry; prepareTracks fills them in list order and
     * queueSample passes the same array on.
     */
    public AdTaskRunner(List<?> list) {
        kind = 4;
        primary = list;
        secondary = new k12[list.size()];
    }

    public AdTaskRunner(a3.b_2 callback, r20 result) {
        kind = 10;
        primary = callback;
        secondary = result;
    }

    public AdTaskRunner(CustomEventAdapter ce, k2.e_2 request) {
        kind = 2;
        primary = ce;
        secondary = request;
    }
    public AdTaskRunner(xs1 source, rj value) {
        kind = 20;
        primary = source;
        secondary = value;
    }

    public AdTaskRunner(xs1 source, q80 value) {
        kind = 21;
        primary = source;
        secondary = value;
    }

    /**
     * Every branch only casts the value to ys1 and returns, so a non-ys1 value throws
     * ClassCastException and nothing is stored or forwarded.
     */
    @Override
    public void handle(Object value) {
        switch (kind) {
            case 20:
                {
                    ys1 result = (ys1) value;
                    return;
                }
            case 21:
                {
                    ys1 result = (ys1) value;
                    return;
                }
            case 22:
                {
                    ys1 result = (ys1) value;
                    return;
                }
            case 23:
                {
                    ys1 result = (ys1) value;
                    return;
                }
            default:
                {
                    ys1 result = (ys1) value;
                    return;
                }
        }
    }

    @Override
    public void onHtmlLoaded(boolean loaded) {
        // Kind 16 echoes the id from the stored message back through the messenger as an
        // htmlLoaded message; the loaded flag is not read.
        im0 messenger = (im0) primary;
        Map map = (Map) secondary;
        Objects.requireNonNull(messenger);
        HashMap hashMap = new HashMap();
        hashMap.put("messageType", "htmlLoaded");
        hashMap.put("id", (String) map.get("id"));
        messenger.b.b("sendMessageToNativeJs", hashMap);
    }

    @Override
    public void onLoadFailed(r3_2 error) {
        String url = (String) primary;
        String errorText = error.toString();
        // The 21 presizes for the fixed text: "Failed to load URL: " is 20 characters, plus 1 for
        // the newline.
        AdLog.j(new StringBuilder(String.valueOf(url).length() + 21 + String.valueOf(errorText).length())
                .append("Failed to load URL: ").append(url).append("\n").append(errorText).toString());
        ((AdCallback) secondary).b(null);
    }

    /**
     * For each stored format this requests a track from output and rejects any mime type other
     * than CEA-608 or CEA-708. It then configures the track with a rebuilt format and keeps it in
     * the matching slot of secondary.
     */
    public void prepareTracks(w02 output, r0.c_2 trackIds) {
        for (int i = 0; i < ((k12[]) secondary).length; i++) {
            trackIds.e();
            trackIds.f();
            k12 track = output.q(trackIds.d, 3);
            q_2 format = (q_2) ((List) primary).get(i);
            String mimeType = format.k;
            // A null mime type also fails here, because equals called on a constant returns false
            // for null.
            boolean valid = "application/cea-608".equals(mimeType) || "application/cea-708".equals(mimeType);
            // String.valueOf turns null into "null", so the fallback branch is taken only for an
            // empty mime type.
            String mime = String.valueOf(mimeType);
            k3_2.k(valid,
                    mime.length() != 0 ? "Invalid closed caption mime type provided: ".concat(mime)
                            : new String("Invalid closed caption mime type provided: "));
            String id = format.a;
            // A format without its own id takes one generated from trackIds.
            if (id == null) {
                id = trackIds.d();
            }
            // The new format copies only the id, the mime type and four other fields of the
            // source; all other fields stay as the fresh builder has them.
            c22 builder = new c22();
            builder.a = id;
            builder.j = mimeType;
            builder.d = format.d;
            builder.c = format.c;
            builder.B = format.C;
            builder.l = format.m;
            track.f(new q_2(builder));
            ((k12[]) secondary)[i] = track;
        }
    }

    @Override
    public void onAdFailed(b2.a_2 error) {
        // Kind 8 logs the failure and reports it to the listener three times: the full error
        // object, then the code plus message, then the bare code. Every other kind forwards only
        // the error object to the stored dy callback.
        switch (kind) {
            case 8:
                try {
                    String canonicalName = ((wx) secondary).a.getClass().getCanonicalName();
                    int code = error.a;
                    String message = error.b;
                    // The 87 covers the fixed pieces: 43 characters for the "failed to loaded..."
                    // text, 17 for ". ErrorMessage = " and 16 for ". ErrorDomain = ". That makes
                    // 76, plus 11 for the longest int, "-2147483648".
                    AdLog.e(new StringBuilder(String.valueOf(canonicalName).length() + 87
                            + String.valueOf(message).length() + String.valueOf(error.c).length())
                            .append(canonicalName).append(
                                    "failed to loaded mediation ad: ErrorCode = ")
                            .append(code)
                            .append(". ErrorMessage = ").append(message).append(". ErrorDomain = ")
                            .append(error.c)
                            .toString());
                    ((jx) primary).b2(error.a());
                    ((jx) primary).a1(error.a, error.b);
                    ((jx) primary).x(error.a);
                } catch (RemoteException remoteException) {
                    // A RemoteException from any of the three calls skips the calls after it and
                    // is only logged.
                    AdLog.h("", remoteException);
                }
                break;
            default:
                try {
                    ((dy) primary).a(error.a());
                } catch (RemoteException remoteException) {
                    AdLog.h("", remoteException);
                }
                break;
        }
    }

    @Override
    public Bitmap get(String key) {
        // Reads go straight to the wrapped cache; only put adds the comparator-based replacement.
        return ((x4.a_2) primary).get(key);
    }

    @Override
    public Bitmap remove(String key) {
        return ((x4.a_2) primary).remove(key);
    }

    @Override
    public boolean put(String key, Bitmap bitmap) {
        // Scanning and removing hold the wrapped cache's lock so the keys are not changed during
        // the scan by other code locking the same object. The final put runs after the lock is
        // released.
        synchronized ((x4.a_2) primary) {
            String match = null;
            // Drop the first cached key the comparator treats as equal to the new one
            for (String cachedKey : ((x4.a_2) primary).keys()) {
                if (((Comparator) secondary).compare(key, cachedKey) == 0) {
                    match = cachedKey;
                    break;
                }
            }
            if (match != null) {
                ((x4.a_2) primary).remove(match);
            }
        }
        return ((x4.a_2) primary).put(key, bitmap);
    }

    @Override
    public Collection<String> keys() {
        return ((x4.a_2) primary).keys();
    }

    public void queueSample(long timeUs, df buffer) {
        // Passes the sample time and buffer on together with the track array that prepareTracks
        // fills.
        s.b_2.b(timeUs, buffer, (k12[]) secondary);
    }

    @Override
    public void onDestroy() {
        // Kind 7 sets g to 1 on the holder and calls e() on the engine, both while holding the
        // holder's lock a. Every other kind casts the slots as kind 18 stores them and hands the
        // payload to the owner's c.E0.
        switch (kind) {
            case 7:
                synchronized (((x0_2) secondary).a) {
                    ((x0_2) secondary).g = 1;
                    AdLog.a("Failed loading new engine. Marking new engine destroyable.");
                    ((hw) primary).e();
                }
                break;
            default:
                ((fx0) primary).c.E0((p0_2) secondary);
                break;
        }
    }

    @Override
    public void dispatch(Object p0) {
        switch (kind) {
            case 14:
                // Kind 14 chains the futures in list order. Each step first catches any Throwable
                // from the previous step with a bs0 for the listener, then runs o2.q_2 for the
                // next future, all on the loader's executor a. A null or empty list skips the
                // chaining and only posts a yd0 for the listener to that executor.
                xd0 result = (xd0) p0;
                zd0 loader = (zd0) secondary;
                List futures = result.a;
                ae1 listener = (ae1) primary;
                if (futures != null && !futures.isEmpty()) {
                    // Starting from an already-completed null value gives the first future a
                    // predecessor to chain after.
                    ge1 chain = k8.g((Object) null);
                    for (ge1 future : (List<ge1>) futures) {
                        chain = k8.j(k8.e(chain, Throwable.class, new bs0(listener), loader.a),
                                new o2.q_2(loader, listener, future), loader.a);
                    }
                    // The completion hook is attached only after every future has been chained.
                    chain.a(new z9(chain, new androidx.appcompat.widget.n_2(loader, listener)), loader.a);
                    break;
                } else {
                    loader.a.execute(new yd0(listener));
                    break;
                }
            default:
                // Other kinds treat primary as a message name and secondary as its map, for
                // example kind 17 sending sendMessageToNativeJs.
                g2_2 target = (g2_2) p0;
                String name = (String) primary;
                Object params = secondary;
                target.a(name, (Map) params);
                break;
        }
    }

    @Override
    public void onFailure(Throwable th) {
        // Only kind 14 reacts: the listener receives the throwable before zd0.a runs with the
        // loader; other kinds ignore the call.
        switch (kind) {
            case 14:
                ((ae1) primary).onFailure(th);
                zd0.a((zd0) secondary);
                break;
        }
    }

    @Override
    public ke create() {
        d2_2 engine = (d2_2) primary;
        je request = (je) secondary;
        // The session is built from the engine's fields, a fresh object from the stored je
        // request, the engine itself and an hx0 bound to the same engine.
        return new s50(engine.c, request.create(), engine.q, engine.r, engine, new hx0(engine));
    }

    @Override
    public mh0 createSession() {
        f2_2 engine = (f2_2) primary;
        ah0 request = (ah0) secondary;
        // Mirrors create: it uses the engine's fields, a new session from the stored ah0 request,
        // the engine itself and an hx0 bound to the engine.
        return new s60(engine.c, request.createSession(), engine.p, engine.q, engine, new hx0(engine));
    }

    @Override
    public Object get() {
        i0_2 source = (i0_2) primary;
        return ((xo) secondary).c(source.e);
    }
}

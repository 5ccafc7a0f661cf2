/*
 * A Callable that runs one of thirty signal-gathering jobs, selected by an integer type code that
 * its constructor fixes alongside a payload object. Each type code from 0 to 29 has exactly one
 * constructor, so call() can cast the payload back to the type that constructor accepted and run
 * the matching branch. Branches read device and app state and wrap the result in small value
 * objects: granted permissions, the view parent chain, audio and battery state, consent
 * preferences, cookies, hardware acceleration, adapter versions and cached signals. The
 * fingerprint and SDK-identifier branches are long, so they live in private helpers. Type 26
 * blocks until the futures it was given finish.
 */
package app.ads.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.CookieManager;

import com.google.android.gms.dynamite.DynamiteModule;
import com.google.android.gms.internal.ads.d5_2;
import com.google.android.gms.internal.ads.l4_2;
import com.google.android.gms.internal.ads.o1_2;
import com.google.android.gms.internal.ads.t1_2;

import e3.a01;
import e3.ar0;
import e3.b01;
import e3.c01;
import e3.cp;
import e3.d01;
import e3.d60;
import e3.dz0;
import e3.e01;
import e3.eb1;
import e3.ez0;
import e3.f01;
import e3.fu0;
import e3.fy0;
import e3.fz0;
import e3.ge1;
import e3.gr0;
import e3.gy0;
import e3.gz0;
import e3.iz0;
import e3.jy0;
import e3.k01;
import e3.k10;
import e3.mz0;
import e3.nl;
import e3.np0;
import e3.nz0;
import e3.ot0;
import e3.oz0;
import e3.qy0;
import e3.ry0;
import e3.s01;
import e3.s50;
import e3.s60;
import e3.sz0;
import e3.t01;
import e3.t41;
import e3.tz0;
import e3.u01;
import e3.uk;
import e3.uy0;
import e3.uz0;
import e3.v01;
import e3.v6;
import e3.vy0;
import e3.w6;
import e3.wz0;
import e3.x6;
import e3.xo;
import e3.xz0;
import e3.y01;
import e3.z41;

import app.ads.task.d_2;
import app.ads.task.t0_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SignalTask implements Callable {
    /**
     * Branch selector for call(); each constructor sets a distinct value from 0 to 29, and 29 is
     * handled by the default branch.
     */
    public final int type;
    /**
     * Input for the branch chosen by type; its runtime class always matches the constructor that
     * set the type, which is what keeps the casts in call() from failing.
     */
    public final Object payload;

    public SignalTask(Uri uri) {
        this.type = 0;
        this.payload = uri;
    }

    /**
     * Builds the type 18 result, always an ry0 with tag 1 whose bundle may be null. If w() gives
     * null, or both s() and t() are true, no bundle is built. Otherwise the helper wakes the
     * waiting thread and takes a node from the queue, or falls back to the values kept by f_2. It
     * then puts only the keys that s() and t() allow. An empty bundle is replaced by null, so
     * callers see null rather than an empty Bundle.
     */
    private final Object collectFingerprint() {
        g2.n_2 ads = g2.n_2.B;
        com.google.android.gms.ads.internal.util.g_2 util = ads.c;
        com.google.android.gms.internal.ads.q_2 signalFingerprint = ((com.google.android.gms.ads.internal.util.f_2) ads.g.c()).w();
        Bundle bundle = null;
        if (signalFingerprint != null) {
            // Work is skipped only when both s() and t() are true, since each of them blocks only
            // its own part of the bundle below.
            if (!((com.google.android.gms.ads.internal.util.f_2) ads.g.c()).s() || !((com.google.android.gms.ads.internal.util.f_2) ads.g.c()).t()) {
                String fingerprint;
                String altFingerprint;
                String verticalHash;
                // Clearing b and calling notifyAll must happen under the lock on c, which a thread
                // waiting on c also holds.
                if (signalFingerprint.b) {
                    synchronized (signalFingerprint.c) {
                        signalFingerprint.b = false;
                        signalFingerprint.c.notifyAll();
                        t0_2.e("ContentFetchThread: wakeup");
                    }
                }
                com.google.android.gms.internal.ads.m_2 bestNode;
                bestNode = null;
                com.google.android.gms.internal.ads.n_2 queue = signalFingerprint.d;
                // p decides whether a lone node is removed or left in the queue with a lower
                // score.
                boolean consumeSingleNode = signalFingerprint.p;
                // Selection and removal happen under the lock on b, so no other thread changes d
                // between choosing the best index and removing it.
                synchronized (queue.b) {
                    // Starting at Integer.MIN_VALUE guarantees the first node in a list of two or
                    // more is chosen before any comparison can fail.
                    int bestScore = Integer.MIN_VALUE;
                    int position = 0;
                    int indexForBestNode = 0;
                    if (((List) queue.d).size() == 0) {
                        t0_2.e("Queue empty");
                        bestNode = null;
                    } else if (((List) queue.d).size() < 2) {
                        bestNode = (com.google.android.gms.internal.ads.m_2) ((List) queue.d).get(0);
                        if (consumeSingleNode) {
                            ((List) queue.d).remove(0);
                        } else {
                            // a single node that is not consumed only loses priority
                            synchronized (bestNode.g) {
                                // A node scored 250 becomes 150, so repeated reads of a lone node
                                // lower its n by 100 each time.
                                bestNode.n -= 100;
                            }
                        }
                    } else {
                        // take the node with the highest score out of the queue
                        for (com.google.android.gms.internal.ads.m_2 node : (List<com.google.android.gms.internal.ads.m_2>) queue.d) {
                            int score = node.n;
                            // The comparison is strict, so on ties the earliest node wins; scores
                            // [5, 9, 9] select index 1 and remove it.
                            if (score > bestScore) {
                                bestNode = node;
                                indexForBestNode = position;
                            }
                            // This is the same test as above, repeated to raise bestScore after
                            // the node and index were recorded.
                            if (score > bestScore) {
                                bestScore = score;
                            }
                            position++;
                        }
                        ((List) queue.d).remove(indexForBestNode);
                    }
                }
                // A node from the queue supplies all three values and pushes the non-null ones
                // back into f_2 through A and B.
                if (bestNode != null) {
                    fingerprint = bestNode.o;
                    altFingerprint = bestNode.p;
                    verticalHash = bestNode.q;
                    if (fingerprint != null) {
                        ((com.google.android.gms.ads.internal.util.f_2) g2.n_2.B.g.c()).A(fingerprint);
                    }
                    if (verticalHash != null) {
                        ((com.google.android.gms.ads.internal.util.f_2) g2.n_2.B.g.c()).B(verticalHash);
                    }
                } else {
                    // With no node, altFingerprint stays null, and the other two values come from
                    // f_2 after u() runs; i is read under the lock on a.
                    altFingerprint = null;
                    g2.n_2 fallbackAds = g2.n_2.B;
                    com.google.android.gms.ads.internal.util.f_2 utils = (com.google.android.gms.ads.internal.util.f_2) fallbackAds.g.c();
                    utils.u();
                    synchronized (utils.a) {
                        fingerprint = utils.i;
                    }
                    verticalHash = ((com.google.android.gms.ads.internal.util.f_2) fallbackAds.g.c()).x();
                }
                Bundle signals = new Bundle(1);
                g2.n_2 bundleAds = g2.n_2.B;
                // The vertical key is added whenever t() is false, with "no_hash" standing in for
                // a null or empty hash.
                if (!((com.google.android.gms.ads.internal.util.f_2) bundleAds.g.c()).t()) {
                    if (verticalHash == null || TextUtils.isEmpty(verticalHash)) {
                        signals.putString("v_fp_vertical", "no_hash");
                    } else {
                        signals.putString("v_fp_vertical", verticalHash);
                    }
                }
                // The fingerprint is added only when it exists and s() is false; a null
                // fingerprint also leaves out v_fp.
                if (fingerprint != null && !((com.google.android.gms.ads.internal.util.f_2) bundleAds.g.c()).s()) {
                    signals.putString("fingerprint", fingerprint);
                    // When altFingerprint is null, as on the fallback path, equals returns false
                    // and v_fp is put with a null value.
                    if (!fingerprint.equals(altFingerprint)) {
                        signals.putString("v_fp", altFingerprint);
                    }
                }
                if (!signals.isEmpty()) {
                    bundle = signals;
                }
            }
        }
        return new ry0(bundle, 1);
    }

    /**
     * Builds the type 27 result from the o1_2 held by the s01 payload. If l(c) is false, every
     * field of the t01 is null. Otherwise the four strings are read in turn and each null becomes
     * "", so callers can tell a disabled source from empty values. The timeout is filled only for
     * a "TIME_OUT" status.
     */
    private final Object collectSignals() {
        Long timeoutValue;
        s01 signalSource = (s01) this.payload;
        if (!signalSource.a.l(signalSource.c)) {
            return new t01(null, null, null, null, null);
        }
        o1_2 primarySdk = signalSource.a;
        Context primaryContext = signalSource.c;
        String primaryId = primarySdk.h(primaryContext);
        String primaryIdOrEmpty = primaryId == null ? "" : primaryId;
        o1_2 statusSdk = signalSource.a;
        Context statusContext = signalSource.c;
        String fetchStatus = statusSdk.g(statusContext);
        String fetchStatusOrEmpty = fetchStatus == null ? "" : fetchStatus;
        o1_2 secondarySdk = signalSource.a;
        Context secondaryContext = signalSource.c;
        String secondaryId = secondarySdk.f(secondaryContext);
        String secondaryIdOrEmpty = secondaryId == null ? "" : secondaryId;
        o1_2 originSdk = signalSource.a;
        Context originContext = signalSource.c;
        String appIdOrigin;
        // The origin is read only when l gives true for the context; otherwise it becomes "" after
        // the null check below.
        if (!originSdk.l(originContext)) {
            appIdOrigin = null;
        } else {
            // the origin is resolved once and then cached on the sdk
            synchronized (originSdk.b) {
                appIdOrigin = originSdk.d;
                // The origin is resolved only while d is null; after one call stores a non-null
                // value, later calls return it directly.
                if (appIdOrigin == null) {
                    // When m is true, the origin comes from d() on the object held in j. If j is
                    // empty or d() throws, resolvedOrigin keeps the earlier null d, so the next
                    // call tries again. When m is false, "fa" is stored.
                    if (o1_2.m(originContext)) {
                        String resolvedOrigin = originSdk.d;
                        synchronized (originSdk.j) {
                            if (originSdk.j.get() != null) {
                                try {
                                    resolvedOrigin = originSdk.j.get().d();
                                } catch (Exception e) {
                                    // The failure is reported through c with the method name, and
                                    // the helper carries on with the value it already had.
                                    originSdk.c("getAppIdOrigin", false);
                                }
                            }
                        }
                        originSdk.d = resolvedOrigin;
                    } else {
                        originSdk.d = "fa";
                    }
                    appIdOrigin = originSdk.d;
                }
            }
        }
        String appIdOriginOrEmpty = appIdOrigin == null ? "" : appIdOrigin;
        // The timeout is only looked up for a "TIME_OUT" status; every other status, including "",
        // yields a null timeout.
        if ("TIME_OUT".equals(fetchStatusOrEmpty)) {
            xo<Long> timeoutFlag = cp.X;
            timeoutValue = nl.d.c.a(timeoutFlag);
        } else {
            timeoutValue = null;
        }
        return new t01(primaryIdOrEmpty, fetchStatusOrEmpty, secondaryIdOrEmpty, appIdOriginOrEmpty, timeoutValue);
    }

    /**
     * Each constructor pairs one payload class with one fixed code; the remaining constructors
     * follow the same pattern.
     */
    public SignalTask(com.google.android.gms.ads.internal.c_2 request) {
        this.type = 1;
        this.payload = request;
    }

    public SignalTask(s01 phenotypeReflector) {
        this.type = 27;
        this.payload = phenotypeReflector;
    }

    public SignalTask(y01 sv2SharedPrefsInitializer) {
        this.type = 29;
        this.payload = sv2SharedPrefsInitializer;
    }

    public SignalTask(CookieManager cookieManager) {
        this.type = 8;
        this.payload = cookieManager;
    }

    public SignalTask(ot0 closeableSQLiteDatabase) {
        this.type = 9;
        this.payload = closeableSQLiteDatabase;
    }

    public SignalTask(fu0 sQLiteOpenHelper) {
        this.type = 10;
        this.payload = sQLiteOpenHelper;
    }

    public SignalTask(o1_2 appMeasurementSdk) {
        this.type = 2;
        this.payload = appMeasurementSdk;
    }

    public SignalTask(s50 flagRequest) {
        this.type = 4;
        this.payload = flagRequest;
    }

    public SignalTask(s60 flagRequest) {
        this.type = 6;
        this.payload = flagRequest;
    }

    public SignalTask(t1_2 databaseReader) {
        this.type = 3;
        this.payload = databaseReader;
    }

    public SignalTask(k01 bundleSource) {
        this.type = 25;
        this.payload = bundleSource;
    }

    public SignalTask(d60 adapterCall) {
        this.type = 5;
        this.payload = adapterCall;
    }

    public SignalTask(a01 adapterStatusSource) {
        this.type = 22;
        this.payload = adapterStatusSource;
    }

    public SignalTask(u01 deviceInfoSource) {
        this.type = 28;
        this.payload = deviceInfoSource;
    }

    public SignalTask(sz0 queryInfoSource) {
        this.type = 19;
        this.payload = queryInfoSource;
    }

    public SignalTask(uy0 renderSource) {
        this.type = 13;
        this.payload = renderSource;
    }

    public SignalTask(fy0 viewHierarchySource) {
        this.type = 11;
        this.payload = viewHierarchySource;
    }

    public SignalTask(uz0 accelerationSource) {
        this.type = 20;
        this.payload = accelerationSource;
    }

    public SignalTask(e01 listSource) {
        this.type = 23;
        this.payload = listSource;
    }

    public SignalTask(dz0 audioSource) {
        this.type = 14;
        this.payload = audioSource;
    }

    public SignalTask(fz0 batterySource) {
        this.type = 15;
        this.payload = batterySource;
    }

    public SignalTask(mz0 configSource) {
        this.type = 16;
        this.payload = configSource;
    }

    public SignalTask(oz0 fingerprintSource) {
        this.type = 18;
        this.payload = fingerprintSource;
    }

    public SignalTask(wz0 cacheSource) {
        this.type = 21;
        this.payload = cacheSource;
    }

    public SignalTask(f01 formatSource) {
        this.type = 24;
        this.payload = formatSource;
    }

    public SignalTask(nz0 consentSource) {
        this.type = 17;
        this.payload = consentSource;
    }

    public SignalTask(qy0 versionSource) {
        this.type = 12;
        this.payload = versionSource;
    }

    public SignalTask(ar0 completionSource) {
        this.type = 7;
        this.payload = completionSource;
    }

    public SignalTask(List list) {
        this.type = 26;
        this.payload = list;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws InterruptedException, ExecutionException {
        // The switch relies on the constructor-set type; a payload of another class would fail at
        // the cast in its branch.
        switch (this.type) {
            case 0:
                Uri uri = (Uri) this.payload;
                eb1 sharedState = com.google.android.gms.ads.internal.util.g_2.i;
                com.google.android.gms.ads.internal.util.g_2 adsUtil = g2.n_2.B.c;
                // The result is whatever g_2.p returns for the URI; the two locals above it are
                // not used.
                return com.google.android.gms.ads.internal.util.g_2.p(uri);
            case 1:
                com.google.android.gms.ads.internal.c_2 request = (com.google.android.gms.ads.internal.c_2) this.payload;
                String requestKey = request.a.a;
                Context context = request.d;
                int i = w6.B;
                // v6.p runs on the context before the w6 is created, and the w6 is then wrapped in
                // an x6.
                v6.p(context, false);
                return new x6(new w6(context, requestKey, false));
            case 2:
                o1_2 appMeasurementSdk = (o1_2) this.payload;
                // The object in j is read and used under the lock on j. Null is returned when j is
                // empty, and after c records a failed k().
                synchronized (appMeasurementSdk.j) {
                    if (appMeasurementSdk.j.get() != null) {
                        try {
                            return appMeasurementSdk.j.get().k();
                        } catch (Exception e) {
                            appMeasurementSdk.c("getAppInstanceId", false);
                        }
                    }
                }
                return null;
            case 3:
                Context appContext = k10.a(((t1_2) this.payload).e);
                ArrayList grantedPermissions = new ArrayList();
                PackageInfo packageInfo;
                try {
                    // Flag 4096 is PackageManager.GET_PERMISSIONS, which fills the requested
                    // permission arrays. An unknown package yields an empty list instead of an
                    // exception.
                    packageInfo = b3.c_2.a(appContext).c(appContext.getApplicationInfo().packageName, 4096);
                } catch (PackageManager.NameNotFoundException e) {
                    return grantedPermissions;
                }
                // The two arrays share indices, and both must be present. For example, names [A,
                // B] with flags [2, 0] produce the list [A].
                if (packageInfo.requestedPermissions != null && packageInfo.requestedPermissionsFlags != null) {
                    for (int index = 0; index < packageInfo.requestedPermissions.length; index++) {
                        // flag 2 marks a requested permission as granted
                        if ((packageInfo.requestedPermissionsFlags[index] & 2) != 0) {
                            grantedPermissions.add(packageInfo.requestedPermissions[index]);
                        }
                    }
                }
                return grantedPermissions;
            case 4:
                s50 flagRequest = (s50) this.payload;
                return g2.n_2.B.i.a(flagRequest.j);
            case 5:
                d60 adapterCall = (d60) this.payload;
                return adapterCall.c.t(adapterCall.d, adapterCall.e, adapterCall);
            case 6:
                s60 flagQuery = (s60) this.payload;
                return g2.n_2.B.i.a(flagQuery.m);
            case 7:
                ((ar0) this.payload).e.b(Boolean.TRUE);
                return null;
            case 8:
                CookieManager cookieManager = (CookieManager) this.payload;
                // A null CookieManager gives "" rather than null, so callers always receive a
                // String.
                if (cookieManager == null) {
                    return "";
                }
                xo<String> cookieUrlFlag = cp.w0;
                // The URL passed to getCookie is the String value that nl.d.c.a returns for cp.w0.
                return cookieManager.getCookie(nl.d.c.a(cookieUrlFlag));
            case 9:
                // getWritableDatabase opens, and if needed creates, the database, so this branch
                // may do disk work.
                return ((ot0) this.payload).getWritableDatabase();
            case 10:
                return ((fu0) this.payload).getWritableDatabase();
            case 11:
                fy0 hierarchySource = (fy0) this.payload;
                Context hierarchyContext = hierarchySource.b;
                uk hierarchyConfig = hierarchySource.c.e;
                ArrayList parentInfo = new ArrayList();
                View view = hierarchySource.d;
                // The walk climbs from the given view toward the root, adding one bundle per
                // parent, with the nearest parent first.
                while (view != null) {
                    ViewParent parent = view.getParent();
                    if (parent == null) {
                        break;
                    }
                    // A parent that is not a ViewGroup has no child index, so -1 is recorded. A
                    // view at position 2 of a LinearLayout inside a FrameLayout yields
                    // LinearLayout with 2 first, then FrameLayout with its index.
                    int indexOfChild = parent instanceof ViewGroup ? ((ViewGroup) parent).indexOfChild(view) : -1;
                    Bundle parentBundle = new Bundle();
                    parentBundle.putString("type", parent.getClass().getName());
                    parentBundle.putInt("index_of_child", indexOfChild);
                    parentInfo.add(parentBundle);
                    // The walk stops after recording the first parent that is not itself a View,
                    // because that object has no getParent to follow.
                    if (!(parent instanceof View)) {
                        break;
                    }
                    view = (View) parent;
                }
                return new gy0(hierarchyContext, hierarchyConfig, parentInfo);
            case 12:
                qy0 versionSource = (qy0) this.payload;
                Objects.requireNonNull(versionSource);
                xo<String> adapterListFlag = cp.U0;
                // The adapter names come from splitting the flag string on ";". "A;B" gives two
                // entries, and an empty string gives one empty name.
                List adapterNames = Arrays.asList(nl.d.c.a(adapterListFlag).split(";"));
                Bundle versions = new Bundle();
                Iterator adapterIterator = adapterNames.iterator();
                while (true) {
                    if (!adapterIterator.hasNext()) {
                        break;
                    }
                    String adapterName = (String) adapterIterator.next();
                    try {
                        // Creating the wrapper can throw t41, and in that case this adapter gets
                        // no key at all in the result.
                        z41 adapterWrapper = versionSource.b.b(adapterName, new JSONObject());
                        adapterWrapper.a();
                        Bundle adapterInfo = new Bundle();
                        try {
                            com.google.android.gms.internal.ads.c1_2 sdkVersion = adapterWrapper.a.s();
                            if (sdkVersion != null) {
                                adapterInfo.putString("sdk_version", sdkVersion.toString());
                            }
                        } catch (Throwable e) {
                            // the version stays out of the bundle when the adapter fails
                        }
                        try {
                            com.google.android.gms.internal.ads.c1_2 adapterVersion = adapterWrapper.a.r();
                            if (adapterVersion != null) {
                                adapterInfo.putString("adapter_version", adapterVersion.toString());
                            }
                        } catch (Throwable e) {
                            // the version stays out of the bundle when the adapter fails
                        }
                        // An adapter that was created always gets a bundle, which is empty when
                        // neither version could be read.
                        versions.putBundle(adapterName, adapterInfo);
                    } catch (t41 e) {
                        // adapters that cannot be created are skipped
                    }
                }
                return new ry0(versions, 0);
            case 13:
                uy0 renderSource = (uy0) this.payload;
                return new vy0(renderSource.b.j, renderSource.c, renderSource.d.g);
            case 14:
                Context audioContext = ((dz0) this.payload).b;
                AudioManager audioManager = (AudioManager) audioContext.getSystemService("audio");
                // Stream 3 is AudioManager.STREAM_MUSIC and stream 2 is STREAM_RING. The last two
                // values come from h.a() and h.c() on g2.n_2.B.
                return new ez0(audioManager.getMode(), audioManager.isMusicActive(), audioManager.isSpeakerphoneOn(), audioManager.getStreamVolume(3), audioManager.getRingerMode(), audioManager.getStreamVolume(2), g2.n_2.B.h.a(), g2.n_2.B.h.c());
            case 15:
                Context batteryContext = ((fz0) this.payload).b;
                IntentFilter batteryFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
                // A null receiver with this filter returns the last sticky battery broadcast
                // without registering anything; when that is null, status and level both become
                // -1.
                Intent batteryIntent = batteryContext.registerReceiver(null, batteryFilter);
                int status = batteryIntent != null ? batteryIntent.getIntExtra("status", -1) : -1;
                // The level is divided by the scale, so level 45 with scale 100 gives 0.45.
                double batteryLevel = batteryIntent != null ? ((double) batteryIntent.getIntExtra("level", -1)) / ((double) batteryIntent.getIntExtra("scale", -1)) : -1.0d;
                // Charging is true for status 2 (BATTERY_STATUS_CHARGING) and 5
                // (BATTERY_STATUS_FULL).
                return new gz0(batteryLevel, status == 2 || status == 5);
            case 16:
                mz0 configRequest = (mz0) this.payload;
                np0 configStore = configRequest.b;
                String entryKey = configRequest.d.f;
                String groupKey = configRequest.c;
                JSONObject adapterConfig = null;
                // The per-entry config is looked up only when the cp.n2 value is true and both
                // keys are present; otherwise it stays null.
                if (nl.d.c.a(cp.n2).booleanValue() && entryKey != null && groupKey != null) {
                    // The store is loaded with a() on first use, which d records, before its map
                    // is read.
                    if (!configStore.d) {
                        configStore.a();
                    }
                    Map<String, JSONObject> group = configStore.a.get(groupKey);
                    if (group != null) {
                        adapterConfig = group.get(entryKey);
                        if (adapterConfig == null) {
                            // When the entry key misses, d.b_2.d may supply a second key to try in
                            // the same group; a null from it leaves the config null.
                            String fallbackKey = d.b_2.d(configStore.e, entryKey, groupKey);
                            if (fallbackKey != null) {
                                adapterConfig = group.get(fallbackKey);
                            }
                        }
                    }
                }
                JSONObject sharedConfig = null;
                // The shared config b is attached independently of the per-entry lookup, gated
                // only by the cp.o2 value.
                if (nl.d.c.a(cp.o2).booleanValue()) {
                    sharedConfig = configRequest.b.b;
                }
                return new l4_2(adapterConfig, sharedConfig);
            case 17:
                nz0 consentSource = (nz0) this.payload;
                com.google.android.gms.ads.internal.util.g_2 consentUtil = g2.n_2.B.c;
                Context consentContext = consentSource.a;
                // Each of the three consent parts has its own gate. A closed gate gives "" for the
                // strings and null for the bundle, and a missing preference key gives "".
                String consentString = !nl.d.c.a(cp.S3).booleanValue() ? ""
                        : consentContext.getSharedPreferences("mobileads_consent", 0).getString("consent_string", "");
                String fcConsent = "";
                if (nl.d.c.a(cp.U3).booleanValue()) {
                    fcConsent = consentSource.a.getSharedPreferences("mobileads_consent", 0).getString("fc_consent", "");
                }
                Bundle iabConsent;
                if (!nl.d.c.a(cp.T3).booleanValue()) {
                    iabConsent = null;
                } else {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(consentSource.a);
                    iabConsent = new Bundle();
                    // Only keys that exist in the default preferences are copied; CMPPresent is
                    // read as a boolean, the other four as strings.
                    if (preferences.contains("IABConsent_CMPPresent")) {
                        iabConsent.putBoolean("IABConsent_CMPPresent", preferences.getBoolean("IABConsent_CMPPresent", false));
                    }
                    for (String key : new String[]{"IABConsent_SubjectToGDPR", "IABConsent_ConsentString", "IABConsent_ParsedPurposeConsents", "IABConsent_ParsedVendorConsents"}) {
                        if (preferences.contains(key)) {
                            iabConsent.putString(key, preferences.getString(key, null));
                        }
                    }
                }
                return new gy0(consentString, fcConsent, iabConsent);
            case 18:
                return collectFingerprint();
            case 19:
                Bundle requestExtras = ((sz0) this.payload).b.d.c;
                // The flag is true only when the extras name "requester_type_2"; null extras map
                // to "unspecified" and give false.
                return new tz0("requester_type_2".equals(requestExtras == null ? "unspecified" : requestExtras.getString("query_info_type")));
            case 20:
                uz0 accelerationSource = (uz0) this.payload;
                Objects.requireNonNull(accelerationSource);
                xo<Boolean> bannerFlag = cp.L3;
                nl flags = nl.d;
                // The banner check runs first. It reports isHardwareAccelerated of b only when the
                // cp.L3 value is true, b is non-null and d contains "banner".
                if (flags.c.a(bannerFlag).booleanValue() && accelerationSource.b != null && accelerationSource.d.contains("banner")) {
                    return new iz0(Boolean.valueOf(accelerationSource.b.isHardwareAccelerated()));
                }
                xo<Boolean> nativeFlag = cp.M3;
                if (flags.c.a(nativeFlag).booleanValue() && accelerationSource.d.contains("native")) {
                    Context hostContext = accelerationSource.c;
                    // For native formats the host must be an Activity; any other context falls
                    // through to a null result.
                    if (hostContext instanceof Activity) {
                        Activity activity = (Activity) hostContext;
                        Boolean hardwareAccelerated = null;
                        Window window = activity.getWindow();
                        // 16777216 is WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED on the
                        // window; only when it is absent is the manifest flag 512,
                        // ActivityInfo.FLAG_HARDWARE_ACCELERATED, consulted.
                        if (window != null && (window.getAttributes().flags & 16777216) != 0) {
                            hardwareAccelerated = Boolean.TRUE;
                        } else {
                            try {
                                hardwareAccelerated = Boolean.valueOf((activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).flags & 512) != 0);
                            } catch (PackageManager.NameNotFoundException e) {
                                // unknown activity leaves the value unset
                            }
                        }
                        return new iz0(hardwareAccelerated);
                    }
                }
                return new iz0((Boolean) null);
            case 21:
                wz0 cacheRequest = (wz0) this.payload;
                gr0 signalCache = cacheRequest.b;
                String cachedSignals;
                // The expiry check and reset share the cache lock, so a reader cannot see h
                // cleared without j also being reset.
                synchronized (signalCache) {
                    if (nl.d.c.a(cp.S5).booleanValue() && signalCache.d()) {
                        // the cached value expires at a time given in seconds
                        if (signalCache.j < g2.n_2.B.j.a() / 1000L) {
                            signalCache.h = "{}";
                            signalCache.j = Long.MAX_VALUE;
                            cachedSignals = "";
                        } else if (!signalCache.h.equals("{}")) {
                            cachedSignals = signalCache.h;
                        } else {
                            cachedSignals = "";
                        }
                    } else {
                        cachedSignals = "";
                    }
                }
                boolean storedFlag;
                // l is read in a second lock block, so it may reflect a change made after the
                // cached string was taken.
                synchronized (cacheRequest.b) {
                    storedFlag = cacheRequest.b.l;
                }
                return new xz0(cachedSignals, storedFlag, g2.n_2.B.m.g());
            case 22:
                d5_2 adapterStatus = ((a01) this.payload).b;
                return new iz0(adapterStatus);
            case 23:
                e01 listSource = (e01) this.payload;
                ArrayList<String> entries = listSource.b.g;
                // A null list gives c01.a, an empty list gives d01.a, and only a non-empty list is
                // wrapped in a b01 with its source.
                return entries == null ? c01.a : entries.isEmpty() ? d01.a : new b01(listSource, entries);
            case 24:
                f01 formatSource = (f01) this.payload;
                Objects.requireNonNull(formatSource);
                xo<Boolean> formatFlag = cp.g3;
                nl flagStore = nl.d;
                // The value from d0 is used only when the cp.g3 value is true and c contains one
                // of the four format names; otherwise a null string is wrapped with the same tag
                // 1.
                if (flagStore.c.a(formatFlag).booleanValue() && (formatSource.c.contains("rewarded") || formatSource.c.contains("interstitial") || formatSource.c.contains("native") || formatSource.c.contains("banner"))) {
                    return new jy0(g2.n_2.B.v.d0(formatSource.b), 1);
                }
                return new jy0((String) null, 1);
            case 25:
                return new ry0(((k01) this.payload).b, 3);
            case 26:
                List futures = (List) this.payload;
                JSONArray results = new JSONArray();
                Iterator signalIterator = futures.iterator();
                while (signalIterator.hasNext()) {
                    Future future = (ge1) signalIterator.next();
                    // get() blocks until each future finishes, and a failed future throws
                    // ExecutionException out of call(). Null results are skipped, and the rest are
                    // added in list order.
                    if (((JSONObject) future.get()) != null) {
                        results.put(future.get());
                    }
                }
                // An array with no entries yields null instead of "[]", so callers must handle a
                // null result.
                if (results.length() != 0) {
                    return new jy0(results.toString(), 2);
                }
                return null;
            case 27:
                return collectSignals();
            case 28:
                u01 deviceSource = (u01) this.payload;
                Context deviceContext = deviceSource.b;
                boolean packageFlag = b3.c_2.a(deviceContext).d();
                com.google.android.gms.ads.internal.util.g_2 deviceUtil = g2.n_2.B.c;
                boolean deviceFlag = com.google.android.gms.ads.internal.util.g_2.g(deviceSource.b);
                String clientVersion = deviceSource.c.a;
                boolean platformFlag = d_2.r();
                ApplicationInfo applicationInfo = deviceSource.b.getApplicationInfo();
                // A missing ApplicationInfo reports target SDK 0 rather than throwing.
                int targetSdkVersion = applicationInfo == null ? 0 : applicationInfo.targetSdkVersion;
                // Both values come from DynamiteModule for the same module name, one through b and
                // one through a.
                int firstModuleVersion = DynamiteModule.b(deviceSource.b, "com.google.android.gms.ads.dynamite");
                int secondModuleVersion = DynamiteModule.a(deviceSource.b, "com.google.android.gms.ads.dynamite");
                return new v01(packageFlag, deviceFlag, clientVersion, platformFlag, targetSdkVersion, firstModuleVersion, secondModuleVersion);
            default:
                // Only type 29 reaches this branch, because each other code from 0 to 28 has its
                // own case.
                y01 prefsInitializer = (y01) this.payload;
                Objects.requireNonNull(prefsInitializer);
                xo<String> configFlag = cp.V3;
                String configJson = nl.d.c.a(configFlag);
                // TextUtils.isEmpty also accepts null, so a null or empty config string returns
                // null before any parsing.
                if (TextUtils.isEmpty(configJson)) {
                    return null;
                }
                try {
                    return new ry0(y01.a(prefsInitializer.b, new JSONArray(configJson)), 4);
                } catch (JSONException e) {
                    t0_2.f("JSON parsing error", e);
                    return null;
                }
        }
    }
}

/*
 * Bundles many small deferred actions into one Runnable: each constructor fixes a type code and
 * stores its two arguments in first and second, and run switches on that code, casts both fields
 * back to the types that constructor took, and carries out the matching step. The steps include
 * setting a window background for BitmapApplyTask, finishing a sign-in, building a script engine
 * and queuing its page, forwarding events, errors and payloads to listeners, counting down a flush
 * coordinator, and completing task continuations. All three fields are final and set once, so what
 * run does is fixed at construction.
 */
package ads.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.internal.ads.h0_2;
import com.google.android.gms.internal.ads.h2_2;
import com.google.android.gms.internal.ads.i1_2;
import com.google.android.gms.internal.ads.n2_2;
import com.google.android.gms.internal.ads.t1_2;
import com.google.android.gms.internal.ads.w0_2;
import com.google.android.gms.internal.ads.x0_2;
import com.google.android.gms.internal.ads.x1_2;
import com.google.android.gms.internal.ads.zzcaf;

import adcore.WebViewAdapter;
import adcore.SettingsFetcher;
import adcore.EventDispatcher;
import adcore.JsEngineCallback;
import adcore.EventListener;
import adcore.ErrorDispatcher;
import adcore.JsEngineTimeout;
import adcore.RemoteAdapterHolder;
import adcore.ErrorListener;
import adcore.EngineConfig;
import adcore.PageLoadedCallback;
import adcore.ReportTask;
import adcore.TaskExecutor;
import adcore.EngineLoadCallback;
import adcore.CallbackWrapper;
import adcore.RemoteTaskScheduler;
import adcore.AdEvent;
import adcore.RemoteAdapter;
import adcore.AdTaskExecutor;
import adcore.AdExecutors;
import adcore.StateMachine;
import adcore.StateUpdate;
import adcore.StartTask;
import adcore.AdPayload;
import adcore.FlushCoordinator;
import adcore.Platform;
import adcore.EventForwarder;
import adcore.JsMessageHandler;
import adcore.HtmlLoader;

import adutil.AdLog;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;

import apimanager.SignInCoordinator;

public final class DispatchRunnable implements Runnable {
    /**
     * Chooses the branch in run; the constructors set 0 through 19, one value each, and 19 falls
     * to the default branch.
     */
    public final int type;
    /**
     * Which constructor argument lands in first or second varies per type and does not follow
     * parameter order; the BitmapApplyTask constructor, for instance, stores the drawable here and
     * the task in second.
     */
    public final Object first;
    public final Object second;

    @Override // java.lang.Runnable
    public final void run() {
        switch (type) {
            case 0:
                BitmapApplyTask task = (BitmapApplyTask) second;
                Drawable drawable = (Drawable) this.first;
                task.host.activity.getWindow().setBackgroundDrawable(drawable);
                return;
            // Finishes a sign-in: a failed response status, a failed resolve status, or a missing
            // accessor or scope set each end in onSignInFailed, and only the fully successful path
            // hands account data to the connection handler.
            case 1:
                SignInCoordinator coordinator = (SignInCoordinator) this.first;
                signinresult.SignInResponse response = (signinresult.SignInResponse) second;
                api.ApiDescriptor.Builder<? extends signin.SignInClient, signin.SignInOptions> builder = SignInCoordinator.clientBuilder;
                connection.ConnectionStatus status = response.status;
                if (status.isSuccess()) {
                    account.ResolveAccountResponse resolveResponse = response.resolveResponse;
                    // A successful response must carry a resolve response; otherwise this throws
                    // NullPointerException with the message null reference before any callback or
                    // the client's p() call runs.
                    Objects.requireNonNull(resolveResponse, "null reference");
                    status = resolveResponse.status;
                    if (status.isSuccess()) {
                        apimanager.SignInCallbacks callbacks = coordinator.callbacks;
                        account.AccountAccessor accessor = resolveResponse.getAccountAccessor();
                        Set<Scope> scopes = coordinator.scopes;
                        apimanager.ConnectionHandler handler = (apimanager.ConnectionHandler) callbacks;
                        Objects.requireNonNull(handler);
                        if (accessor != null && scopes != null) {
                            // The accessor and scopes are kept on the handler even when it is not
                            // yet ready, in which case no service request is made here.
                            handler.accountAccessor = accessor;
                            handler.scopes = scopes;
                            if (handler.ready) {
                                handler.apiClient.requestService(accessor, scopes);
                            }
                        } else {
                            Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
                            // Either value being null fails the sign-in with a status constructed
                            // from 4, not the successful resolve status.
                            handler.onSignInFailed(new connection.ConnectionStatus(4));
                        }
                    } else {
                        String valueOf = String.valueOf(status);
                        int length = valueOf.length();
                        // The builder is presized to the status text length plus 48, the exact
                        // length of the fixed prefix, so the appends need no growth.
                        Log.wtf("SignInCoordinator", new StringBuilder(length + 48).append("Sign-in succeeded with resolve account failure: ").append(valueOf).toString(), new Exception());
                        ((apimanager.ConnectionHandler) coordinator.callbacks).onSignInFailed(status);
                    }
                } else {
                    ((apimanager.ConnectionHandler) coordinator.callbacks).onSignInFailed(status);
                }
                ((com.google.android.gms.common.internal.a_2) coordinator.signInClient).p();
                return;
            case 2:
                return;
            case 3:
                x1_2 pendingResult = (x1_2) second;
                Future future = (Future) this.first;
                // Carries cancellation over: if the pending result was cancelled, the future is
                // cancelled with interruption allowed; otherwise nothing happens.
                if (pendingResult.isCancelled()) {
                    future.cancel(true);
                }
                return;
            case 4:
                h0_2 result = (h0_2) second;
                ((callback.ResultCallback) this.first).onResult(result.g);
                return;
            case 5:
                w0_2 engine = (w0_2) second;
                String message = (String) this.first;
                engine.a.b(message);
                return;
            case 6:
                x0_2 factory = (x0_2) second;
                EngineLoadCallback loadCallback = (EngineLoadCallback) this.first;
                Objects.requireNonNull(factory);
                w0_2 jsEngine;
                // Building the engine is the only guarded step here; if the constructor throws,
                // the error is logged and reported, onLoadFailed is called, and no handlers or
                // page load follow.
                try {
                    Context context = factory.b;
                    EngineConfig config = factory.d;
                    jsEngine = new w0_2(context, config);
                } catch (Throwable th) {
                    AdLog.error("Error creating webview.", th);
                    t1_2 sdkState = adruntime.AdRuntime.instance.sdkState;
                    i1_2.d(sdkState.e, sdkState.f).a(th, "SdkJavascriptFactory.loadJavascriptEngine");
                    loadCallback.onLoadFailed();
                    return;
                }
                // The page-loaded callback is installed on the engine's adapter, wrapped in
                // CallbackWrapper, before any content is queued.
                PageLoadedCallback pageLoaded = new PageLoadedCallback(factory, loadCallback, jsEngine);
                WebViewAdapter adapter = jsEngine.a.H0();
                CallbackWrapper wrapped = new CallbackWrapper(pageLoaded);
                ((h2_2) adapter).h = wrapped;
                JsEngineCallback loadedCallback = new JsEngineCallback(factory, loadCallback, jsEngine);
                // Handlers for /jsLoaded and /requestReload are registered before the content is
                // queued below, so they already exist whenever that content runs.
                jsEngine.a.Q0("/jsLoaded", new JsMessageHandler(jsEngine, loadedCallback));
                // The reload callback and its slot reference each other, so the slot is created
                // first, the callback built with it, and only then attached.
                support.CallbackSlot slot = new support.CallbackSlot(8);
                JsEngineCallback reloadCallback = new JsEngineCallback(factory, jsEngine, slot);
                slot.attach(reloadCallback);
                jsEngine.a.Q0("/requestReload", new JsMessageHandler(jsEngine, reloadCallback));
                // The source string is classified in order: a .js suffix wins even over an <html>
                // prefix, so "lib.js" becomes a minimal page whose only content is <script
                // src="lib.js">, a string starting with <html> is loaded as markup, and anything
                // else is passed on as a URL.
                if (factory.c.endsWith(".js")) {
                    String scriptUrl = factory.c;
                    String format = String.format("<!DOCTYPE html><html><head><script src=\"%s\"></script></head><body></body></html>", scriptUrl);
                    w0_2.d(new adutil.TaskRunnable(jsEngine, format));
                } else if (factory.c.startsWith("<html>")) {
                    String html = factory.c;
                    w0_2.d(new HtmlLoader(jsEngine, html));
                } else {
                    String url = factory.c;
                    w0_2.d(new adutil.UrlLoadTask(jsEngine, url));
                }
                // A JsEngineTimeout is posted to run 60000 ms (one minute) after the load is
                // queued, with the same factory, callback and engine.
                com.google.android.gms.ads.internal.util.g_2.i.postDelayed(new JsEngineTimeout(factory, loadCallback, jsEngine), 60000L);
                return;
            case 7:
                // A RemoteException from the remote deliver call is logged and swallowed; other
                // exceptions are not caught.
                try {
                    ((RemoteAdapter) ((RemoteAdapterHolder) this.first).adapter).deliver(remote.Wrappers.wrap((view.ViewHandle) second));
                } catch (RemoteException e) {
                    AdLog.warn("#007 Could not call remote method.", e);
                }
                return;
            case 8:
                OverlayLauncher launcher = adruntime.AdRuntime.instance.overlayLauncher;
                OverlayLauncher.launch(((zzcaf) this.first).a, (AdOverlayInfoParcel) second, true);
                return;
            case 9:
                n2_2 owner = (n2_2) second;
                Runnable runnable = (Runnable) this.first;
                TaskExecutor executor = AdExecutors.background;
                // Does not run the runnable itself; it wraps it with its owner in a TaskRunnable
                // and submits that to the shared background executor.
                adutil.TaskRunnable taskRunnable = new adutil.TaskRunnable(owner, runnable);
                ((AdTaskExecutor) executor).execute(taskRunnable);
                return;
            case 10:
                RemoteTaskScheduler scheduler = (RemoteTaskScheduler) second;
                Runnable report = (Runnable) this.first;
                Objects.requireNonNull(scheduler);
                try {
                    // A false return from schedule and a RemoteException both lead to the same
                    // fallback with the report's request, so the report is not dropped when the
                    // remote service refuses or fails; the runnable must be a ReportTask for that
                    // cast.
                    if (!scheduler.service.schedule(new wrapper.Wrapper<>(report))) {
                        RemoteTaskScheduler.runFallback(((ReportTask) report).request);
                    }
                } catch (RemoteException e) {
                    RemoteTaskScheduler.runFallback(((ReportTask) report).request);
                }
                return;
            case 11:
                ((StateMachine) second).apply((StateUpdate) this.first);
                return;
            case 12:
                x1_2 settingsFuture = (x1_2) this.first;
                String str = ((com.google.android.gms.ads.internal.util.f_2) adruntime.AdRuntime.instance.sdkState.c()).g().e;
                // TextUtils.isEmpty treats null and "" alike, so either sends a new Exception to
                // c; any other string is passed to b.
                if (TextUtils.isEmpty(str)) {
                    settingsFuture.c(new Exception());
                } else {
                    settingsFuture.b(str);
                }
                return;
            // Delivers the event to the listener of the forwarder's session; a null session or
            // listener throws NullPointerException here.
            case 13:
                ((EventForwarder) second).session.listener.onEvent((AdEvent) this.first);
                return;
            case 14:
                ErrorDispatcher errorDispatcher = (ErrorDispatcher) second;
                Exception error = (Exception) this.first;
                ErrorListener errorListener = errorDispatcher.listener;
                int sdkLevel = Platform.sdkLevel;
                // The exception is handed over unchanged, and anything thrown by onError
                // propagates out of run.
                errorListener.onError(error);
                return;
            case 15:
                FlushCoordinator flushCoordinator = (FlushCoordinator) second;
                Runnable startTask = (Runnable) this.first;
                // All reads and writes of the pending count happen under the coordinator's lock,
                // so concurrent runs decrement one at a time.
                synchronized (flushCoordinator.lock) {
                    // After shutdown the count is left untouched and nothing starts.
                    if (flushCoordinator.shutDown) {
                        return;
                    }
                    // Counts down one outstanding run: with pending at 2, the first run leaves 1
                    // and returns, the second leaves 0 and starts the target.
                    long remaining = flushCoordinator.pending - 1;
                    flushCoordinator.pending = remaining;
                    if (remaining <= 0) {
                        long current = flushCoordinator.pending;
                        // A run arriving when pending is already 0 drives it to -1, which fails
                        // the coordinator with an IllegalStateException and does not start the
                        // target.
                        if (current < 0) {
                            flushCoordinator.fail(new IllegalStateException());
                            return;
                        }
                        flushCoordinator.prepareStart();
                        // prepareStart runs before start; an IllegalStateException from start
                        // reaches fail unchanged, while any other Exception is wrapped in one
                        // first.
                        try {
                            ((StartTask) startTask).target.start();
                            return;
                        } catch (IllegalStateException e) {
                            flushCoordinator.fail(e);
                            return;
                        } catch (Exception e) {
                            flushCoordinator.fail(new IllegalStateException(e));
                            return;
                        }
                    } else {
                        return;
                    }
                }
            case 16:
                EventDispatcher payloadDispatcher = (EventDispatcher) second;
                AdPayload payload = (AdPayload) this.first;
                EventListener payloadListener = payloadDispatcher.listener;
                int payloadSdkLevel = Platform.sdkLevel;
                // Delivers the payload to the dispatcher's listener; the same dispatcher type
                // handles plain strings through onMessage under type 17.
                payloadListener.onPayload(payload);
                return;
            case 17:
                EventDispatcher messageDispatcher = (EventDispatcher) second;
                String str2 = (String) this.first;
                EventListener messageListener = messageDispatcher.listener;
                int messageSdkLevel = Platform.sdkLevel;
                messageListener.onMessage(str2);
                return;
            case 18:
                // A canceled source task cancels the completion without invoking the continuation.
                if (((tasks.Task) second).isCanceled()) {
                    ((tasks.ContinuationCompletion) this.first).completion.setCanceled();
                    return;
                }
                Object continuationResult;
                // Errors and other non-Exception throwables are not caught and propagate out of
                // run.
                try {
                    // Runs the continuation on the finished task; its return value becomes the
                    // completion's result, including null.
                    continuationResult = ((tasks.ContinuationCompletion) this.first).continuation.then((tasks.Task) second);
                } catch (tasks.WrappedExecutionException e) {
                    // A WrappedExecutionException is unwrapped when its cause is an Exception, so
                    // callers see the original failure; a non-Exception cause leaves the wrapper
                    // itself as the error.
                    if (e.getCause() instanceof Exception) {
                        ((tasks.ContinuationCompletion) this.first).completion.setException((Exception) e.getCause());
                    } else {
                        ((tasks.ContinuationCompletion) this.first).completion.setException(e);
                    }
                    return;
                } catch (Exception e) {
                    ((tasks.ContinuationCompletion) this.first).completion.setException(e);
                    return;
                }
                ((tasks.ContinuationCompletion) this.first).completion.setResult(continuationResult);
                return;
            // Only type 19 reaches here: under the registration's lock, a registered listener gets
            // its completion set to the task's result, and a null listener means the result is
            // dropped.
            default:
                synchronized (((tasks.SuccessRegistration) this.first).lock) {
                    if (((tasks.SuccessRegistration) this.first).listener != null) {
                        tasks.CompletionListener listener = ((tasks.SuccessRegistration) this.first).listener;
                        ((tasks.ContinuationCompletion) listener).completion.setResult(((tasks.Task) second).getResult());
                    }
                }
                return;
        }
    }

    public DispatchRunnable(androidx.appcompat.widget.n_2 widget, String str) {
        this.type = 2;
        this.first = widget;
        this.second = str;
    }

    public DispatchRunnable(h0_2 result, callback.ResultCallback resultCallback) {
        this.type = 4;
        this.second = result;
        this.first = resultCallback;
    }

    public DispatchRunnable(w0_2 engine, String message) {
        this.type = 5;
        this.second = engine;
        this.first = message;
    }

    public DispatchRunnable(x0_2 factory, EngineLoadCallback loadCallback) {
        this.type = 6;
        this.second = factory;
        this.first = loadCallback;
    }

    public DispatchRunnable(zzcaf contextHolder, AdOverlayInfoParcel adOverlayInfoParcel) {
        this.type = 8;
        this.first = contextHolder;
        this.second = adOverlayInfoParcel;
    }

    public DispatchRunnable(x1_2 pendingResult, Future future) {
        this.type = 3;
        this.second = pendingResult;
        this.first = future;
    }

    public DispatchRunnable(n2_2 owner, Runnable runnable) {
        this.type = 9;
        this.second = owner;
        this.first = runnable;
    }

    public DispatchRunnable(RemoteAdapterHolder holder, view.ViewHandle viewHandle) {
        this.type = 7;
        this.first = holder;
        this.second = viewHandle;
    }

    public DispatchRunnable(RemoteTaskScheduler scheduler, Runnable runnable) {
        this.type = 10;
        this.second = scheduler;
        this.first = runnable;
    }

    public DispatchRunnable(StateMachine stateMachine, StateUpdate update) {
        this.type = 11;
        this.second = stateMachine;
        this.first = update;
    }

    public DispatchRunnable(SettingsFetcher fetcher, x1_2 settingsFuture) {
        this.type = 12;
        this.second = fetcher;
        this.first = settingsFuture;
    }

    public DispatchRunnable(EventForwarder forwarder, AdEvent event) {
        this.type = 13;
        this.second = forwarder;
        this.first = event;
    }

    public DispatchRunnable(ErrorDispatcher dispatcher, Exception exc) {
        this.type = 14;
        this.second = dispatcher;
        this.first = exc;
    }

    public DispatchRunnable(FlushCoordinator coordinator, Runnable runnable) {
        this.type = 15;
        this.second = coordinator;
        this.first = runnable;
    }

    public DispatchRunnable(EventDispatcher dispatcher, AdPayload payload) {
        this.type = 16;
        this.second = dispatcher;
        this.first = payload;
    }

    public DispatchRunnable(EventDispatcher dispatcher, String str) {
        this.type = 17;
        this.second = dispatcher;
        this.first = str;
    }

    public DispatchRunnable(tasks.ContinuationCompletion completion, tasks.Task task) {
        this.type = 18;
        this.first = completion;
        this.second = task;
    }

    public DispatchRunnable(tasks.SuccessRegistration registration, tasks.Task task) {
        this.type = 19;
        this.first = registration;
        this.second = task;
    }

    /**
     * Stores the task in second and the drawable in first, matching the casts in case 0.
     */
    public DispatchRunnable(BitmapApplyTask task, Drawable drawable) {
        this.type = 0;
        this.second = task;
        this.first = drawable;
    }

    /**
     * Keeps the coordinator in first and the response in second, the reverse of the bitmap
     * constructor's layout.
     */
    public DispatchRunnable(SignInCoordinator coordinator, signinresult.SignInResponse response) {
        this.type = 1;
        this.first = coordinator;
        this.second = response;
    }

}

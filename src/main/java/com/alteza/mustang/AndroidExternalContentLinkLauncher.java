/*
 * Wraps the Play Billing client so that Unity code can ask for an external transaction token,
 * check that external content linking is available, and launch an external link. Every request
 * goes through runBillingOperation, which queues it as a success/failure pair on the main thread
 * and connects the client if needed. Once connected, one availability check for billing program 1
 * settles every queued request with the same response. Results reach the caller's handler on the
 * main thread, and exceptions thrown by a handler are logged and dropped. The queue and the
 * connecting flag are shared state across all requests.
 */
package com.alteza.mustang;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingProgramReportingDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.LaunchExternalLinkParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class AndroidExternalContentLinkLauncher {

    /**
     * Stays null when the instance was built without a Context; every later request then fails at
     * once with ERROR "BillingClient not available".
     */
    private final BillingClient billingClient;
    /**
     * Requests waiting for a connection or an availability check. A flush copies and then clears
     * the list, so each request is settled at most once.
     */
    private final List<PendingBillingOperation> pendingBillingOperations = new ArrayList();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static final String TAG = "AndroidExternalContentLinkLauncher";

    /**
     * True from startConnection until either listener callback fires. While it is set, new
     * requests only queue and wait for that connection's outcome.
     */
    boolean connecting;

    public interface IGetExternalTransactionTokenHandler {

        void onResult(
                @Nullable String externalTransactionToken,
                int responseCode,
                String responseMessage
        );

    }

    public interface IIsExternalContentLinkingAvailableHandler {

        void onResult(
                int responseCode,
                String responseMessage
        );

    }

    public interface ILaunchExternalContentLinkHandler {

        void onResult(
                int responseCode,
                String responseMessage
        );

    }

    /**
     * A null context is accepted and leaves billingClient null. A builder failure is logged and
     * rethrown, so construction never yields an instance holding a half-built client.
     */
    public AndroidExternalContentLinkLauncher(@Nullable Context context) {

        if (context != null) {
            try {

                billingClient = BillingClient.newBuilder(context.getApplicationContext())
                        .enableBillingProgram(1)
                        .build();

            } catch (Exception e) {
                Log.e(TAG, "Failed to build BillingClient", e);
                throw new RuntimeException("Failed to build BillingClient", e);
            }
        } else {
            billingClient = null;
        }
    }

    /**
     * Reports success as code 0 with an empty message. The token is null when the service returns
     * no details. Failures of the connection, the availability check or the reporting-details call
     * all arrive with a null token and the service's code and message.
     */
    public void getExternalTransactionToken(@NonNull IGetExternalTransactionTokenHandler handler) {

        runBillingOperation(
                () -> billingClient.createBillingProgramReportingDetailsAsync(
                        BillingProgramReportingDetailsParams.newBuilder()
                                .setBillingProgram(1)
                                .build(),
                        (result, details) -> processBillingResult(
                                result,
                                () -> invoke(
                                        handler,
                                        details != null ? details.getExternalTransactionToken() : null,
                                        0,
                                        ""),
                                (responseCode, statusMessage) -> invoke(
                                        handler,
                                        null,
                                        responseCode,
                                        statusMessage))),
                (responseCode, statusMessage) -> invoke(
                        handler,
                        null,
                        responseCode,
                        statusMessage));
    }

    /**
     * Makes no call of its own after the queue is flushed. Reaching onSuccess means the connection
     * and the program availability check both returned OK, so the handler gets 0 and an empty
     * message; otherwise it gets that step's failure code.
     */
    public void isExternalContentLinkingAvailable(@NonNull IIsExternalContentLinkingAvailableHandler handler) {

        runBillingOperation(
                () -> invoke(
                        handler,
                        0,
                        ""),
                (responseCode, statusMessage) -> invoke(
                        handler,
                        responseCode,
                        statusMessage));
    }

    public void launchExternalLink(
            @NonNull String linkUrl,
            int linkType,
            int launchMode,
            @NonNull ILaunchExternalContentLinkHandler handler
    ) {
        // Bad input is rejected before any billing work, so these errors never wait on a
        // connection.
        if (linkUrl == null || linkUrl.trim().isEmpty()) {
            invoke(handler, BillingResponseCode.ERROR, "URL null or empty");
            return;
        }

        // The activity is read now, when the request is made, and captured by the lambda. A queued
        // launch therefore uses this activity even if the current one changes before the
        // connection is ready.
        @Nullable Activity activity = UnityPlayer.currentActivity;

        if (activity == null || activity.isFinishing()) {
            invoke(handler, BillingResponseCode.ERROR, "Activity null or finishing");
            return;
        }

        runBillingOperation(
                () -> billingClient.launchExternalLink(
                        activity,
                        LaunchExternalLinkParams.newBuilder()
                                .setBillingProgram(1)
                                .setLinkUri(Uri.parse(linkUrl))
                                .setLinkType(linkType)
                                .setLaunchMode(launchMode)
                                .build(),
                        result -> invoke(
                                handler,
                                result.getResponseCode(),
                                result.getDebugMessage())),
                (responseCode, statusMessage) -> invoke(
                        handler,
                        responseCode,
                        statusMessage));
    }

    /**
     * Runs on the main thread like every other client access. A null client is skipped and any
     * exception from the client is logged, not thrown.
     */
    public void endConnection() {
        runOnMainThread(
                () -> {
                    if (billingClient != null) {
                        try {
                            billingClient.endConnection();
                        } catch (Exception e) {
                            Log.e(TAG, "endConnection error", e);
                        }
                    }
                }
        );
    }

    /**
     * A queued request: onSuccess runs when the shared result is OK, otherwise onFailure gets the
     * code and message.
     */
    private static final class PendingBillingOperation {
        final Runnable onSuccess;
        final BiConsumer<Integer, String> onFailure;

        PendingBillingOperation(Runnable onSuccess, BiConsumer<Integer, String> onFailure) {
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
        }
    }

    /**
     * Runs the task inline when the caller is already on the main looper, so callbacks may fire
     * before the public method returns. From any other thread it posts the task to run later.
     */
    private void runOnMainThread(@NonNull Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    private void flushPendingBillingOperations(
            @NonNull BillingResult result
    ) {
        flushPendingBillingOperations(
                result.getResponseCode(),
                result.getDebugMessage()
        );
    }

    final void flushPendingBillingOperations(
            Integer responseCode,
            String statusMessage
    ) {
        // Every queued operation receives the same code and message; the list is cleared before
        // they run, so an operation that a handler requests meanwhile is queued for its own result.
        runOnMainThread(() -> {

            List<PendingBillingOperation> operations = new ArrayList<>(pendingBillingOperations);
            pendingBillingOperations.clear();

            for (PendingBillingOperation pendingBillingOperation :
                    operations) {

                processBillingResult(
                        responseCode,
                        statusMessage,
                        pendingBillingOperation.onSuccess,
                        pendingBillingOperation.onFailure);
            }
        });
    }

    /**
     * Exposes the BillingResult form for the per-request result callbacks, which unpack it into
     * the code-and-message form below.
     */
    final void processBillingResult(
            @NonNull BillingResult result,
            @NonNull Runnable onSuccess,
            @NonNull BiConsumer<Integer, String> onFailure
    ) {
        processBillingResult(
                result.getResponseCode(),
                result.getDebugMessage(),
                onSuccess,
                onFailure
        );
    }

    private void processBillingResult(
            Integer responseCode,
            String statusMessage,
            Runnable onSuccess,
            BiConsumer<Integer, String> onFailure
    ) {
        // Any code other than OK, including SERVICE_DISCONNECTED, goes straight to onFailure.
        if (responseCode != BillingResponseCode.OK) {
            onFailure.accept(responseCode, statusMessage);
        } else {
            // An exception thrown by onSuccess becomes ERROR for the same request. For example, a
            // reporting-details call that throws synchronously reaches the token handler as ERROR
            // with the exception's message, or the fixed fallback text when the message is null.
            try {
                onSuccess.run();
            } catch (Exception e) {
                Log.e(TAG, "Failed to invoke onSuccess callback", e);
                onFailure.accept(
                        BillingResponseCode.ERROR,
                        e.getMessage() != null ? e.getMessage() :
                                "Failed to build BillingClient");
            }
        }
    }

    /**
     * The three invoke overloads differ only in the handler type. Each delivers on the main thread
     * and keeps a throwing handler from breaking the billing flow.
     */
    private void invoke(IGetExternalTransactionTokenHandler handler, @Nullable String externalTransactionToken, int responseCode, String responseMessage) {
        runOnMainThread(
                () -> {
                    try {
                        handler.onResult(externalTransactionToken, responseCode, responseMessage);
                    } catch (Exception e) {
                        Log.e(TAG, "Callback error", e);
                    }
                }
        );
    }

    private void invoke(IIsExternalContentLinkingAvailableHandler handler, int responseCode, String responseMessage) {
        runOnMainThread(
                () -> {
                    try {
                        handler.onResult(responseCode, responseMessage);
                    } catch (Exception e) {
                        Log.e(TAG, "Callback error", e);
                    }
                }
        );
    }

    private void invoke(ILaunchExternalContentLinkHandler handler, int responseCode, String responseMessage) {
        runOnMainThread(
                () -> {
                    try {
                        handler.onResult(responseCode, responseMessage);
                    } catch (Exception e) {
                        Log.e(TAG, "Callback error", e);
                    }
                }
        );
    }

    /**
     * Settles the whole queue with the result of one availability check for billing program 1. An
     * OK result runs every queued onSuccess; any other result fails them all with that code.
     */
    final void runPendingBillingOperations() {

        billingClient.isBillingProgramAvailableAsync(
                1,
                (result, details) -> flushPendingBillingOperations(
                        result)
        );
    }

    /**
     * Order matters here. The request is queued before the ready check, so every path that later
     * flushes the queue will include it. Example: two requests arrive while disconnected. The
     * first queues, sets connecting and starts the connection; the second only queues. When setup
     * finishes OK, one availability check settles both.
     */
    private void runBillingOperation(
            @NonNull Runnable onSuccess,
            @NonNull BiConsumer<Integer, String> onFailure
    ) {
        runOnMainThread(() -> {

            if (billingClient == null) {
                onFailure.accept(
                        BillingResponseCode.ERROR,
                        "BillingClient not available");
                return;
            }

            pendingBillingOperations.add(new PendingBillingOperation(onSuccess, onFailure));

            // If the client is ready, the request triggers its own availability check. Any
            // requests queued before it are flushed with it, so a later check may find the list
            // empty.
            if (billingClient.isReady()) {
                runPendingBillingOperations();
                return;
            }

            if (connecting) {
                return;
            }
            connecting = true;

            billingClient.startConnection(
                    new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(
                                @NonNull BillingResult result
                        ) {
                            // The flag is cleared before the queue is processed, so a request made
                            // from a handler during the flush can start a new connection.
                            connecting = false;
                            processBillingResult(
                                    result,
                                    () -> runPendingBillingOperations(),
                                    (responseCode, statusMessage) -> flushPendingBillingOperations(
                                            responseCode, statusMessage));
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                            // A disconnect fails everything still queued with
                            // SERVICE_DISCONNECTED. The next request sees the client is not ready
                            // and reconnects.
                            connecting = false;
                            flushPendingBillingOperations(
                                    BillingResponseCode.SERVICE_DISCONNECTED,
                                    "Billing service disconnected");
                        }
                    }
            );

        });
    }
}

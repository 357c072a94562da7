/*
 * Runs one Google sign-in through Credential Manager with a server nonce and returns an ID token
 * or an error code to a callback. The signal field marks a request as in flight: start sets it,
 * and cancel or the first callback clears it. A callback whose signal no longer matches is
 * ignored, so a cancelled request never calls done. clear asks Credential Manager to forget the
 * signed-in state.
 */
package ru.teltaren.club;

import android.app.Activity;
import android.content.MutableContextWrapper;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

/**
 * This is not thread-safe; start, cancel and both callbacks all run on the UI thread.
 */
final class GoogleLogin081 {
    /**
     * done receives a token with an empty error, or an empty token with "cancelled" or
     * "unavailable".
     */
    interface Result { void done(String idToken, String error); }
    /**
     * This is non-null while a request is outstanding, which blocks a second start.
     */
    private CancellationSignal signal;

    void cancel() {
        // Once the field is cleared, the pending request's callback is ignored, so the caller gets
        // no done call.
        if (signal != null) signal.cancel();
        signal = null;
    }

    void start(Activity activity, String nonce, Result result) {
        // A busy helper or a nonce other than 40 to 100 letters, digits, underscores or hyphens
        // fails at once without contacting Credential Manager.
        if (signal != null || nonce == null || !nonce.matches("[A-Za-z0-9_-]{40,100}")) { result.done("", "unavailable"); return; }
        var current = new CancellationSignal();
        signal = current;
        try {
            var option = new GetSignInWithGoogleOption.Builder("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com").setNonce(nonce).build();
            var request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
            // The executor posts callbacks to the UI thread, so the signal comparison runs on the
            // same thread as start and cancel.
            CredentialManager.create(activity).getCredentialAsync(new MutableContextWrapper(activity), request, current, runnable -> activity.runOnUiThread(runnable),
                    new CredentialManagerCallback<>() {
                        @Override public void onResult(GetCredentialResponse response) {
                            // Ignore results from a cancelled or superseded request.
                            if (signal != current) return;
                            signal = null;
                            try {
                                // Only Google ID token credentials are accepted; any other
                                // credential type is reported as unavailable.
                                if (!(response.getCredential() instanceof CustomCredential custom) || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(custom.getType())) throw new IllegalArgumentException();
                                var credential = GoogleIdTokenCredential.createFrom(custom.getData());
                                result.done(credential.getIdToken(), "");
                            } catch (Exception exception) { result.done("", "unavailable"); }
                        }

                        @Override public void onError(GetCredentialException error) {
                            if (signal != current) return;
                            signal = null;
                            // Only a user cancellation is reported as "cancelled", so the caller
                            // can skip showing an error.
                            result.done("", error instanceof GetCredentialCancellationException ? "cancelled" : "unavailable");
                        }
                    });
        } catch (Exception exception) {
            // A synchronous failure clears the busy marker, so a later start can run.
            signal = null;
            result.done("", "unavailable");
        }
    }

    static void clear(Activity activity) {
        try {
            // Clearing is best effort: no cancellation signal is passed, and both the result and
            // any error are ignored.
            CredentialManager.create(activity).clearCredentialStateAsync(new ClearCredentialStateRequest(), null, runnable -> activity.runOnUiThread(runnable),
                    new CredentialManagerCallback<>() {
                        @Override public void onResult(Void unused) { }
                        @Override public void onError(ClearCredentialException error) { }
                    });
        } catch (Exception ignored) { }
    }
}

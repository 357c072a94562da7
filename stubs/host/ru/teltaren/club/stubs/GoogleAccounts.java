/*
 * Stand-in for Google's credential provider on a device (what Play services registers with the
 * credentials library). It answers a Sign in with Google request with an ID token that it makes
 * for the request's client id and nonce, for the account the user picks; with no account picked
 * the user closed the picker, and the request is cancelled.
 */
package ru.teltaren.club.stubs;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public final class GoogleAccounts implements CredentialProvider {
    /**
     * The account the user picks in the account sheet; null when the user closes it.
     */
    public static volatile String picked = "rider@example.com";
    /**
     * How many times the credential state was cleared (sign-out).
     */
    public static volatile int cleared;

    public GoogleAccounts(Context context) {
    }

    @Override public boolean isAvailableOnDevice() { return true; }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal signal, Executor executor,
                                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String account = picked;
        for (CredentialOption option : request.getCredentialOptions()) {
            if (!(option instanceof GetSignInWithGoogleOption)) continue;
            GetSignInWithGoogleOption google = (GetSignInWithGoogleOption) option;
            executor.execute(() -> {
                if (account == null) {
                    callback.onError(new GetCredentialCancellationException("The account sheet was closed"));
                    return;
                }
                try {
                    callback.onResult(new GetCredentialResponse(new GoogleIdTokenCredential.Builder().setId(account)
                            .setIdToken(token(google.getServerClientId(), google.getNonce(), account)).build()));
                } catch (Exception e) {
                    callback.onError(new NoCredentialException(e.toString()));
                }
            });
            return;
        }
        executor.execute(() -> callback.onError(new NoCredentialException()));
    }

    /**
     * An unsigned JWT with the claims a Google ID token carries.
     */
    private static String token(String audience, String nonce, String account) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", audience).put("sub", Integer.toHexString(account.hashCode()))
                .put("email", account).put("nonce", nonce).put("iat", now).put("exp", now + 3600);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal signal, Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException()));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal signal, Executor executor,
                                  CredentialManagerCallback<Void, ClearCredentialException> callback) {
        cleared++;
        executor.execute(() -> callback.onResult(null));
    }
}

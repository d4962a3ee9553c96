package com.welvelor.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.OutcomeReceiver
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * Stand-in for the platform's credential provider, a sign-in service that is not rebuilt here.
 * Robolectric has no shadow for android.credentials.CredentialManager and its binder never answers,
 * so this shadow answers getCredential on the main looper's next turn, as a sheet that the user
 * answers would. By default it answers as a device with no Google account does (no credential);
 * a test may hand it a credential to return, or another error type such as the user's cancel.
 */
@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {

    companion object {
        @JvmStatic var credential: Credential? = null
        @JvmStatic var errorType: String = GetCredentialException.TYPE_NO_CREDENTIAL

        @Resetter
        @JvmStatic
        fun reset() {
            credential = null
            errorType = GetCredentialException.TYPE_NO_CREDENTIAL
        }
    }

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val answer = credential
        val error = errorType
        Handler(Looper.getMainLooper()).post {
            executor.execute {
                if (answer != null) callback.onResult(GetCredentialResponse(answer))
                else callback.onError(GetCredentialException(error, "stand-in: $error"))
            }
        }
    }
}

/*
 * Builds the process-wide object graph when the app process starts. It creates the token store,
 * registers three notification channels, puts two Retrofit services on ApiClient, and then
 * constructs the repositories, which all share one IO coroutine scope. Order matters: ApiClient's
 * token store and services are assigned before the repositories are built, and chatRepository must
 * exist before CallManager and AccountRepository receive it. A process lifecycle observer then
 * ties the chat connection to foreground state.
 */
package com.dalvebex.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.dalvebex.app.data.call.CallManager
import com.dalvebex.app.data.chat.ChatHistoryStore
import com.dalvebex.app.data.chat.ChatRepository
import com.dalvebex.app.data.chat.ChatWebSocketClient
import com.dalvebex.app.data.location.DeviceLocationProvider
import com.dalvebex.app.data.location.LocationRepository
import com.dalvebex.app.data.network.ApiClient
import com.dalvebex.app.data.network.ApiService
import com.dalvebex.app.data.profile.ProfileRepository
import com.dalvebex.app.data.signal.SignalKeyManager
import com.dalvebex.app.data.update.AppUpdates
import com.dalvebex.app.data.video.VideoRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.nearbyapp.BuildConfig
import net.nearbyapp.R
import okhttp3.OkHttpClient
import retrofit2.Retrofit

open class NearbyApplication : Application() {

    // Holds the user's session token.
    lateinit var tokenStore: TokenStore
        private set

    // Application-scoped coroutine scope shared by the repositories.
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Repositories, created in onCreate().
    lateinit var signalKeyManager: SignalKeyManager
        private set
    lateinit var chatRepository: ChatRepository
        private set
    lateinit var profileRepository: ProfileRepository
        private set
    lateinit var locationRepository: LocationRepository
        private set
    lateinit var callManager: CallManager
        private set
    /**
     * Unlike the lateinit repositories, this one is built at construction with no arguments, so it
     * already exists before onCreate runs.
     */
    val videoRepository = VideoRepository()
    lateinit var accountRepository: AccountRepository
        private set


    override fun onCreate() {
        super.onCreate()
        tokenStore = TokenStore(this)
        // Publishes this same scope through AppScopes so other code launches on it too; because of
        // the SupervisorJob, one failing child coroutine does not cancel its siblings.
        AppScopes.scope = appScope

        // Pre-create notification channels. The calls channel is silent and does not vibrate.
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(
            NotificationChannel(
                "messages",
                getString(R.string.channel_messages),
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
        nm.createNotificationChannel(
            NotificationChannel(
                "friend_requests",
                getString(R.string.channel_friend_requests),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        nm.createNotificationChannel(
            NotificationChannel(
                "calls",
                getString(R.string.channel_calls),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                setSound(null, null)
                enableVibration(false)
            },
        )

        // Assigned before either service below is built, so the store is in place before any
        // request can be issued through ApiClient.
        ApiClient.tokenStore = tokenStore

        // Plain client without authentication.
        val baseBuilder = OkHttpClient.Builder()
            .addInterceptor(ApiClient.versionInterceptor)
            .addInterceptor(ApiClient.logging)
        ApiClient.plainService = Retrofit.Builder().baseUrl(BuildConfig.INDEXER_BASE_URL)
            .client(baseBuilder.build())
            .addConverterFactory(ApiClient.jsonConverter)
            .build()
            .create(ApiService::class.java)

        // Authenticated client: adds the auth interceptor and an authenticator.
        val authedBuilder = OkHttpClient.Builder()
            .addInterceptor(ApiClient.versionInterceptor)
            .addInterceptor(SignatureInterceptor(tokenStore))
            .authenticator { _, response ->
                if (response.request.header("Authorization") != null) {
                    // OkHttp calls the authenticator on a 401. The session is cleared and logout
                    // signalled only when the rejected request carried an Authorization header, so
                    // a 401 on a request without credentials leaves the stored session alone.
                    tokenStore.clear()
                    tokenStore.signalLogout()
                }
                // Returning null tells OkHttp not to retry, so the 401 response is delivered to
                // the caller.
                null
            }
            .addInterceptor(ApiClient.logging)

        // Both services share the base URL and converter and differ only in the signature
        // interceptor and the authenticator, so a 401 through plainService never clears the
        // session.
        ApiClient.service = Retrofit.Builder().baseUrl(BuildConfig.INDEXER_BASE_URL)
            .client(authedBuilder.build())
            .addConverterFactory(ApiClient.jsonConverter)
            .build()
            .create(ApiService::class.java)

        // AppUpdates needs the application context.
        AppUpdates.appContext = applicationContext

        // Construct the messaging repositories now that the HTTP client is initialised.
        signalKeyManager = SignalKeyManager(this)
        // The placeholder text is resolved from resources here and handed over as a plain string.
        chatRepository = ChatRepository(
            signalKeyManager,
            ChatHistoryStore(this),
            ChatWebSocketClient(tokenStore, appScope),
            appScope,
            getString(R.string.image_unavailable),
        )
        // The profile cache lives in app-private storage under filesDir.
        profileRepository = ProfileRepository(
            tokenStore,
            File(filesDir, "profile_cache.bin"),
            appScope,
        )
        locationRepository = LocationRepository(this, DeviceLocationProvider(this))
        // CallManager takes chatRepository and profileRepository, so it must be built after both.
        callManager = CallManager(this, chatRepository, profileRepository)
        // Built last because it takes the token store and four of the repositories created above.
        accountRepository = AccountRepository(
            tokenStore, signalKeyManager, chatRepository, locationRepository, profileRepository,
        )

        // Maintain the WebSocket connection based on foreground state. On
        // ON_START: connect if we already have a session. On ON_STOP:
        // disconnect unless a call is active.
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    // Check for app updates in the background.
                    appScope.launch { AppUpdates.check() }

                    // ON_START fires on every return to the foreground, so the update check runs
                    // each time; listening starts only when a session is stored, so a signed-out
                    // user opens no connection.
                    if (tokenStore.hasSession()) {
                        chatRepository.startListening()
                    }
                }

                override fun onStop(owner: LifecycleOwner) {
                    // Reads the call state once, at the moment the app is backgrounded; if a call
                    // is active, the connection stays open, and this observer does not close it
                    // when the call later ends.
                    if (!callManager.state.value.isActive) {
                        chatRepository.stopListening()
                    }
                }
            },
        )
    }
}

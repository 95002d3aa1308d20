/*
 * Declares the Retrofit suspend calls for the backend: each annotation sets the verb and relative
 * path, @Path fills the braces, @Query appends parameters and @Body is serialized through the
 * configured converter. A call returns the decoded body on a 2xx status and throws HttpException
 * otherwise; methods without a return type signal success only by not throwing. User ids travel as
 * Long values, while attachment and video ids are strings. deleteAccount uses @HTTP with hasBody
 * because the @DELETE annotation cannot carry a request body.
 */
package com.dalvebex.app.data.network

import com.dalvebex.app.data.network.dto.AccessTokenResponse
import com.dalvebex.app.data.network.dto.AckRequest
import com.dalvebex.app.data.network.dto.AddPreKeysRequest
import com.dalvebex.app.data.network.dto.AnonymousAuthRequest
import com.dalvebex.app.data.network.dto.AppVersionResponse
import com.dalvebex.app.data.network.dto.AuthTokensResponse
import com.dalvebex.app.data.network.dto.CallSignalRequest
import com.dalvebex.app.data.network.dto.ChallengeResponse
import com.dalvebex.app.data.network.dto.CreateVideoRequest
import com.dalvebex.app.data.network.dto.CreateVideoResponse
import com.dalvebex.app.data.network.dto.DeleteAccountRequest
import com.dalvebex.app.data.network.dto.FriendSummary
import com.dalvebex.app.data.network.dto.IceServersResponse
import com.dalvebex.app.data.network.dto.IntegrityCheckRequest
import com.dalvebex.app.data.network.dto.LocationReportRequest
import com.dalvebex.app.data.network.dto.NearbyUserResponse
import com.dalvebex.app.data.network.dto.OfflineMessageResponse
import com.dalvebex.app.data.network.dto.PendingCallSignal
import com.dalvebex.app.data.network.dto.PreKeyBundleResponse
import com.dalvebex.app.data.network.dto.PreKeyStatusResponse
import com.dalvebex.app.data.network.dto.ProfileResponse
import com.dalvebex.app.data.network.dto.PushTokenRequest
import com.dalvebex.app.data.network.dto.RefreshRequest
import com.dalvebex.app.data.network.dto.RegisterKeysRequest
import com.dalvebex.app.data.network.dto.RequestCodeRequest
import com.dalvebex.app.data.network.dto.SecurityEventRequest
import com.dalvebex.app.data.network.dto.SendMessageRequest
import com.dalvebex.app.data.network.dto.SendMessageResponse
import com.dalvebex.app.data.network.dto.UpdateProfileRequest
import com.dalvebex.app.data.network.dto.VerifyCodeRequest
import com.dalvebex.app.data.network.dto.VideoResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/** Retrofit surface for the backend routes, on stable user ids. */

interface ApiService {

  // ----- Authentication -----

  /** Anonymous sign-in with the install's user id and local secret. */
  @POST("v1/auth/anonymous")
  suspend fun anonymousAuth(@Body request: AnonymousAuthRequest): AuthTokensResponse

  /**
   * Takes no arguments; the reply is decoded into ChallengeResponse.
   */
  @POST("v1/auth/challenge")
  suspend fun challenge(): ChallengeResponse

  /**
   * ApiClient.renewSession calls this through plainService; it yields only an access token, so the
   * caller keeps its existing refresh token.
   */
  @POST("v1/auth/refresh")
  suspend fun refresh(@Body request: RefreshRequest): AccessTokenResponse

  /**
   * Returns nothing; the call succeeding without an exception is the only signal that a code was
   * requested.
   */
  @POST("v1/auth/email/request-code")
  suspend fun requestEmailCode(@Body request: RequestCodeRequest)

  /**
   * Yields a full token pair, the same shape anonymousAuth returns.
   */
  @POST("v1/auth/email/verify-code")
  suspend fun verifyEmailCode(@Body request: VerifyCodeRequest): AuthTokensResponse

  // ----- Friends -----
  @POST("v1/friends/request/{userId}") suspend fun requestFriend(@Path("userId") userId: Long)
  /**
   * Accept, reject and unfriend share the same user id path pattern as requestFriend and differ
   * only in the route or verb.
   */
  @POST("v1/friends/accept/{userId}") suspend fun acceptFriend(@Path("userId") userId: Long)
  @POST("v1/friends/reject/{userId}") suspend fun rejectFriend(@Path("userId") userId: Long)
  @DELETE("v1/friends/{userId}") suspend fun unfriend(@Path("userId") userId: Long)
  /**
   * An empty JSON array decodes to an empty list.
   */
  @GET("v1/friends") suspend fun listFriends(): List<FriendSummary>
  /**
   * Pending requests decode into the same FriendSummary shape as confirmed friends.
   */
  @GET("v1/friends/requests") suspend fun listFriendRequests(): List<FriendSummary>

  // ----- Blocking (abuse control) -----
  @POST("v1/users/{userId}/block") suspend fun blockUser(@Path("userId") userId: Long)
  /**
   * Same path as blockUser; only the DELETE verb distinguishes unblocking.
   */
  @DELETE("v1/users/{userId}/block") suspend fun unblockUser(@Path("userId") userId: Long)

  // ----- Location / nearby -----
  @POST("v1/location") suspend fun reportLocation(@Body request: LocationReportRequest)
  @GET("v1/users/nearby")
  suspend fun nearby(
    @Query("radiusMeters") radiusMeters: Double? = null,
    @Query("limit") limit: Int?,
    @Query("offset") offset: Int? = null,
  ): List<NearbyUserResponse>

  // ----- Profiles -----
  @GET("v1/users/{userId}/profile") suspend fun getProfile(@Path("userId") userId: Long): ProfileResponse

  /**
   * Addresses the caller through the literal me segment rather than a numeric user id.
   */
  @PUT("v1/users/me/profile") suspend fun updateOwnProfile(@Body request: UpdateProfileRequest)

  // ----- Device / relay -----

  /** Marks this user as offline. */
  @POST("v1/location/offline") suspend fun goOffline()

  /** Registers the device's push token. */
  @POST("v1/devices/push-token") suspend fun registerPushToken(@Body request: PushTokenRequest)
  /**
   * Returns nothing; preKeyStatus and addPreKeys are the follow-up calls for the same key set.
   */
  @POST("v1/signal/keys/register") suspend fun registerSignalKeys(@Body request: RegisterKeysRequest)
  /** The caller's own prekey status. */
  @GET("v1/signal/keys/status") suspend fun preKeyStatus(): PreKeyStatusResponse

  /** Uploads additional one-time prekeys. */
  @POST("v1/signal/keys/onetime-prekeys") suspend fun addPreKeys(@Body request: AddPreKeysRequest)

  /** Reports a client security event. */
  @POST("v1/security-events") suspend fun reportSecurityEvent(@Body request: SecurityEventRequest)

  /** App-integrity check. */
  @POST("v1/auth/integrity-check") suspend fun integrityCheck(@Body request: IntegrityCheckRequest)

  // ----- App version -----
  @GET("v1/app/version") suspend fun appVersion(): AppVersionResponse

  /**
   * Unlike the other message calls, this one returns a decoded SendMessageResponse.
   */
  @POST("v1/messages")
  suspend fun sendMessage(
    @Body request: SendMessageRequest,
  ): SendMessageResponse

  /** Fetches messages queued while this device was offline. */
  @GET("v1/messages/offline")
  suspend fun fetchOfflineMessages(): List<OfflineMessageResponse>

  /** Acknowledges received offline messages. */
  @POST("v1/messages/ack")
  suspend fun ackMessages(
    @Body request: AckRequest,
  )

  // ----- Attachments -----

  /** Uploads an attachment addressed to [toUserId]. */
  @POST("v1/attachments")
  suspend fun uploadAttachment(
    @Query("to") toUserId: Long,
    @Body body: RequestBody,
  ): Map<String, String>

  @Streaming
  @GET("v1/attachments/{blobId}")
  suspend fun downloadAttachment(
    @Path("blobId") blobId: String,
  ): ResponseBody

  /**
   * Takes the same string blobId used by downloadAttachment.
   */
  @DELETE("v1/attachments/{blobId}") suspend fun deleteAttachment(@Path("blobId") blobId: String)

  // ----- Videos -----

  /** Declares a new video and returns its upload details. */
  @POST("v1/videos") suspend fun createVideo(@Body request: CreateVideoRequest): CreateVideoResponse

  /** Publishes an uploaded video. */
  @POST("v1/videos/{id}/publish") suspend fun publishVideo(@Path("id") id: String): VideoResponse

  /** Lists a user's videos. */
  @GET("v1/users/{userId}/videos") suspend fun listVideos(@Path("userId") userId: Long): List<VideoResponse>

  /**
   * Takes the same string id that createVideo's flow passes to publishVideo.
   */
  @DELETE("v1/videos/{id}") suspend fun deleteVideo(@Path("id") id: String)

  /** Uploads the profile photo as a multipart request. */
  @Multipart @POST("v1/users/me/avatar")
  suspend fun uploadAvatar(
    @Part body: MultipartBody.Part,
    @Part authorized: MultipartBody.Part,
  ): Map<String, String>

  // ----- Direct calls -----

  /** ICE server configuration for calls. */
  @GET("v1/calls/ice-servers")
  suspend fun iceServers(): IceServersResponse

  /**
   * Returns nothing; signals addressed to this device are read back through
   * fetchPendingCallSignals.
   */
  @POST("v1/calls/signal") suspend fun sendCallSignal(@Body request: CallSignalRequest)

  /** Fetches call signaling addressed to this device. */
  @GET("v1/calls/pending")
  suspend fun fetchPendingCallSignals(): List<PendingCallSignal>

  // ----- Prekey bundles -----

  /** Fetches a user's prekey bundle. */
  @GET("v1/signal/keys/{userId}/bundle")
  suspend fun getPreKeyBundle(
    @Path("userId") userId: Long,
  ): PreKeyBundleResponse

  // ----- Account -----

  /** Deletes the signed-in account. */
  @HTTP(method = "DELETE", path = "v1/users/me", hasBody = true)
  suspend fun deleteAccount(
    @Body request: DeleteAccountRequest,
  )
}

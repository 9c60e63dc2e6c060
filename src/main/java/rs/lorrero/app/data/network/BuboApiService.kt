/*
 * Declares the app's HTTP endpoints as a Retrofit interface, covering authentication and profile,
 * conversations and messages, image attachments, shopping lists, notifications, private-chat
 * blocks, search, threads and user profiles. Every method is a suspend function returning
 * Response<T>. A non-2xx status therefore comes back as a Response whose code and error body the
 * caller must inspect, while network failures are thrown. No path has a leading slash, so each
 * resolves relative to the base URL's path. Several paths are shared, and only the HTTP verb
 * separates listing from creating or following from unfollowing.
 */
package rs.lorrero.app.data.network

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface BuboApiService {

    @GET("api/me")
    suspend fun me(): Response<BuboMeResponse>

    /**
     * Login and register both return BuboAuthResponse, the same shape used by verification resend
     * and the username and email updates, so one parsing path covers them all.
     */
    @POST("api/login")
    suspend fun login(@Body request: BuboLoginRequest): Response<BuboAuthResponse>

    @POST("api/logout")
    suspend fun logout(): Response<BuboLogoutResponse>

    @POST("api/register")
    suspend fun register(@Body request: BuboRegisterRequest): Response<BuboAuthResponse>

    /**
     * Password reset is split between this call and completePasswordReset below, and each has its
     * own body and response types.
     */
    @POST("api/password-reset/request")
    suspend fun requestPasswordReset(@Body request: BuboPasswordResetRequest): Response<BuboPasswordResetResponse>

    @POST("api/password-reset/complete")
    suspend fun completePasswordReset(@Body request: BuboPasswordResetCompleteRequest): Response<BuboPasswordResetCompleteResponse>

    @POST("api/verify-email/resend")
    suspend fun resendVerificationEmail(): Response<BuboAuthResponse>

    @POST("api/profile/username")
    suspend fun updateUsername(@Body request: BuboProfileUsernameRequest): Response<BuboAuthResponse>

    @POST("api/profile/email")
    suspend fun updateEmail(@Body request: BuboProfileEmailRequest): Response<BuboAuthResponse>

    @Multipart
    @POST("upload_avatar")
    suspend fun uploadAvatar(@Part avatar: MultipartBody.Part): Response<BuboAvatarUploadResponse>

    @GET("api/conversations")
    suspend fun conversations(): Response<BuboConversationsResponse>

    /**
     * The id goes into the query string, so messages(7) requests api/messages?conversation_id=7. A
     * POST to the same path is sendMessage.
     */
    @GET("api/messages")
    suspend fun messages(@Query("conversation_id") conversationId: Int): Response<BuboMessagesResponse>

    /**
     * Edit and delete address a message by its id in the path and share one mutation response
     * type.
     */
    @PATCH("api/messages/{message_id}")
    suspend fun editMessage(
        @Path("message_id") messageId: Int,
        @Body request: BuboEditMessageRequest
    ): Response<BuboMessageMutationResponse>

    @DELETE("api/messages/{message_id}")
    suspend fun deleteMessage(@Path("message_id") messageId: Int): Response<BuboMessageMutationResponse>

    /**
     * conversation_id is a named form part, so the caller wraps the id as a RequestBody (for id 7,
     * a text body "7"). The image part supplies its own name.
     */
    @Multipart
    @POST("api/chat/attachments")
    suspend fun uploadChatAttachment(
        @Part("conversation_id") conversationId: RequestBody,
        @Part image: MultipartBody.Part
    ): Response<BuboChatAttachmentUploadResponse>

    /**
     * Unlike chat uploads, this sends no conversation part, only the image.
     */
    @Multipart
    @POST("api/thread-attachments")
    suspend fun uploadThreadAttachment(
        @Part image: MultipartBody.Part
    ): Response<BuboThreadAttachmentUploadResponse>

    @Streaming
    @Headers("Accept: */*")
    @GET("api/messages/{message_id}/attachment")
    suspend fun downloadMessageAttachment(
        @Path("message_id") messageId: Int
    ): Response<ResponseBody>

    /**
     * This shares its path with conversations(): POST creates a group, while GET lists
     * conversations.
     */
    @POST("api/conversations")
    suspend fun createGroupConversation(@Body request: BuboCreateGroupConversationRequest): Response<BuboCreateGroupConversationResponse>

    @GET("api/conversations/{conversation_id}/members")
    suspend fun conversationMembers(@Path("conversation_id") conversationId: Int): Response<BuboConversationMembersResponse>

    @POST("api/conversations/{conversation_id}/members")
    suspend fun addConversationMembers(
        @Path("conversation_id") conversationId: Int,
        @Body request: BuboAddConversationMembersRequest
    ): Response<BuboAddConversationMembersResponse>

    @POST("api/conversations/{conversation_id}/hide")
    suspend fun hideConversation(@Path("conversation_id") conversationId: Int): Response<BuboStatusResponse>

    /**
     * Lists are fetched and created under a conversation id but renamed and deleted by their own
     * id. Items are likewise created under a list id and changed or deleted by item id.
     */
    @GET("api/conversations/{conversation_id}/shopping-lists")
    suspend fun conversationShoppingLists(@Path("conversation_id") conversationId: Int): Response<BuboShoppingListsResponse>

    @POST("api/conversations/{conversation_id}/shopping-lists")
    suspend fun createShoppingList(
        @Path("conversation_id") conversationId: Int,
        @Body request: BuboShoppingListNameRequest
    ): Response<BuboStatusResponse>

    @PATCH("api/shopping-lists/{shopping_list_id}")
    suspend fun renameShoppingList(
        @Path("shopping_list_id") shoppingListId: Int,
        @Body request: BuboShoppingListNameRequest
    ): Response<BuboStatusResponse>

    @DELETE("api/shopping-lists/{shopping_list_id}")
    suspend fun deleteShoppingList(@Path("shopping_list_id") shoppingListId: Int): Response<BuboStatusResponse>

    @POST("api/shopping-lists/{shopping_list_id}/items")
    suspend fun createShoppingListItem(
        @Path("shopping_list_id") shoppingListId: Int,
        @Body request: BuboShoppingListItemCreateRequest
    ): Response<BuboStatusResponse>

    @PATCH("api/shopping-list-items/{item_id}")
    suspend fun updateShoppingListItem(
        @Path("item_id") itemId: Int,
        @Body request: BuboShoppingListItemUpdateRequest
    ): Response<BuboStatusResponse>

    @DELETE("api/shopping-list-items/{item_id}")
    suspend fun deleteShoppingListItem(@Path("item_id") itemId: Int): Response<BuboStatusResponse>

    @POST("api/private_chat")
    suspend fun privateChat(@Body request: BuboPrivateChatRequest): Response<BuboPrivateChatResponse>

    @POST("api/messages")
    suspend fun sendMessage(@Body request: BuboSendMessageRequest): Response<BuboSendMessageResponse>

    @POST("api/react")
    suspend fun reactToMessage(@Body request: BuboReactionRequest): Response<BuboStatusResponse>

    @POST("api/reports")
    suspend fun reportContent(@Body request: BuboReportRequest): Response<BuboReportResult>

    @GET("api/notifications/center")
    suspend fun notificationCenter(): Response<BuboNotificationCenterResponse>

    @GET("api/me/private-chat-blocks")
    suspend fun privateChatBlocks(): Response<BuboPrivateChatBlocksResponse>

    /**
     * Block and unblock share this path as POST and DELETE. Retrofit URL-encodes the username, so
     * "a b" is sent as a%20b.
     */
    @POST("api/users/{username}/private-chat-block")
    suspend fun blockPrivateChatUser(@Path("username") username: String): Response<BuboPrivateChatBlockResult>

    @DELETE("api/users/{username}/private-chat-block")
    suspend fun unblockPrivateChatUser(@Path("username") username: String): Response<BuboPrivateChatBlockResult>

    @GET("api/search")
    suspend fun search(@Query("q") query: String): Response<BuboSearchResponse>

    @GET("api/threads")
    suspend fun threads(@Query("scope") scope: String): Response<BuboThreadsResponse>

    @GET("api/threads/{thread_id}")
    suspend fun threadDetail(@Path("thread_id") threadId: Int): Response<BuboThreadDetailResponse>

    @POST("api/threads")
    suspend fun createThread(@Body request: BuboCreateThreadRequest): Response<BuboCreateThreadResponse>

    /**
     * Replies are edited and deleted by reply id but created under their thread id through
     * createThreadReply.
     */
    @PATCH("api/thread-replies/{reply_id}")
    suspend fun editThreadReply(
        @Path("reply_id") replyId: Int,
        @Body request: BuboEditThreadReplyRequest
    ): Response<BuboStatusResponse>

    @DELETE("api/thread-replies/{reply_id}")
    suspend fun deleteThreadReply(@Path("reply_id") replyId: Int): Response<BuboStatusResponse>

    @POST("api/threads/{thread_id}/replies")
    suspend fun createThreadReply(
        @Path("thread_id") threadId: Int,
        @Body request: BuboCreateThreadReplyRequest
    ): Response<BuboCreateThreadReplyResponse>

    /**
     * Follow and unfollow differ only in verb, POST versus DELETE, and share one response type.
     */
    @POST("api/threads/{thread_id}/follow")
    suspend fun followThread(@Path("thread_id") threadId: Int): Response<BuboThreadFollowResponse>

    @DELETE("api/threads/{thread_id}/follow")
    suspend fun unfollowThread(@Path("thread_id") threadId: Int): Response<BuboThreadFollowResponse>

    @DELETE("api/threads/{thread_id}")
    suspend fun deleteThread(@Path("thread_id") threadId: Int): Response<BuboStatusResponse>

    @GET("api/users/{username}/profile")
    suspend fun userProfile(@Path("username") username: String): Response<BuboUserProfileResponse>
}

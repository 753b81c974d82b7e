/*
 * Declares the Retrofit chat calls. They list conversations, open one conversation by its own UUID
 * or by a user's UUID, wipe, mark read or start a conversation, count unanswered conversations and
 * rate a message. Paged lists take offset and limit as path segments, and every call here declares
 * an empty authorization header in its annotation.
 */
package com.welratec.android.rest.interfaces;

import com.welratec.android.rest.pojo.request.chat.ChatVsCommonRequest;
import com.welratec.android.rest.pojo.response.chat.ArrConvResponse;
import com.welratec.android.rest.pojo.response.chat.ReadConversationResponse;
import com.welratec.android.rest.pojo.response.chat.StartConversationResponse;
import com.welratec.android.rest.pojo.response.chat.UnreadCountResponse;
import com.welratec.android.rest.pojo.response.chat.conversation_by_uuid.ConversationResponseByUUID;

import io.reactivex.Completable;
import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface Chat {
    /**
     * Offset and limit are path segments, so both must be non-null; a null Integer cannot fill a
     * path segment, and Retrofit rejects the call.
     */
    @GET("/api/chat/conversation/{offset}/{limit}")
    @Headers("authorization: ")
    Observable<ArrConvResponse> getConversations(@Path("offset") Integer offset, @Path("limit") Integer limit);

    @GET("/api/chat/conversation/{conversationUUID}/{offset}/{limit}")
    @Headers("authorization: ")
    Observable<ConversationResponseByUUID> getConversationByUUID(@Path("conversationUUID") String conversationUUID,
                                                        @Path("offset") Integer offset, @Path("limit") Integer limit);

    /**
     * Addressed by a user's UUID, not by a conversation UUID.
     */
    @GET("/api/chat/user/{userUUID}/{offset}/{limit}")
    @Headers("authorization: ")
    Observable<ConversationResponseByUUID> getConversationByUserUUID(@Path("userUUID") String userUUID,
                                                        @Path("offset") Integer offset, @Path("limit") Integer limit);


    /**
     * Response<Object> lets the caller inspect the status code even when the reply body is empty
     * or has no fixed shape.
     */
    @Headers("authorization: ")
    @POST("/api/chat/conversation/wipe/{conversationUUID}")
    Observable<Response<Object>> wipeConversation(@Path("conversationUUID") String conversationUUID);


    @Headers("authorization: ")
    @POST("/api/chat/conversation/read/{conversationUUID}")
    Observable<ReadConversationResponse> readConversation(@Path("conversationUUID") String conversationUUID);

    /**
     * The Java parameter toUUID fills the {userUUID} segment, so the path names the other user
     * rather than an existing conversation.
     */
    @Headers("authorization: ")
    @POST("/api/chat/conversation/{userUUID}")
    Observable<StartConversationResponse> startConversation(@Path("userUUID") String toUUID);

    /**
     * The offset, the limit and skip_empty=true are fixed in the URL, so this method takes no
     * arguments and only reads the count from UnreadCountResponse.
     */
    @GET("/api/chat/internal/conversation/unanswered/0/0?skip_empty=true")
    @Headers("authorization: ")
    Observable<UnreadCountResponse> getUnreadCount();

    /**
     * The message UUID goes in the path and the rating goes in the body; ChatVsCommonRequest can
     * carry stars, os or both.
     */
    @Headers("authorization: ")
    @POST("/api/chat/message/evaluate/{messageUUID}")
    Completable evaluateMsg(@Path("messageUUID") String messageUUID, @Body ChatVsCommonRequest rateMsgRequest);

}

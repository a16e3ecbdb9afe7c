/*
 * Wraps a Retrofit service for a comment server in blocking calls that run on the caller's thread.
 * Most methods fill a request builder, encode it with JsonCodec, send that text as the call body,
 * log the status code and any error body, then parse the reply as a JSON object into a result
 * type. A failed status, a null body or a SerializationException gives null. Only
 * authenticateGoogle and loginHuawei catch IOException; the other methods let network errors reach
 * the caller. The service is built once in init and used by every method.
 */
package app.commento

import api.*
import codec.JsonCodec
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import factories.RetrofitFactories
import locale.Localizer
import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import logging.ApiLogger
import network.HttpClientProvider
import okhttp3.MediaType
import log.Logger
import m6.RuntimeFlags
import retrofit2.Retrofit
import server.ServerUrls

class CommentoWebClient {
    /**
     * Created once in init and never reassigned; every request method goes through this proxy.
     */
    private val webService: WebService

    init {
        // ignoreUnknownKeys and isLenient let the converter skip reply fields the result types do
        // not model, so extra server fields do not make conversion fail.
        val jsonConfig = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
        val contentType = MediaType.get("application/json")
        // The base URL ends in "/api/", so relative endpoint paths in WebService resolve under
        // that segment after ServerUrls.resolve maps it.
        val builder = Retrofit.Builder().client(HttpClientProvider.get()).baseUrl(ServerUrls.resolve("https://commento.app.example/api/")).addConverterFactory(RetrofitFactories.create())
        // Retrofit asks converter factories in the order they were added. The one from
        // RetrofitFactories.create() gets the first chance at each body type, and this JSON
        // converter only handles types that one declines.
        builder.addConverterFactory(jsonConfig.asConverterFactory(contentType))
        val retrofit = builder.build()
        webService = retrofit.create(WebService::class.java)
    }

    /**
     * Returns true only for a successful status. A non-success status or an IOException gives
     * false, and the success body is never read.
     */
    fun authenticateGoogle(commenterToken: String, googleToken: String): Boolean {
        val call = webService.authenticateGoogle(commenterToken, googleToken)

        try {
            val response = call.execute()
            ApiLogger.log("CommentoWebClient", "callback: response code=" + response.code())
            if (!response.isSuccessful) {
                val errorBody = response.errorBody()
                if (errorBody != null) {
                    // errorBody().string() reads the error stream fully and can be read only once,
                    // so nothing else may read this error body afterwards.
                    ApiLogger.log("CommentoWebClient", "callback: error " + errorBody.string())
                }
            }
            return response.isSuccessful
        } catch (e: IOException) {
            ApiLogger.log("CommentoWebClient", "callback: " + e)
            e.printStackTrace()
            return false
        }
    }

    /**
     * execute() is not wrapped in a try block, so an IOException from the network goes to the
     * caller rather than becoming null.
     */
    fun deleteComment(token: String, commentHex: String): DeleteResult? {
        val request = DeleteCommentRequest()
        request.setToken(token)
        request.setCommentHex(commentHex)
        val json = JsonCodec.encode(request.build())
        val response = webService.deleteComment(body = json).execute()
        ApiLogger.log("CommentoWebClient", "deleteComment: response code=" + response.code())
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                ApiLogger.log("CommentoWebClient", "deleteComment: error " + errorBody.string())
            }
            return null
        } else {
            try {
                // The elvis return exits deleteComment with null when a successful reply has no
                // body, before any parsing.
                val element = JsonCodec.parse(response.body() ?: return null)
                // The cast throws ClassCastException if the reply parses to an array or a
                // primitive. Only SerializationException is caught below, so that case reaches the
                // caller.
                return DeleteResult.fromJson(element as JsonObject)
            } catch (e: SerializationException) {
                ApiLogger.warn("CommentoWebClient", "deleteComment: error parsing response")
                return null
            }
        }
    }

    /**
     * Both tokens are passed as call arguments, not as a JSON body. A non-success status and a
     * parse failure both fall through to the shared null return after the if/else.
     */
    fun loginHuawei(commenterToken: String, idToken: String): UserResult? {
        val call = webService.huaweiLogin(commenterToken, idToken)

        try {
            val response = call.execute()
            ApiLogger.log("CommentoWebClient", "huaweiCallback: response code=" + response.code())
            if (!response.isSuccessful) {
                val errorBody = response.errorBody()
                if (errorBody != null) {
                    ApiLogger.log("CommentoWebClient", "huaweiCallback: error " + errorBody.string())
                }
            } else {
                try {
                    // The inner elvis returns null from loginHuawei itself, not just from this
                    // expression, when the body is null.
                    return UserResult.fromJson(JsonCodec.parse(response.body() ?: return null) as JsonObject)
                } catch (e: SerializationException) {
                    ApiLogger.warn("CommentoWebClient", "huaweiCallback: error parsing response")
                }
            }

            return null
        } catch (e: IOException) {
            ApiLogger.log("CommentoWebClient", "huaweiCallback: " + e)
            e.printStackTrace()
            return null
        }
    }

    /**
     * Takes no input. It follows the same status, body and parse flow as the body-based methods,
     * and network errors from execute() propagate.
     */
    fun requestNewToken(): NewToken? {
        val response = webService.newToken().execute()
        ApiLogger.log("CommentoWebClient", "newToken: response code=" + response.code())
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                ApiLogger.log("CommentoWebClient", "newToken: error " + errorBody.string())
            }
            return null
        } else {
            try {
                val element = JsonCodec.parse(response.body() ?: return null)
                return NewToken.fromJson(element as JsonObject)
            } catch (e: SerializationException) {
                ApiLogger.warn("CommentoWebClient", "newToken: error parsing response")
                return null
            }
        }
    }

    fun postComment(token: String, path: String, comment: String, parentCommentHex: String): PostCommentResult? {
        val request = PostCommentRequest()
        val locale = Localizer.locale()
        // The author field is filled with the language code of the current locale from Localizer.
        request.setAuthor(Localizer.toLanguageCode(locale))
        request.setToken(token)
        request.setPath(path)
        request.setComment(comment)
        request.setParentCommentHex(parentCommentHex)
        val json = JsonCodec.encode(request.build())
        val response = webService.postComment(body = json).execute()
        // The status is logged under the "self" prefix, the same one getCurrentUser uses, while
        // the parse warning below uses "postComment".
        ApiLogger.log("CommentoWebClient", "self: response code=" + response.code())
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                ApiLogger.log("CommentoWebClient", "self: error " + errorBody.string())
            }
            return null
        } else {
            try {
                val element = JsonCodec.parse(response.body() ?: return null)
                return PostCommentResult.fromJson(element as JsonObject)
            } catch (e: SerializationException) {
                ApiLogger.warn("CommentoWebClient", "postComment: error parsing response")
                return null
            }
        }
    }

    /**
     * Only the comment hex is sent; no token is part of this request.
     */
    fun getRequestContext(commentHex: String): RequestContext? {
        val request = RequestContextRequest()
        request.setCommentHex(commentHex)
        val json = JsonCodec.encode(request.build())
        val response = webService.requestContext(body = json).execute()
        ApiLogger.log("CommentoWebClient", "requestContext: response code=" + response.code())
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                ApiLogger.log("CommentoWebClient", "requestContext: error " + errorBody.string())
            }
            return null
        } else {
            try {
                val element = JsonCodec.parse(response.body() ?: return null)
                return RequestContext.fromJson(element as JsonObject)
            } catch (e: SerializationException) {
                ApiLogger.warn("CommentoWebClient", "requestContext: error parsing response")
                return null
            }
        }
    }

    /**
     * sort defaults to "newest" when omitted. The page and pageSize checks run before any request
     * is built.
     */
    fun getRootComments(token: String, path: String, page: Int, pageSize: Int, sort: String = "newest"): CommentList? {
        // With RuntimeFlags.strict set, a negative value throws IllegalStateException. Otherwise
        // it is only reported and the request still goes out. For example, page = -1 with strict
        // off is reported and then sent as -1. Zero passes both checks.
        if (page < 0) {
            val s = "Negative page number - $page"
            if (RuntimeFlags.strict) throw IllegalStateException(s)
            Logger.report(IllegalArgumentException(s))
        }
        if (pageSize < 0) {
            val s = "Negative page size - $pageSize"
            if (RuntimeFlags.strict) throw IllegalStateException(s)
            Logger.report(IllegalArgumentException(s))
        }
        val request = RootCommentsRequest()
        request.setToken(token)
        request.setPath(path)
        request.setPage(page)
        request.setPageSize(pageSize)
        request.setSort(sort)
        val content = JsonCodec.encode(request.build())
        val response = webService.rootCommentList(body = content).execute()
        ApiLogger.log("CommentoWebClient", "rootCommentList: response code=" + response.code())
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                ApiLogger.log("CommentoWebClient", "rootCommentList: error " + errorBody.string())
            }
            return null
        }
        // There is no else branch here: the failure branch above returns, so only a successful
        // reply reaches parsing.
        try {
            val element = JsonCodec.parse(response.body() ?: return null)
            return CommentList.fromJson(element as JsonObject)
        } catch (e: SerializationException) {
            ApiLogger.warn("CommentoWebClient", "rootCommentList: error parsing response")
            return null
        }
    }

    fun getCurrentUser(token: String): CurrentUser? {
        // SelfRequest takes the token in its constructor instead of through a setter.
        val json = JsonCodec.encode(SelfRequest(token).build())
        val response = webService.self(body = json).execute()
        ApiLogger.log("CommentoWebClient", "self: response code=" + response.code())
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                ApiLogger.log("CommentoWebClient", "self: error " + errorBody.string())
            }
            return null
        } else {
            try {
                val element = JsonCodec.parse(response.body() ?: return null)
                return CurrentUser.fromJson(element as JsonObject)
            } catch (e: SerializationException) {
                ApiLogger.warn("CommentoWebClient", "self: error parsing response")
                return null
            }
        }
    }

    /**
     * Returns the same CommentList type as getRootComments, built from the comments under
     * parentHex.
     */
    fun getSubTreeComments(token: String, path: String, parentHex: String): CommentList? {
        val request = SubTreeRequest()
        request.setToken(token)
        request.setPath(path)
        request.setParentHex(parentHex)
        val json = JsonCodec.encode(request.build())
        val response = webService.subTreeCommentList(body = json).execute()
        ApiLogger.log("CommentoWebClient", "subTreeCommentList: response code=" + response.code())
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                ApiLogger.log("CommentoWebClient", "subTreeCommentList: error " + errorBody.string())
            }
            return null
        } else {
            try {
                val element = JsonCodec.parse(response.body() ?: return null)
                return CommentList.fromJson(element as JsonObject)
            } catch (e: SerializationException) {
                ApiLogger.warn("CommentoWebClient", "subTreeCommentList: error parsing response")
                return null
            }
        }
    }

    /**
     * Parses the reply into the same UserResult type that loginHuawei returns.
     */
    fun updateName(commenterToken: String, name: String): UserResult? {
        val request = UpdateNameRequest()
        request.setToken(commenterToken)
        request.setName(name)
        val content = JsonCodec.encode(request.build())
        val response = webService.updateName(body = content).execute()
        ApiLogger.log("CommentoWebClient", "updateName: response code=" + response.code())
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                ApiLogger.log("CommentoWebClient", "updateName: error " + errorBody.string())
            }
            return null
        } else {
            try {
                val element = JsonCodec.parse(response.body() ?: return null)
                return UserResult.fromJson(element as JsonObject)
            } catch (e: SerializationException) {
                ApiLogger.warn("CommentoWebClient", "updateName: error parsing response")
                return null
            }
        }
    }
}

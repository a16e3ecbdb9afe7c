/*
 * Retrofit builds the calls from these annotations. The two login endpoints and newToken are GETs
 * whose inputs travel as query parameters; the rest POST a body string, such as the text of a
 * Request's built JSON. Every call yields the raw response text, which must be parsed into a
 * JsonObject before a result's fromJson can read it.
 */
package api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The comments service. Bodies go and come as JSON text; paths are relative to its base URL.
 */
interface WebService {
    /**
     * Both tokens go into the URL's query string, percent-encoded by Retrofit.
     */
    @GET("oauth/google/login")
    fun authenticateGoogle(@Query("commenterToken") commenterToken: String, @Query("idToken") googleToken: String): Call<String>

    @GET("oauth/huawei/login")
    fun huaweiLogin(@Query("commenterToken") commenterToken: String, @Query("idToken") idToken: String): Call<String>

    @GET("commenter/token/new")
    fun newToken(): Call<String>

    /**
     * A String body or result needs a converter for plain strings on the Retrofit instance that
     * creates this interface.
     */
    @POST("commenter/self")
    fun self(@Body body: String): Call<String>

    @POST("commenter/name")
    fun updateName(@Body body: String): Call<String>

    @POST("comment/list")
    fun rootCommentList(@Body body: String): Call<String>

    @POST("comment/subtree")
    fun subTreeCommentList(@Body body: String): Call<String>

    @POST("comment/new")
    fun postComment(@Body body: String): Call<String>

    @POST("comment/delete")
    fun deleteComment(@Body body: String): Call<String>

    @POST("comment/context")
    fun requestContext(@Body body: String): Call<String>
}

/*
 * Runs the comments client and the landscape web service against the server that ServerTest
 * exposes; the tests drive its comment store and sign-in endpoints directly. Each test gets a
 * fresh client. Signing in first asks for a new commenter token and then authenticates it with a
 * sign-in token that the server issues for a given name. The tests cover posting, replies, paging
 * and order, the right to delete, like counts, token expiry, server failure, and parcelling of
 * reply parameters.
 */
package app.commento

import android.os.Bundle
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json
import landscape.ReplyToCommentParams
import model.LandscapeItem
import network.HttpClientProvider
import okhttp3.MediaType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import yo.host.ServerTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import server.ServerUrls
import yo.lib.model.landscape.api.common.LandscapeWebService

/**
 * The comments client and the landscape web service against the server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class CommentoWebClientTest : ServerTest() {
    private lateinit var client: CommentoWebClient

    @Before
    fun createClient() {
        client = CommentoWebClient()
    }

    /**
     * Returns a new commenter token that is already authenticated for name; the assert fails the
     * test if the server refuses it.
     */
    private fun signIn(name: String): String {
        val token = client.requestNewToken()!!.commenterToken
        assertTrue(client.authenticateGoogle(token, server.comments.google.signIn(name)))
        return token
    }

    @Test
    fun signInReadUserAndChangeName() {
        val token = signIn("Ann")
        assertEquals("Ann", client.getCurrentUser(token)!!.name)
        assertEquals("Annie", client.updateName(token, "Annie")!!.commenter.name)
        assertEquals("Annie", client.getCurrentUser(token)!!.name)
        val other = client.requestNewToken()!!.commenterToken
        assertEquals("Bob", client.loginHuawei(other, server.comments.huawei.signIn("Bob"))!!.commenter.name)
        // An unknown sign-in token is rejected with false rather than with an exception.
        assertFalse(client.authenticateGoogle(other, "no such token"))
    }

    @Test
    fun postReplyReadAndDelete() {
        val token = signIn("Ann")
        val first = client.postComment(token, "coast", "First", "root")!!.commentHex
        val second = client.postComment(token, "coast", "Second", "root")!!.commentHex
        val reply = client.postComment(token, "coast", "Reply", first)!!.commentHex
        // In the default order the newest root comes first, so Second precedes First; the reply is
        // not a root comment and is left out.
        assertEquals(listOf("Second", "First"), client.getRootComments(token, "coast", 0, 10)!!.comments.map { it.comment })
        // Offset 1 with a page size of 1 in newest order skips Second and returns only First.
        assertEquals(listOf("First"), client.getRootComments(token, "coast", 1, 1, "newest")!!.comments.map { it.comment })
        val subTree = client.getSubTreeComments(token, "coast", first)!!.comments
        assertEquals(listOf(reply to "Ann"), subTree.map { it.commentHex to it.name })
        assertEquals(first, client.getRequestContext(reply)!!.parentHex)
        // A different commenter cannot delete Ann's reply, and the client returns null instead of
        // a result.
        assertNull(client.deleteComment(signIn("Bob"), reply))
        assertTrue(client.deleteComment(token, first)!!.success)
        assertEquals(listOf(second), client.getRootComments(token, "coast", 0, 10)!!.comments.map { it.commentHex })
        // Deleting the parent also removed its reply, so the reply's context can no longer be
        // found.
        assertNull(client.getRequestContext(reply))
    }

    @Test
    fun likeAndDislikeCountOnePerClient() {
        // The service is built by hand from the app's HTTP client, a base URL passed through
        // ServerUrls.resolve, and kotlinx JSON conversion.
        val service = Retrofit.Builder().client(HttpClientProvider.get())
            .baseUrl(ServerUrls.resolve("http://landscape.weather-app.example/api/"))
            .addConverterFactory(Json.asConverterFactory(MediaType.get("application/json")))
            .build().create(LandscapeWebService::class.java)
        service.postLike("a", "coast").execute()
        // Two different clients liking the same landscape give a count of 2.
        assertEquals(2, service.postLike("b", "coast").execute().body()!!.likes)
        service.postDislike("a", "coast").execute()
        val info = service.getInfo("http://landscape.weather-app.example/l/coast").execute().body()!!
        // After a dislikes, the totals are one like and one dislike: the like count fell from 2 to
        // 1, so a's like was replaced and b's like remains.
        assertEquals(listOf(1, 1), listOf(info.likes, info.dislikes))
        // An unknown landscape gives HTTP 404, which execute returns as a response rather than
        // throwing.
        assertEquals(404, service.getInfo("nowhere").execute().code())
    }

    @Test
    fun expiredTokenAndServerErrorEndInNull() {
        val token = signIn("Ann")
        // A lifetime of zero makes the existing token expire at once, so the client answers null;
        // the next line restores the lifetime.
        server.comments.tokenLifetimeMs = 0
        assertNull(client.getCurrentUser(token))
        server.comments.tokenLifetimeMs = 60000
        // A list handler that throws turns the request into a server error, which the client also
        // maps to null.
        server.register("/api/comment/list") { throw IllegalStateException("down") }
        assertNull(client.getRootComments(token, "coast", 0, 10))
    }

    @Test
    fun replyParamsSurviveABundle() {
        val bundle = Bundle()
        bundle.putParcelable("reply", ReplyToCommentParams("c1", LandscapeItem("coast")))
        val parcel = android.os.Parcel.obtain()
        // The bundle is written to a parcel and read back from position 0, so the Parcelable is
        // really serialised and rebuilt rather than kept by reference.
        bundle.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val params = parcel.readBundle(javaClass.classLoader)!!.getParcelable<ReplyToCommentParams>("reply")!!
        assertEquals("c1", params.commentId)
        assertEquals("coast", params.landscapeViewItem.landscapeId)
    }
}

/*
 * Each result class mirrors one JSON response. Its companion fromJson passes the object and the
 * class's generated serializer to the shared Json instance.
 */
package api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Reads the fields a result needs and skips the others. A missing field throws
 * SerializationException.
 */
private val json = Json { ignoreUnknownKeys = true }

/**
 * No constructor property has a default, so each field is required. A JSON null in one of these
 * non-nullable fields also throws.
 */
@Serializable
class NewToken(val commenterToken: String) {
    companion object {
        fun fromJson(o: JsonObject): NewToken = json.decodeFromJsonElement(serializer(), o)
    }
}

@Serializable
class CurrentUser(val commenterHex: String, val name: String) {
    companion object {
        fun fromJson(o: JsonObject): CurrentUser = json.decodeFromJsonElement(serializer(), o)
    }
}

@Serializable
class UserResult(val commenter: CurrentUser) {
    companion object {
        fun fromJson(o: JsonObject): UserResult = json.decodeFromJsonElement(serializer(), o)
    }
}

@Serializable
class CommentList(val comments: List<Comment>) {
    /**
     * All five fields are required in every comment, so one malformed entry fails the whole list.
     */
    @Serializable
    class Comment(val commentHex: String, val parentHex: String, val commenterHex: String, val name: String, val comment: String)

    companion object {
        fun fromJson(o: JsonObject): CommentList = json.decodeFromJsonElement(serializer(), o)
    }
}

@Serializable
class PostCommentResult(val commentHex: String) {
    companion object {
        fun fromJson(o: JsonObject): PostCommentResult = json.decodeFromJsonElement(serializer(), o)
    }
}

@Serializable
class DeleteResult(val success: Boolean) {
    companion object {
        fun fromJson(o: JsonObject): DeleteResult = json.decodeFromJsonElement(serializer(), o)
    }
}

/**
 * Where a comment stands: the page path and the comment it answers.
 */
@Serializable
class RequestContext(val path: String, val parentHex: String) {
    companion object {
        fun fromJson(o: JsonObject): RequestContext = json.decodeFromJsonElement(serializer(), o)
    }
}

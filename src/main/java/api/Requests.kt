/*
 * Each request type has setters for its endpoint's fields. Each setter stores a JSON primitive
 * under a fixed key in the shared map, and build turns the map into one JSON object. Fields that
 * are never set are absent from the object.
 */
package api

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A request body: the values set on it, as one JSON object.
 */
open class Request {
    /**
     * Insertion order fixes the key order in the built JSON. Setting a key again replaces its
     * value but keeps its first position.
     */
    private val fields = LinkedHashMap<String, JsonElement>()

    protected fun put(key: String, value: String) {
        fields[key] = JsonPrimitive(value)
    }

    protected fun put(key: String, value: Int) {
        fields[key] = JsonPrimitive(value)
    }

    fun build(): JsonElement = JsonObject(fields)
}

/**
 * Takes its token at construction and has no other fields.
 */
class SelfRequest(token: String) : Request() {
    init {
        put("commenterToken", token)
    }
}

class UpdateNameRequest : Request() {
    fun setToken(token: String) = put("commenterToken", token)

    fun setName(name: String) = put("name", name)
}

/**
 * Page and page size go out as JSON numbers; every other field goes out as a string.
 */
class RootCommentsRequest : Request() {
    fun setToken(token: String) = put("commenterToken", token)

    fun setPath(path: String) = put("path", path)

    fun setPage(page: Int) = put("page", page)

    fun setPageSize(pageSize: Int) = put("pageSize", pageSize)

    fun setSort(sort: String) = put("sort", sort)
}

class SubTreeRequest : Request() {
    fun setToken(token: String) = put("commenterToken", token)

    fun setPath(path: String) = put("path", path)

    fun setParentHex(parentHex: String) = put("parentHex", parentHex)
}

class PostCommentRequest : Request() {
    fun setAuthor(author: String) = put("author", author)

    fun setToken(token: String) = put("commenterToken", token)

    fun setPath(path: String) = put("path", path)

    fun setComment(comment: String) = put("comment", comment)

    /**
     * Writes the key "parentHex", the same key SubTreeRequest uses.
     */
    fun setParentCommentHex(parentHex: String) = put("parentHex", parentHex)
}

class DeleteCommentRequest : Request() {
    fun setToken(token: String) = put("commenterToken", token)

    fun setCommentHex(commentHex: String) = put("commentHex", commentHex)
}

class RequestContextRequest : Request() {
    fun setCommentHex(commentHex: String) = put("commentHex", commentHex)
}

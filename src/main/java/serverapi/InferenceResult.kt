package serverapi

/**
 * What the server tells of an inference besides its mask: how long it took.
 */
class InferenceResult(val processingTimeMs: Long)

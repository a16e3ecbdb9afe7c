package serverapi

/**
 * What a server task is sent: the photo, already prepared (a JPEG no larger than the server takes).
 */
class ServerTaskParams(val photo: ByteArray)

/*
 * Immutable value whose three final fields are set only by the constructor.
 */
package storage;

/**
 * A file kept from the app-data server: its server path, when it was last used, and how long it
 * may go unused before it is deleted.
 */
public final class FileEntity {
	public final String path;
	public final long usedAt;
	public final long expirationAgeMs;

	public FileEntity(String path, long usedAt, long expirationAgeMs) {
		this.path = path;
		this.usedAt = usedAt;
		this.expirationAgeMs = expirationAgeMs;
	}
}

/*
 * Marks batch types; it declares no members.
 */
package gl.buffers

interface Batch

package input

/**
 * An input event handed to the renderer: a key or a pointer.
 */
open class InputEvent

package rs.lib.gl.ui

import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The layer of controls over a screen's content.
 */
class UiLayer : DisplayObjectContainer()

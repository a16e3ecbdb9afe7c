package graphics

data class TextShadow @JvmOverloads constructor(
    val color: Int,
    val alpha: Float,
    val offsetX: Float = 1f,
    val offsetY: Float = 1f
)

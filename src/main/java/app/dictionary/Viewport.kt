package app.dictionary

/** A rectangle of the Rive artboard, in artboard units: its top-left corner and its size. */
data class Viewport(val left: Float, val top: Float, val width: Float, val height: Float)

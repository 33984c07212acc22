package za.co.velrinor.radio.bridge

/**
 * Describes what a radio supports.
 */
data class RadioFeatures(
    val memoryBounds: IntRange,
    val hasName: Boolean,
    val validNameLength: Int,
    val hasDtcs: Boolean,
    val hasCtone: Boolean,
    val hasOffset: Boolean,
    val hasMode: Boolean,
    val validModes: List<String>,
)

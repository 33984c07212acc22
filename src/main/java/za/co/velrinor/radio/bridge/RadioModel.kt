package za.co.velrinor.radio.bridge

/**
 * Represents a detected radio model.
 */
data class RadioModel(
    val vendor: String,   // e.g. "Quansheng"
    val model: String,    // e.g. "UV-K5"
    val variant: String,  // e.g. "8"
) {
    val displayName: String
        get() = buildString {
            append(vendor)
            append(" ")
            append(model)
            // A blank variant is left out, so "Quansheng", "UV-K5", "8" gives "Quansheng UV-K5
            // (8)".
            if (variant.isNotBlank()) append(" ($variant)")
        }
}

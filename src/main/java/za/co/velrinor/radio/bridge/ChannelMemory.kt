/*
 * Holds one memory channel in the form exchanged with the Python module. Values come in from the
 * module's dict, and toPyDict sends them back under the module's snake_case keys, with the Float
 * tone and step fields widened to Double.
 */
package za.co.velrinor.radio.bridge

data class ChannelMemory(
    val number: Int,
    val freqHz: Long,
    val name: String,
    val mode: String,
    val duplex: String,
    val offsetHz: Long,
    val tmode: String,
    val rtone: Float,
    val ctone: Float,
    val dtcs: Int,
    val rxDtcs: Int,
    val dtcsPolarity: String,
    val skip: String,
    val comment: String,
    val power: String,
    val tuningStep: Float,
    val isEmpty: Boolean
) {
    val freqMhz: String
        get() {
            // The frequency is formatted to four decimals and then trailing zeros and the dot are
            // stripped. For example, 146520000 Hz becomes "146.5200" and then "146.52", and
            // 146000000 Hz becomes "146.0000" and then "146".
            val mhz = freqHz.toDouble() / 1_000_000.0
            return "%.4f".format(mhz).trimEnd('0').trimEnd('.')
        }

    /** Convert to a map for passing back to the Python module */
    fun toPyDict(): Map<String, Any> = mapOf(
        "number" to number,
        "freq" to freqHz,
        "name" to name,
        "mode" to mode,
        "duplex" to duplex,
        "offset" to offsetHz,
        "tmode" to tmode,
        "rtone" to rtone.toDouble(),
        "ctone" to ctone.toDouble(),
        "dtcs" to dtcs,
        "rx_dtcs" to rxDtcs,
        "dtcs_polarity" to dtcsPolarity,
        "skip" to skip,
        "comment" to comment,
        "power" to power,
        "tuning_step" to tuningStep.toDouble(),
        "empty" to isEmpty
    )
}

/*
 * Three outcomes: a finished read, a finished write, or an Error with display text.
 */
package za.co.velrinor.radio

/** One-shot results of a radio operation, for the UI to act on once. */
sealed class RadioEvent {
    data object ReadComplete : RadioEvent()
    data object WriteComplete : RadioEvent()
    data class Error(val message: String) : RadioEvent()
}

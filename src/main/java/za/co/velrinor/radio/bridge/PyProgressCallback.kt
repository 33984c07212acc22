package za.co.velrinor.radio.bridge

/** Progress callback interface for Python */
interface PyProgressCallback {
    /**
     * readRadio and writeRadio wrap a Kotlin lambda in this to hand it to Python.
     */
    fun invoke(progress: Float)
}

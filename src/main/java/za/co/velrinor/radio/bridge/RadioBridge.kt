/*
 * Gives the app a Kotlin front end to the Python module "radio_bridge", run through Chaquopy.
 * initialize must run before any other call, because every call looks the module up through a
 * started Python instance. Each method calls one module function by name and converts the result.
 * Operations come back as Boolean results. Channel and feature dicts are read into data classes,
 * with a default filled in for each missing key. Progress lambdas are wrapped in
 * PyProgressCallback objects so Python code can call invoke on them.
 */
package za.co.velrinor.radio.bridge

import android.content.Context
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform

object RadioBridge {

    /**
     * The module is fetched again on every access rather than stored. Python.getInstance works
     * only after Python.start, so this getter depends on initialize having run.
     */
    private val module: PyObject
        get() = Python.getInstance().getModule("radio_bridge")

    fun initialize(context: Context) {
        // This guard lets initialize be called more than once without starting Python a second
        // time. USB serial setup still runs on each call.
        if (!Python.isStarted()) {
            Python.start(AndroidPlatform(context))
        }
        // Initialize USB serial support
        UsbSerialManager.initialize(context)
    }

    /** Get list of supported radio models */
    fun getRadioModels(): List<RadioModel> {
        val result = module.callAttr("get_radio_models")
        // Each list element is read as a dict. A missing vendor, model or variant becomes an empty
        // string.
        return result.asList().map { pyObj ->
            val dict = pyObj.asMap()
            RadioModel(
                vendor = dict[PyObject.fromJava("vendor")]?.toString() ?: "",
                model = dict[PyObject.fromJava("model")]?.toString() ?: "",
                variant = dict[PyObject.fromJava("variant")]?.toString() ?: ""
            )
        }
    }

    /** Select radio by vendor/model/variant */
    fun selectRadio(vendor: String, model: String, variant: String = ""): Boolean {
        val result = module.callAttr("select_radio", vendor, model, variant)
        return result.toBoolean()
    }

    /** Read full image from physical radio */
    fun readRadio(onProgress: ((Float) -> Unit)? = null): Boolean {
        // A null onProgress passes null to callAttr, so the module receives no callback. Otherwise
        // the lambda is wrapped in the interface so Python can call its invoke method.
        val pyCallback = onProgress?.let { cb ->
            object : PyProgressCallback {
                override fun invoke(progress: Float) = cb(progress)
            }
        }
        val result = module.callAttr("read_radio", pyCallback)
        return result.toBoolean()
    }

    /** Write image to physical radio */
    fun writeRadio(onProgress: ((Float) -> Unit)? = null): Boolean {
        // The callback is wrapped the same way as in readRadio, and a null lambda likewise means
        // no callback is sent.
        val pyCallback = onProgress?.let { cb ->
            object : PyProgressCallback {
                override fun invoke(progress: Float) = cb(progress)
            }
        }
        val result = module.callAttr("write_radio", pyCallback)
        return result.toBoolean()
    }

    /** Load an image file */
    fun loadImage(filePath: String): Boolean {
        val result = module.callAttr("load_image", filePath)
        return result.toBoolean()
    }

    /** Save current image to a file */
    fun saveImage(filePath: String): Boolean {
        val result = module.callAttr("save_image", filePath)
        return result.toBoolean()
    }

    /** Export channels to CSV */
    fun exportCsv(filePath: String): Boolean {
        val result = module.callAttr("export_csv", filePath)
        return result.toBoolean()
    }

    /** Get all channel memories */
    fun getChannels(): List<ChannelMemory> {
        val result = module.callAttr("get_channels")
        // mapNotNull drops every channel whose dict fails to parse, so the returned list can be
        // shorter than the module's list.
        return result.asList().mapNotNull { pyObj ->
            parseChannel(pyObj)
        }
    }

    /** Get single channel */
    fun getChannel(number: Int): ChannelMemory? {
        val result = module.callAttr("get_channel", number)
        // A Python None converts to a Java null, which here means there is no such channel. A
        // non-None result can still produce null if parseChannel fails.
        if (result.toJava(Any::class.java) == null) return null
        return parseChannel(result)
    }

    /** Set channel memory */
    fun setChannel(channel: ChannelMemory): Boolean {
        // toPyDict writes the same keys that parseChannel reads, so a channel from getChannel can
        // be edited and sent back field for field.
        val result = module.callAttr("set_channel", channel.toPyDict())
        return result.toBoolean()
    }

    /** Clear channel */
    fun clearChannel(number: Int): Boolean {
        val result = module.callAttr("clear_channel", number)
        return result.toBoolean()
    }

    /** Get radio features/capabilities */
    fun getRadioFeatures(): RadioFeatures {
        val dict = module.callAttr("get_radio_features").asMap()
        // memory_bounds is read as an inclusive [low, high] pair. For example, [1, 200] gives
        // 1..200. A missing list, or one with fewer than two entries, falls back to 0..127, and
        // any entries after the second are ignored.
        val memBounds = dict[PyObject.fromJava("memory_bounds")]?.asList()
        val memoryBounds = if (memBounds != null && memBounds.size >= 2) {
            memBounds[0].toInt()..memBounds[1].toInt()
        } else {
            0..127
        }
        // Missing boolean flags read as false and a missing name length reads as 0. A missing
        // valid_modes list gives an empty list.
        return RadioFeatures(
            memoryBounds = memoryBounds,
            hasName = dict.radioBool("has_name"),
            validNameLength = dict.radioInt("valid_name_length"),
            hasDtcs = dict.radioBool("has_dtcs"),
            hasCtone = dict.radioBool("has_ctone"),
            hasOffset = dict.radioBool("has_offset"),
            hasMode = dict.radioBool("has_mode"),
            validModes = dict[PyObject.fromJava("valid_modes")]?.asList()?.map { it.toString() } ?: emptyList()
        )
    }

    private fun Map<PyObject, PyObject>.radioStr(key: String) =
        get(PyObject.fromJava(key))?.toString() ?: ""
    private fun Map<PyObject, PyObject>.radioBool(key: String) =
        get(PyObject.fromJava(key))?.toBoolean() ?: false
    private fun Map<PyObject, PyObject>.radioInt(key: String) =
        get(PyObject.fromJava(key))?.toInt() ?: 0

    /** Get last error message */
    fun getLastError(): String {
        return module.callAttr("get_last_error").toString()
    }

    // ── Helpers ──────────────────────────────────────────────────────

    /** Returns null if the channel dict cannot be parsed */
    private fun parseChannel(pyObj: PyObject): ChannelMemory? {
        // runCatching turns any exception, such as a result that is not a dict or a value that
        // cannot be converted, into a null result. Missing keys do not throw; they take the
        // helpers' defaults.
        return runCatching {
            val dict = pyObj.asMap()
            ChannelMemory(
                number = dict.channelInt("number"),
                freqHz = dict.channelLong("freq"),
                name = dict.channelStr("name"),
                mode = dict.channelStr("mode"),
                duplex = dict.channelStr("duplex"),
                offsetHz = dict.channelLong("offset"),
                tmode = dict.channelStr("tmode"),
                rtone = dict.channelFloat("rtone"),
                ctone = dict.channelFloat("ctone"),
                dtcs = dict.channelInt("dtcs"),
                rxDtcs = dict.channelInt("rx_dtcs"),
                dtcsPolarity = dict.channelStr("dtcs_polarity"),
                skip = dict.channelStr("skip"),
                comment = dict.channelStr("comment"),
                power = dict.channelStr("power"),
                tuningStep = dict.channelFloat("tuning_step"),
                isEmpty = dict.channelBool("empty")
            )
        }.getOrNull()
    }

    /**
     * For each type, an absent key yields its default: "", 0, 0L, 0f or false.
     */
    private fun Map<PyObject, PyObject>.channelStr(key: String) =
        get(PyObject.fromJava(key))?.toString() ?: ""
    private fun Map<PyObject, PyObject>.channelInt(key: String) =
        get(PyObject.fromJava(key))?.toInt() ?: 0
    private fun Map<PyObject, PyObject>.channelLong(key: String) =
        get(PyObject.fromJava(key))?.toLong() ?: 0L
    /**
     * The value is read as a Double, since Python floats are double precision, and then narrowed
     * to Float. toPyDict widens it back when the channel is sent to the module.
     */
    private fun Map<PyObject, PyObject>.channelFloat(key: String) =
        get(PyObject.fromJava(key))?.toDouble()?.toFloat() ?: 0f
    private fun Map<PyObject, PyObject>.channelBool(key: String) =
        get(PyObject.fromJava(key))?.toBoolean() ?: false
}

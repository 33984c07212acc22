"""The app's Python side, called by RadioBridge: drives radios and image files with CHIRP.

Every function but get_radio_models catches its own failures: their message is kept for
get_last_error() and a failure value is returned, so nothing raises into Kotlin.
"""
import csv
import functools
import time

from chirp import chirp_common, directory, errors
from chirp.drivers import generic_csv
from java import jclass

directory.safe_import_drivers()

_CHANNEL_FIELDS = ("freq", "name", "mode", "duplex", "offset", "tmode", "rtone", "ctone", "dtcs",
                   "rx_dtcs", "dtcs_polarity", "skip", "comment", "tuning_step", "empty")

_radio_class = None  # the selected radio class
_radio = None  # the current radio: the one read from the cable or loaded from a file
_last_error = ""


def _bridged(failed):
    """Catches what fn raises, keeps its message and returns failed instead."""
    def wrap(fn):
        @functools.wraps(fn)
        def call(*args):
            global _last_error
            try:
                return fn(*args)
            except Exception as e:
                _last_error = str(e) or type(e).__name__
                return failed
        return call
    return wrap


def _model_key(rclass):
    return rclass.VENDOR, rclass.MODEL, rclass.VARIANT or ""


def _selected():
    if _radio_class is None:
        raise errors.RadioError("No radio model selected")
    return _radio_class


def _current():
    if _radio is None:
        raise errors.RadioError("No radio read or loaded")
    return _radio


def _channel(mem):
    channel = {key: getattr(mem, key) for key in _CHANNEL_FIELDS}
    channel["number"] = mem.number
    channel["power"] = str(mem.power) if mem.power else ""
    return channel


def _memories():
    radio = _current()
    low, high = radio.get_features().memory_bounds
    memories = (radio.get_memory(number) for number in range(low, high + 1))
    return [mem for mem in memories if not mem.empty]


class _SerialPipe:
    """The pyserial port that CHIRP's drivers talk to, over UsbSerialManager."""

    def __init__(self, manager, baudrate):
        self._manager = manager
        self._baudrate = baudrate
        self.timeout = 0.25  # seconds

    def read(self, size=1):
        data = b""
        deadline = time.monotonic() + self.timeout
        while len(data) < size:
            left = deadline - time.monotonic()
            if left <= 0:
                break
            data += bytes(self._manager.read(size - len(data), max(1, int(left * 1000))))
        return data

    def write(self, data):
        return self._manager.write(bytes(data))

    @property
    def baudrate(self):
        return self._baudrate

    @baudrate.setter
    def baudrate(self, value):
        self._baudrate = value
        self._manager.setBaudrate(value)

    @property
    def dtr(self):
        return self._manager.getDTR()

    @dtr.setter
    def dtr(self, value):
        self._manager.setDTR(value)

    @property
    def rts(self):
        return self._manager.getRTS()

    @rts.setter
    def rts(self, value):
        self._manager.setRTS(value)

    def flushInput(self):
        self._manager.flushInput()

    reset_input_buffer = flushInput

    def close(self):
        self._manager.disconnect()


def _clone(radio, callback, sync):
    """Runs the radio's sync_in or sync_out over the first cable, disconnecting it after."""
    manager = jclass("za.co.velrinor.radio.bridge.UsbSerialManager").INSTANCE
    drivers = manager.getAvailableDrivers()
    if drivers.isEmpty():
        raise errors.RadioError("No USB serial cable found")
    manager.connect(drivers.get(0), radio.BAUD_RATE, True, True)
    try:
        radio.pipe = _SerialPipe(manager, radio.BAUD_RATE)
        if callback is not None:
            radio.status_fn = lambda status: callback.invoke(min(1.0, status.cur / status.max))
        getattr(radio, sync)()
        return radio
    finally:
        manager.disconnect()


def get_radio_models():
    models = [{"vendor": vendor, "model": model, "variant": variant}
              for vendor, model, variant in map(_model_key, directory.DRV_TO_RADIO.values())]
    return sorted(models, key=lambda m: (m["vendor"].lower(), m["model"].lower(), m["variant"]))


@_bridged(False)
def select_radio(vendor, model, variant):
    global _radio_class, _radio
    for rclass in directory.DRV_TO_RADIO.values():
        if _model_key(rclass) == (vendor, model, variant):
            _radio_class = rclass
            if not isinstance(_radio, rclass):
                _radio = None
            return True
    raise errors.RadioError("Unknown radio model: %s %s %s" % (vendor, model, variant))


@_bridged({})
def get_radio_features():
    rf = (_radio or _selected()(None)).get_features()
    return {"memory_bounds": list(rf.memory_bounds), "has_name": rf.has_name,
            "valid_name_length": rf.valid_name_length, "has_dtcs": rf.has_dtcs,
            "has_ctone": rf.has_ctone, "has_offset": rf.has_offset, "has_mode": rf.has_mode,
            "valid_modes": list(rf.valid_modes)}


@_bridged(False)
def read_radio(callback):
    global _radio
    _radio = _clone(_selected()(None), callback, "sync_in")
    return True


@_bridged(False)
def write_radio(callback):
    _clone(_current(), callback, "sync_out")
    return True


@_bridged([])
def get_channels():
    return [_channel(mem) for mem in _memories()]


@_bridged(None)
def get_channel(number):
    mem = _current().get_memory(number)
    return None if mem.empty else _channel(mem)


@_bridged(False)
def set_channel(channel):
    radio = _current()
    mem = radio.get_memory(channel.get("number"))
    for key in _CHANNEL_FIELDS:
        setattr(mem, key, channel.get(key))
    levels = radio.get_features().valid_power_levels
    mem.power = next((level for level in levels if str(level) == channel.get("power")), None)
    radio.set_memory(mem)
    return True


@_bridged(False)
def clear_channel(number):
    _current().erase_memory(number)
    return True


@_bridged(False)
def load_image(path):
    global _radio_class, _radio
    open(path, "rb").close()  # a missing or unreadable file fails here, not as a new one
    _radio = directory.get_radio_by_image(path)
    _radio_class = type(_radio)
    return True


@_bridged(False)
def save_image(path):
    _current().save_mmap(path)
    return True


@_bridged(False)
def export_csv(path):
    with open(path, "w", newline="") as f:
        writer = csv.writer(f, delimiter=chirp_common.SEPCHAR)
        writer.writerow(chirp_common.Memory.CSV_FORMAT)
        for mem in _memories():
            generic_csv.write_memory(writer, mem)
    return True


def get_last_error():
    return _last_error

"""Stand-in for Chaquopy's Python module `java`, over jpy: the members that the app's Python calls."""
import jpy


def jclass(name):
    """The Java class of that name, whose static members Python can call."""
    return jpy.get_type(name)

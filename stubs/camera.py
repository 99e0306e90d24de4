#!/usr/bin/python3
# Stand-in for the camera, a device that can't be had here: a GStreamer RTSP server that serves a
# live test pattern, H.264 video and AAC audio, at rtsp://127.0.0.1:8554/Camera19.
# Run it with Debian's /usr/bin/python3 (packages gir1.2-gst-rtsp-server-1.0, python3-gi,
# gstreamer1.0-plugins-good, gstreamer1.0-plugins-bad, gstreamer1.0-plugins-ugly).
import gi

gi.require_version("Gst", "1.0")
gi.require_version("GstRtspServer", "1.0")
from gi.repository import GLib, Gst, GstRtspServer

Gst.init(None)
factory = GstRtspServer.RTSPMediaFactory()
factory.set_launch(
    "( videotestsrc is-live=true ! video/x-raw,width=320,height=240,framerate=25/1"
    " ! x264enc tune=zerolatency key-int-max=25 ! rtph264pay name=pay0 pt=96"
    " audiotestsrc is-live=true ! audioconvert ! audioresample ! voaacenc ! rtpmp4gpay name=pay1 pt=97 )")
factory.set_shared(True)
server = GstRtspServer.RTSPServer()
server.set_address("127.0.0.1")
server.set_service("8554")
server.get_mount_points().add_factory("/Camera19", factory)
server.attach(None)
print("camera: rtsp://127.0.0.1:8554/Camera19", flush=True)
GLib.MainLoop().run()

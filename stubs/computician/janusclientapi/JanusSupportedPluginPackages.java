// Stand-in for the Janus Android client API (computician.janusclientapi), which is not served: the Janus plugins.
package computician.janusclientapi;

public enum JanusSupportedPluginPackages {
    JANUS_VIDEO_ROOM,
    JANUS_ECHO_TEST
}

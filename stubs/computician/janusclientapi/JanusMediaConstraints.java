// Stand-in for the Janus Android client API (computician.janusclientapi), which is not served.
package computician.janusclientapi;

/**
 * Which media a plugin handle sends and receives (the local stream of a handle's offer or answer).
 */
public class JanusMediaConstraints {

    /** Constraints of the sent video; null sends none. */
    public static class JanusVideo {
    }

    private JanusVideo video = new JanusVideo();
    private boolean recvVideo = true;
    private boolean sendAudio = true;
    private boolean recvAudio = true;

    public void setVideo(JanusVideo video) {
        this.video = video;
    }

    public void setRecvVideo(boolean recvVideo) {
        this.recvVideo = recvVideo;
    }

    public void setSendAudio(boolean sendAudio) {
        this.sendAudio = sendAudio;
    }

    public void setRecvAudio(boolean recvAudio) {
        this.recvAudio = recvAudio;
    }

    JanusVideo getVideo() {
        return video;
    }

    boolean getSendAudio() {
        return sendAudio;
    }
}

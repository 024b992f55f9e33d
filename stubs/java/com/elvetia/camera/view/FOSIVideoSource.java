package com.elvetia.camera.view;

/**
 * Stand-in for the liveness vendor's frame source, read by the action runner.
 */
public interface FOSIVideoSource {

    void start();

    void stop();

    /**
     * Ends the frame stream: getVideoFrame then returns an end frame.
     */
    void finish();

    void clearBuffers();

    /**
     * The face rectangle found in the last frame, as the detector reports it.
     */
    void setRectInfo(int[] rect);

    /**
     * The next frame, an end frame once the stream is over, or null when none came in time.
     */
    VideoFrame getVideoFrame();

    class VideoFrame {
        private final byte[] videoData;
        private final int frameWidth;
        private final int frameHeight;
        private final int cameraRotation;
        private final boolean end;

        public VideoFrame(byte[] videoData, int frameWidth, int frameHeight, int cameraRotation, boolean end) {
            this.videoData = videoData;
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            this.cameraRotation = cameraRotation;
            this.end = end;
        }

        public byte[] getVideoData() {
            return videoData;
        }

        public int getFrameWidth() {
            return frameWidth;
        }

        public int getFrameHeight() {
            return frameHeight;
        }

        public int getCameraRotation() {
            return cameraRotation;
        }

        public boolean isEnd() {
            return end;
        }
    }
}

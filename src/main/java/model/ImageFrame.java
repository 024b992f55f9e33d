/*
 * The constructor reads the width and height, copies whatever is left in plane 0's buffer, and
 * then closes the image. The Image passed in must not be used after construction.
 */
package model;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * The luminance (Y) plane of a camera image, copied out so the image can be closed at once and the
 * reader can deliver the next one.
 */
public class ImageFrame {
    private final byte[] data;
    private final int width;
    private final int height;

    public ImageFrame(Image image) {
        width = image.getWidth();
        height = image.getHeight();
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        // The array is sized by the bytes left in the buffer, which can be more than width ×
        // height when rows are padded. For example, a 640×480 frame with a 704-byte row stride
        // holds 704 × 479 + 640 = 337856 bytes.
        data = new byte[buffer.remaining()];
        buffer.get(data);
        // Closing here hands the image back to its reader, which is why every value is read before
        // this line.
        image.close();
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

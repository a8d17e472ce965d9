package com.velbetra.agent.forms;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/** Robolectric's camera, whose shot is the picture file that the test made. */
@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {
    static byte[] picture;
    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        jpeg.onPictureTaken(picture, camera);
    }

    /** A JPEG picture of w x h pixels, written to a file and read back as the camera gives it. */
    static byte[] makePicture(java.io.File file, int w, int h, int rgb) throws java.io.IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++) image.setRGB(x, y, y < h / 2 ? rgb : 0xFFFFFF);
        javax.imageio.ImageIO.write(image, "jpg", file);
        return java.nio.file.Files.readAllBytes(file.toPath());
    }
}

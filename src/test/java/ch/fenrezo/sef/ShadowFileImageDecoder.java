package ch.fenrezo.sef;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * The device decodes file pictures (ImageView.setImageURI): Robolectric's legacy ImageDecoder
 * lacks the file descriptor call of SDK 31+.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source src) {
        return nCreate(new FileInputStream(fd), new byte[4096], animated, src);
    }
}

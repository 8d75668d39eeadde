/*
 * Decodes images from streams, re-encodes bitmaps as PNG and copies a stream into a file. The
 * three methods share no state and can be called in any order.
 */
package ca.evtara.wt.android.tunesappswidget.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtils {

    /**
     * The available() call only feeds an info log; if it throws an IOException, the trace is
     * printed and decoding still goes ahead on the same stream.
     */
    public Bitmap decodeBitmap(InputStream inputStream) {
        try {
            Logger.logInfo("BitmapTools inputStream.available:" + inputStream.available());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return BitmapFactory.decodeStream(inputStream);
    }

    public Boolean compressBitmap(Bitmap imageBitmap, OutputStream fileOutputStream) {
        // PNG is lossless, so Android ignores the quality value 80 here; the return value is
        // whatever compress reports.
        return imageBitmap.compress(Bitmap.CompressFormat.PNG, 80, fileOutputStream);
    }

    /**
     * Reads the whole stream into memory one byte at a time and writes it in a single call, so
     * memory use grows with the stream size. The finally block closes the file and, through the
     * buffered wrapper, the caller's stream as well.
     */
    public void writeStreamToFile(InputStream inputStream, String filePath) throws IOException {
        OutputStream output = null;
        InputStream input = null;
        try {
            output = new FileOutputStream(filePath);
            input = new BufferedInputStream(inputStream);

            org.apache.http.util.ByteArrayBuffer bytes = new org.apache.http.util.ByteArrayBuffer(50);
            int bite;
            while ((bite = input.read()) != -1) {
                bytes.append((byte) bite);
            }

            output.write(bytes.toByteArray());

        } finally {
            if (output != null) {
                output.close();
            }

            if (input != null) {
                input.close();
            }
        }
    }
}

/*
 * Writes an HTTP response body to a file in one of two ways: decoding it as a bitmap and
 * compressing it again, or copying the raw bytes. Both methods close the input stream on every
 * path and report success as a boolean.
 */
package ca.evtara.wt.android.tunesappswidget.download;

import android.graphics.Bitmap;
import android.util.Log;

import ca.evtara.wt.android.tunesappswidget.util.BitmapUtils;
import ca.evtara.wt.android.tunesappswidget.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads and saves the http response into a file.
 */
public class ImageSaver {

    private final BitmapUtils decoder;

    public ImageSaver() {
        this.decoder = new BitmapUtils();
    }

    private FileOutputStream openFileStream(String filepath) throws FileNotFoundException {
        return new FileOutputStream(new File(filepath));
    }

    /**
     * Decode response as a bitmap and save it to a file.
     */
    public boolean decodeAndSave(InputStream response, String filepath) throws IOException {
        FileOutputStream out = null;
        Bitmap bitmap = null;
        // A target path that cannot be opened is logged and yields false; other IOExceptions
        // propagate after the finally block closes the response and file stream and recycles the
        // bitmap.
        try {
            bitmap = this.decoder.decodeBitmap(response);
            out = this.openFileStream(filepath);
            return this.decoder.compressBitmap(bitmap, out);
        } catch (FileNotFoundException e) {
            Logger.logError(Log.getStackTraceString(e));
        } finally {
            if (response != null) {
                response.close();
            }

            if (out != null) {
                out.close();
            }

            if (bitmap != null) {
                bitmap.recycle();
            }
        }

        return false;
    }

    /**
     * Write response to a file and save it.
     */
    public boolean writeStream(InputStream response, String filepath) throws IOException {
        try {
            // An IOException from the copy is logged and returns false. Only an exception from
            // closing the response reaches the caller.
            this.decoder.writeStreamToFile(response, filepath);
            return true;
        } catch (IOException e) {
            Logger.logError(Log.getStackTraceString(e));
            return false;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }
}

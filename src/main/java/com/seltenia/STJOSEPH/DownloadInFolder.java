/*
 * Before any bytes are fetched, it makes sure the Pictures/DIR_NAME folder exists and checks that
 * the given name resolves inside that folder.
 */
package com.seltenia.STJOSEPH;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Copies Common.FileUrl plus the file name into the file f.
 */
public class DownloadInFolder {
    public static void Download(String ps_FileName, File f) {
        try {

            File myFilepath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + Common.DIR_NAME + "/");
            if (!myFilepath.exists()) {
                // mkdir creates only the last folder level, so it succeeds only if the Pictures
                // folder already exists.
                myFilepath.mkdir();
            }

            File myfile = new File(myFilepath, ps_FileName);
            String basePath = myFilepath.getCanonicalPath() + File.separator;
            // A name such as "../a.jpg" resolves outside the folder and is refused before anything
            // is fetched; the bytes themselves go to f, not to myfile.
            if (!myfile.getCanonicalPath().startsWith(basePath)) {
                throw new IOException("Invalid file name: " + ps_FileName);
            }
            // try-with-resources closes both streams, even when the copy fails.
            try (InputStream inputStream = (InputStream) new URL(Common.FileUrl + ps_FileName).getContent();
                 FileOutputStream outStream = new FileOutputStream(f)) {
                byte[] buffer = new byte[1024];
                int len1 = 0;
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while ((len1 = inputStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, len1);
                }
            }
        } catch (Exception ex) {
            // Every failure is only printed: the caller gets no result, and f keeps whatever was
            // written before the error.
            ex.printStackTrace();
        }
    }

}

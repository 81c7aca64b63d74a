/*
 * Synchronized byte-level file helpers. Two readers each load a whole file into a byte array, a
 * writer stores a byte array under a directory, and getExtStoragePubDir resolves a named folder
 * inside the public Documents directory. Every method is synchronized on the instance, so calls
 * that share one FileUitls object run one at a time.
 */
package com.ralmevel.android;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUitls {

    public synchronized byte[] readFileContent(String FilePath) throws IOException {
        File file = new File(FilePath);
        long longlen = file.length();

        // Java arrays are indexed by int, so a longer file cannot fit in one array, and null is
        // returned instead.
        if (longlen > Integer.MAX_VALUE) {
            System.out.println("file too big...");
            return null;
        }

        int filelength = (int) longlen;


        try (FileInputStream in = new FileInputStream(file)) {
            byte[] filecontent = new byte[filelength];

            int offset = 0;
            while (offset < filecontent.length) {
                // read may deliver fewer bytes than requested, so the loop continues until the
                // array is full or until -1 signals an early end of file.
                int read = in.read(filecontent, offset, filecontent.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }

            if (offset != filecontent.length) {
                throw new IOException("Could not completely read file " + file.getName());
            }

            return filecontent;
        } catch (Exception e) {
            // Any failure, including the short-read IOException above, becomes a null return, so
            // callers test for null rather than catching.
            return null;
        }


    }

    //寫檔至區域
    public synchronized byte[] writeFileContent(File SavdDir, String fName, byte[] source) throws IOException {
        // The method returns null on success, so only a thrown exception signals that the write
        // failed.
        File file = new File(SavdDir, fName);

        try (FileOutputStream out = new FileOutputStream(file)) {

            out.write(source, 0, source.length);
            return null;
        } catch (Exception e) {
            throw e;
        }


    }

    public synchronized File getExtStoragePubDir(String cmpnyName) {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + File.separator + cmpnyName);
    }

    public synchronized byte[] readFileBinary(File _f) throws IOException {
        // The length is cast straight to int, and readFully throws EOFException if the file yields
        // fewer bytes than that length.
        byte[] bytes = new byte[(int) _f.length()];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(_f);
            new DataInputStream(fis).readFully(bytes);
        } catch (IOException e) {
            throw e;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return bytes;
    }
}

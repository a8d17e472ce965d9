/*
 * Renders a Bitmap as a printer job on the given stream. It writes a job header and a page and
 * raster setup sequence, then one compressed raster row per bitmap row, then the end-of-raster,
 * reset and job-end sequences. Each row is reduced to one bit per pixel and passed through a
 * single Mode9 instance, whose seed row carries state from row to row. Rows therefore go out top
 * to bottom in one pass.
 */
package com.velbetra.mobile.printing.PrinterOutput;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PclWriter implements IPrinterWriter {
    private int outputResolution;// Printer resolution
    private final String fast_draft_gray_header = "\u001B*o-1M\u001B*r1U";

    public PclWriter(int resolution) {
        this.outputResolution = resolution;
    }

    @Override
    public void create(OutputStream s, Object d) throws IOException {
        byte[] startJobBytes = StartJob(0);
        s.write(startJobBytes);

        byte[] grayBytes = "\u001B*r1U".getBytes("US-ASCII");
        s.write(grayBytes);

        startPage(s, this.outputResolution);

        Mode9 mode9 = new Mode9();

        Bitmap bm = (Bitmap) d;

        int[] pixels = new int[bm.getWidth()];
        // Sized to width/8 + 1 and reused for every row. Each full group of eight pixels fills one
        // byte, with the first pixel in the most significant bit.
        byte[] pixelsB = new byte[bm.getWidth() / 8 + 1];

        for (int y = 0; y < bm.getHeight(); y++) {
            bm.getPixels(pixels, 0, bm.getWidth(), 0, y, bm.getWidth(), 1);

            byte fb = 0;
            int i = 0;
            for (int pixel : pixels) {
                // Any pixel that is not exactly opaque white becomes a 1 bit, so light grey or
                // anti-aliased edges print as black.
                fb = (byte) ((fb << 1) | (pixel != Color.WHITE ? 1 : 0));

                if (++i % 8 == 0) {
                    pixelsB[i / 8 - 1] = fb;
                    fb = 0;
                }
            }

            // ProcessMode9 copies the row into its seed before returning, so overwriting pixelsB
            // on the next row does not disturb it.
            int commpresedSize = mode9.ProcessMode9(pixelsB);

            // The byte count in the row command must match what follows exactly. A count of 0
            // repeats the seed row.
            byte[] line = startGraphicsLine(commpresedSize);
            s.write(line);

            s.write(mode9.getBytes(), 0, commpresedSize);
        }

        byte[] endGraphicsBytes = EndGraphics();
        s.write(endGraphicsBytes);

        byte[] endJobBytes = EndJob();
        s.write(endJobBytes);
    }

    private static byte[] StartJob(int lang) {
        String sjob = "<ESC>%-12345X@PJL JOB\r\n@PJL ENTER LANGUAGE=PCL3GUI\r\n<ESC>E";
        return GetBytes(sjob);
    }

    /**
     * Writes each setting as its own escape sequence. The resolution goes in as decimal text, and
     * the binary block later carries it again.
     */
    private static void startPage(OutputStream s, int res) throws IOException {
        s.write(GetBytes("<ESC>&l"));
        s.write(new byte[]{'2', '6', 'A'});

        s.write(GetBytes("<ESC>&l"));
        s.write(new byte[]{'0', 'O'});

        s.write(GetBytes("<ESC>&l"));
        s.write(new byte[]{'0', 'L'});

        s.write(GetBytes("<ESC>&l0E"));
        s.write(GetBytes("<ESC>&a0L"));

        s.write(GetBytes("<ESC>&l0M"));
        s.write(GetBytes("<ESC>*o-1M"));

        s.write(GetBytes("<ESC>&l"));
        s.write(new byte[]{'1', 'X'});

        s.write(GetBytes("<ESC>*p0X"));
        s.write(GetBytes("<ESC>*p0Y"));

        s.write(GetBytes("<ESC>*t"+res+"R"));
        s.write(GetBytes("<ESC>*r0F"));

        s.write(GetBytes("<ESC>*b"));
        s.write(new byte[]{'0', 'Y'});


        s.write(GetBytes("<ESC>*r1U"));
        // Selects the compression method that Mode9 output follows, so it must come before the
        // first row.
        s.write(GetBytes("<ESC>*b9M"));

        s.write(GetBytes("<ESC>*v1N"));
        s.write(GetBytes("<ESC>*v1O"));

        s.write(new byte[]{'\r'});
        s.write(GetBytes("<ESC>&a0C"));

        s.write(new byte[]{'\r'});


        // The 12 in this command is the length of the byte block that follows. The resolution is
        // written twice as high and low bytes; for 600 that is 2 and 88.
        s.write(GetBytes("<ESC>*g12W"));
        s.write(new byte[]{6, 31, 0, 1, (byte) (res / 256), (byte) (res % 256), (byte) (res / 256), (byte) (res % 256),
                9, 0, 1, 1});


        // Starts raster transfer; the rows written by create follow this.
        s.write(GetBytes("<ESC>*r1A"));
        s.write(GetBytes("<ESC>*b0Y"));

    }

    private static byte[] startGraphicsLine(int commpresedSize) {
        String srl = "<ESC>*b" + commpresedSize + "W";
        return GetBytes(srl);
    }

    private static byte[] EndGraphics() {
        String se = "<ESC>*rC";
        return GetBytes(se);
    }

    private static byte[] EndJob() {
        String se = "<ESC>E<ESC>%-12345X@PJL EOJ\r\n<ESC>%-12345X";
        return GetBytes(se);
    }

    /**
     * Replaces every <ESC> marker with the escape character 0x1B, then encodes with the platform
     * default charset.
     */
    private static byte[] GetBytes(String str) {
        str = str.replace("<ESC>", "\u001B");
        return str.getBytes();
    }

    /**
     * Opens a named file from a !pcl directory under the external storage root, adding a separator
     * if the root path lacks one.
     */
    private BufferedInputStream getPclStream(String fileName) throws IOException {
        File file = null;
        file = Environment.getExternalStorageDirectory();
        String fn = file.getPath();
        if (!fn.endsWith("/")) {
            fn += "/";
        }
        fn += "!pcl/" + fileName;
        return new BufferedInputStream(new FileInputStream(fn));
    }

}

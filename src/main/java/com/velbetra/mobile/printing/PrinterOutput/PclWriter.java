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
    private final String fast_draft_gray_header = "";

    public PclWriter(int resolution) {
        this.outputResolution = resolution;
    }

    @Override
    public void create(OutputStream s, Object d) throws IOException {
        byte[] startJobBytes = StartJob(0);
        s.write(startJobBytes);

        byte[] grayBytes = "".getBytes("");
        s.write(grayBytes);

        startPage(s, this.outputResolution);

        Mode9 mode9 = new Mode9();

        Bitmap bm = (Bitmap) d;

        int[] pixels = new int[bm.getWidth()];
        byte[] pixelsB = new byte[bm.getWidth() / 8 + 1];

        for (int y = 0; y < bm.getHeight(); y++) {
            bm.getPixels(pixels, 0, bm.getWidth(), 0, y, bm.getWidth(), 1);

            byte fb = 0;
            int i = 0;
            for (int pixel : pixels) {
                fb = (byte) ((fb << 1) | (pixel != Color.WHITE ? 1 : 0));

                if (++i % 8 == 0) {
                    pixelsB[i / 8 - 1] = fb;
                    fb = 0;
                }
            }

            int commpresedSize = mode9.ProcessMode9(pixelsB);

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
        String sjob = "";
        return GetBytes(sjob);
    }

    private static void startPage(OutputStream s, int res) throws IOException {
        s.write(GetBytes(""));
        s.write(new byte[]{});

        s.write(GetBytes(""));
        s.write(new byte[]{});

        s.write(GetBytes(""));
        s.write(new byte[]{});

        s.write(GetBytes(""));
        s.write(GetBytes(""));

        s.write(GetBytes(""));
        s.write(GetBytes(""));

        s.write(GetBytes(""));
        s.write(new byte[]{});

        s.write(GetBytes(""));
        s.write(GetBytes(""));

        s.write(GetBytes(""+res+""));
        s.write(GetBytes(""));

        s.write(GetBytes(""));
        s.write(new byte[]{});


        s.write(GetBytes(""));
        s.write(GetBytes(""));

        s.write(GetBytes(""));
        s.write(GetBytes(""));

        s.write(new byte[]{});
        s.write(GetBytes(""));

        s.write(new byte[]{});


        s.write(GetBytes(""));
        s.write(new byte[]{6, 31, 0, 1, (byte) (res / 256), (byte) (res % 256), (byte) (res / 256), (byte) (res % 256),
                9, 0, 1, 1});


        s.write(GetBytes(""));
        s.write(GetBytes(""));

    }

    private static byte[] startGraphicsLine(int commpresedSize) {
        String srl = commpresedSize + "";
        return GetBytes(srl);
    }

    private static byte[] EndGraphics() {
        String se = "";
        return GetBytes(se);
    }

    private static byte[] EndJob() {
        String se = "";
        return GetBytes(se);
    }

    private static byte[] GetBytes(String str) {
        str = str.replace("", "");
        return str.getBytes();
    }

    private BufferedInputStream getPclStream(String fileName) throws IOException {
        File file = null;
        file = Environment.getExternalStorageDirectory();
        String fn = file.getPath();
        if (!fn.endsWith("")) {
            fn += "";
        }
        fn += "" + fileName;
        return new BufferedInputStream(new FileInputStream(fn));
    }

}

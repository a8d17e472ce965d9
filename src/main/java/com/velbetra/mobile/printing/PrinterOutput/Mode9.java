/*
 * Compresses one raster row at a time against the row passed in before it, writing command bytes
 * that say how many bytes to keep from the previous row and what new bytes replace the rest. State
 * survives between calls: the seed row is replaced at the end of each ProcessMode9, so rows must
 * be fed in print order through one instance. getBytes exposes the shared output buffer, which the
 * next call overwrites. The first row is compared with a zeroed seed.
 */
package com.velbetra.mobile.printing.PrinterOutput;

public class Mode9 {
    /**
     * Limits for the literal-replacement command: the offset field holds 0 to 15 and the count
     * field holds count minus 1, from 0 to 7. The top value of each field means extension bytes
     * follow.
     */
    private int MAX_OFFSET0 = 14;
    private int OFFSET_START0 = 0;
    private int MAX_COUNT0 = 6;
    private int COUNT_START0 = 1;

    /**
     * Limits for the run command: the offset field holds 0 to 3 and the count field holds count
     * minus 2, from 0 to 31. Again the top value signals extension bytes.
     */
    private int MAX_OFFSET1 = 2;
    private int OFFSET_START1 = 0;
    private int MAX_COUNT1 = 30;
    private int COUNT_START1 = 2;


    /**
     * Holds only the result of the latest call and is valid up to the length ProcessMode9 returns.
     */
    private byte[] outBuffer = new byte[1024];
    Mode9_comtype command = new Mode9_comtype();


    // Previous row, used as the seed row for delta compression
    private byte[] sourceBuffer = new byte[1000];

    public byte[] getBytes() {
        return outBuffer;
    }

    /**
     * Returns the number of bytes written to outBuffer. The result is 0 for an empty row or one
     * identical to the seed, since trailing unchanged bytes produce no command. h counts row bytes
     * still to encode, nptr walks the new row, and sptr walks the seed row in step with it.
     */
    public int ProcessMode9(byte[] source) {
        int h;
        int sptr=0;
        int dptr=0;
        int nptr=0;
        int i;
        int temp_count;
        int temp_ptr;

        int sum_count;
        int roff;
        int length;

        byte last_byte;
        byte skip_byte;

        length = source.length;
        h = length;


        // The one spare byte lets the loops below peek at nbuff[nptr] or nbuff[nptr + 1] just past
        // the row without an index error; it stays zero.
        byte[] nbuff = new byte[source.length + 1];
        System.arraycopy(source, 0, nbuff, 0, length);

        while (h > 0) {
            // Counts unchanged bytes from the current position; i becomes the offset for the next
            // command.
            for (i = 0; i < h; i++) {
                skip_byte = sourceBuffer[sptr++];
                if (skip_byte != nbuff[nptr++]) {
                    break;
                }
            }
            // Undoes the last increment so both pointers sit on the first differing byte.
            sptr--;
            nptr--;
            // Everything left matches the seed, so nothing more is written.
            if (i >= h) {
                break;
            }
            roff = i;
            h -= i;
            // A single remaining byte or two differing neighbours start a literal run; two equal
            // neighbours start a repeated-byte run.
            if ((h < 2) || (nbuff[nptr] != nbuff[nptr + 1])) {
                //0
                command.bitf0_type = 0;
                command.bitf1_type = 0;

                last_byte = nbuff[nptr++];
                sptr++;
                sum_count = 1;
                while (true) {
                    skip_byte = sourceBuffer[sptr++];
                    // Stops at a byte that equals the seed again, a byte equal to its predecessor,
                    // or the end of the row.
                    if ((skip_byte == nbuff[nptr]) || (last_byte == nbuff[nptr]) || (sum_count >= h)) {
                        break;
                    }
                    sum_count++;
                    last_byte = nbuff[nptr++];
                }
                sptr--;
                // When the stop came from a repeat, the previous byte is handed back so it can
                // open the repeated run. For example, A B C C yields literal A B, then a run of C
                // C.
                if ((sum_count < h) && (last_byte == nbuff[nptr])) {
                    nptr--;
                    sptr--;
                    sum_count--;
                }
                h -= sum_count;

                // For example, an offset of 20 puts 15 in the field and 5 in one extension byte.
                // An offset of exactly 15 still needs an extension byte of 0.
                if (roff > (MAX_OFFSET0 + OFFSET_START0)) {
                    command.bitf0_roff = MAX_OFFSET0 + 1;
                } else {
                    command.bitf0_roff = roff - OFFSET_START0;
                }
                if (sum_count > (MAX_COUNT0 + COUNT_START0)) {
                    command.bitf0_replace_count = MAX_COUNT0 + 1;
                } else {
                    command.bitf0_replace_count = sum_count - COUNT_START0;
                }

                this.outBuffer[dptr++] = (command.GetCmd());

                if (roff > (MAX_OFFSET0 + OFFSET_START0)) {
                    roff -= (MAX_OFFSET0 + OFFSET_START0 + 1);
                    if (roff == 0) {
                        this.outBuffer[dptr++] = (byte) 0;
                    } else {
                        // Extension bytes go out in chunks of 255, and a 255 is followed by
                        // another byte. An exact 255 remainder therefore gets a closing 0, and 300
                        // becomes 255, 45.
                        while (roff > 0) {
                            this.outBuffer[dptr++] = (byte) Math.min(roff, 255);
                            if (roff == 255)
                                this.outBuffer[dptr++] = (byte) 0;
                            roff -= Math.min(roff, 255);
                        }
                    }
                }
                // The count uses the same extension scheme: 8 literal bytes put 7 in the field and
                // one extension byte of 0.
                if (sum_count > (MAX_COUNT0 + COUNT_START0)) {
                    i = (sum_count - (MAX_COUNT0 + COUNT_START0 + 1));
                    if (i == 0) {
                        this.outBuffer[dptr++] = (byte) 0;
                    } else {
                        while (i > 0) {
                            this.outBuffer[dptr++] = (byte) Math.min(i, 255);
                            if (i == 255)
                                this.outBuffer[dptr++] = (byte) 0;
                            i -= Math.min(i, 255);
                        }
                    }
                }

                // nptr has already moved past the literal bytes, so stepping back sum_count finds
                // their start.
                temp_ptr = nptr - sum_count;
                temp_count = sum_count;
                while (temp_count > 0) {
                    this.outBuffer[dptr++] = nbuff[temp_ptr++];
                    temp_count--;
                }
            } else {
                //1
                command.bitf1_type = 1;
                last_byte = nbuff[nptr++];
                last_byte = nbuff[nptr++];
                // The two equal bytes already read count toward the run.
                sum_count = 2;
                while (true) {
                    skip_byte = nbuff[nptr++];
                    // This read can reach the spare byte at index length, which is why nbuff is
                    // one byte longer than the row.
                    if ((skip_byte != last_byte) || (sum_count >= h)) {
                        break;
                    }
                    sum_count++;
                }
                nptr--;
                h -= sum_count;
                // The seed pointer skips the replaced bytes so the next offset is measured from
                // the end of this run.
                sptr += sum_count;

                // For example, offset 1 and a run of two bytes give field values 1 and 0, so the
                // command byte is 0xA0, followed by the repeated byte.
                if (roff > (MAX_OFFSET1 + OFFSET_START1)) {
                    command.bitf1_roff = MAX_OFFSET1 + 1;
                } else {
                    command.bitf1_roff = roff - OFFSET_START1;
                }
                if (sum_count > (MAX_COUNT1 + COUNT_START1)) {
                    command.bitf1_replace_count = MAX_COUNT1 + 1;
                } else {
                    command.bitf1_replace_count = (sum_count - COUNT_START1);
                }

                this.outBuffer[dptr++] = (command.GetCmd());

                if (roff > (MAX_OFFSET1 + OFFSET_START1)) {
                    roff -= (MAX_OFFSET1 + OFFSET_START1 + 1);
                    if (roff == 0) {
                        this.outBuffer[dptr++] = (byte) 0;
                    } else {
                        while (roff > 0) {
                            this.outBuffer[dptr++] = (byte) Math.min(roff, 255);
                            if (roff == 255)
                                this.outBuffer[dptr++] = (byte) 0;
                            roff -= Math.min(roff, 255);
                        }
                    }
                }
                if (sum_count > (MAX_COUNT1 + COUNT_START1)) {
                    i = (sum_count - (MAX_COUNT1 + COUNT_START1 + 1));
                    if (i == 0) {
                        this.outBuffer[dptr++] = (byte) 0;
                    } else {
                        while (i > 0) {
                            this.outBuffer[dptr++] = (byte) Math.min(i, 255);
                            if (i == 255)
                                this.outBuffer[dptr++] = (byte) 0;
                            i -= Math.min(i, 255);
                        }
                    }
                }

                // A run stores its byte once, after the command and any extension bytes.
                this.outBuffer[dptr++] = last_byte;
            }
        }

        // The new row becomes the seed for the next call.
        System.arraycopy(nbuff, 0, sourceBuffer, 0, length);
        return dptr;
    }

    /**
     * Holds field values for both command layouts. GetCmd picks the layout from bitf1_type, which
     * is why the literal branch resets it to 0.
     */
    private class Mode9_comtype {
        public int bitf0_type; /* magic number 0*/
        public int bitf0_roff;
        public int bitf0_replace_count;

        public int bitf1_type; /* magic number 1*/
        public int bitf1_roff;
        public int bitf1_replace_count;

        public byte GetCmd() {
            byte cmd;
            if (bitf1_type == 0) {
                // Literal layout: bit 7 clear, offset in bits 3 to 6, count in bits 0 to 2. The
                // run layout below sets bit 7, with offset in bits 5 and 6 and count in bits 0 to
                // 4.
                cmd = (byte) ((bitf0_type << 7) | (bitf0_roff << 3) | (bitf0_replace_count));
            } else {
                cmd = (byte) ((bitf1_type << 7) | (bitf1_roff << 5) | (bitf1_replace_count));
            }
            return cmd;
        }
    }

}

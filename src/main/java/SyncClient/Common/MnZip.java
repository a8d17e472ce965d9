/*
 * Turns text into a printable string and back. compress gzips the UTF-8 bytes, zeroes the gzip
 * timestamp, prefixes the uncompressed length as 4 little-endian bytes, and encodes everything
 * with a 64-character alphabet, adding a newline after every 76 characters. decompress decodes,
 * reads the length prefix to size its output, and gunzips. The decoding table is static and filled
 * by the first constructor call, so decode_base64 relies on an instance having been built. Raw
 * decoding and gzip file-to-file decompression are also provided.
 */
package SyncClient.Common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class MnZip
{
	/**
	 * Position in this string is the 6-bit value; it matches standard base64 except that '-' takes
	 * the place of '+'.
	 */
	private String	coding = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-/";
	/**
	 * Maps a character code to its 6-bit value; characters outside the alphabet map to 0.
	 */
	private static int[] decoding = null;


	public MnZip()
	{
		if (decoding == null)
		{
			decoding = new int[256];
			InitializeDecodingHash();
		}
	}


	private void InitializeDecodingHash()
	{
        for (byte j = 0; j < 64; j++)
		{
			decoding[coding.charAt(j)] = j;
		}
    }


	public String compress(String uncompressedData)
		throws IOException
	{
		byte[]	btUncompressed	= uncompressedData.getBytes("UTF-8");
		byte[]	btCompressed	= CompressByteArray(btUncompressed);
		byte[]	btLength		= GetSourceDataLengthArray(btUncompressed);

		// Zeroing the timestamp makes equal input produce equal output.
		Fix4To7Bytes(btCompressed);

		byte[]	btInput			= MergeArrays(btLength, btCompressed);
		byte[]	btEncoded		= EncodeBase64(btInput);
		return new String(btEncoded);
	}


	public String decompress(String compressedData)
		throws IOException
	{
		byte[]  inputStringBytes= compressedData.getBytes("UTF-8");
		// Sized to the input length, which is always enough because decoding yields at most three
		// bytes per four characters.
		byte[]	btDecoded		= new byte[inputStringBytes.length];
		int		iDecodedLen		= decode_base64(inputStringBytes, inputStringBytes.length, btDecoded);
		byte[]	btLength		= new byte[4];
		System.arraycopy(btDecoded, 0, btLength, 0, 4);
		int		iOutputDataLen	= 0;
		// Little-endian: prefix bytes 10 27 00 00 give 0x2710, that is 10000 bytes of output.
		for (int i = 0; i < 4; i++)
        {
            iOutputDataLen |= (btLength[i] & 0xff) << i*8;
        }
		byte[]	btOutput		= new byte[iOutputDataLen];
		inputStringBytes		= new byte[iDecodedLen - 4];
		System.arraycopy(btDecoded, 4, inputStringBytes, 0, inputStringBytes.length);
		GZIPInputStream gzs		= new GZIPInputStream(new ByteArrayInputStream(inputStringBytes));
		int		iCurrentPosition= 0;
		int		readBytes		= 0;

		try
		{
		// When the buffer is full, read is asked for zero bytes and returns 0; at end of stream it
		// returns -1; either ends the loop.
		do
		{
			readBytes = gzs.read(btOutput, iCurrentPosition, btOutput.length - iCurrentPosition);
			iCurrentPosition += readBytes;
		}
		while (readBytes > 0);
		}
		finally
		{
			gzs.close();
		}

		// The length comes from the prefix, not from how many bytes were actually read.
		return new String(btOutput, 0, iOutputDataLen, "UTF-8");
	}


	private byte[] MergeArrays(byte[] btLength, byte[] btCompressed)
	{
		byte[]	btInput		= new byte[btCompressed.length + btLength.length];
		System.arraycopy(btLength, 0, btInput, 0, 4);
		System.arraycopy(btCompressed, 0, btInput, 4, btCompressed.length);
		return btInput;
    }


	// Clears the modification time field of the gzip header
	private void Fix4To7Bytes(byte[] btInput)
	{
        for (int i = 0; i < 4; i++)
		{
			btInput[4 + i] = 0;
		}
	}


	/**
	 * Least significant byte first: a length of 300 becomes 2C 01 00 00.
	 */
	private byte[] GetSourceDataLengthArray(byte[] btDecoded)
	{
		byte[]	btLength	= new byte[4];
		int		iBuffer		= btDecoded.length;

        for (int i = 0; i < 4; i++)
        {
            btLength[i] = (byte)(iBuffer & 255);
            iBuffer >>= 8;
        }
		return btLength;
	}


	private byte[] CompressByteArray(byte[] btUncompressed)
		throws IOException
	{
		ByteArrayOutputStream bOut	= new ByteArrayOutputStream();
		GZIPOutputStream	zs		= new GZIPOutputStream(bOut);

		zs.write(btUncompressed);
		// finish writes the gzip trailer before the buffer is read.
		zs.finish();
		zs.close();
		return bOut.toByteArray();
	}


	public byte[] Decode(byte[] inputStringBytes)
			throws IOException
	{
		byte[]	btDecoded		= new byte[inputStringBytes.length];
		int		iDecodedLen		= decode_base64(inputStringBytes, inputStringBytes.length, btDecoded);
		byte[]	btOutput		= new byte[iDecodedLen];
		System.arraycopy(btDecoded, 0, btOutput, 0, iDecodedLen);
		return btOutput;
	}


	/**
	 * Encodes into a buffer sized by calculateEncodedLength, then trims it to the length actually
	 * written.
	 */
	public byte[] EncodeBase64(byte[] btInput)
	{
		int		iInputLen	= btInput.length;
		int		iEncodedLen	= calculateEncodedLength(iInputLen);
		byte[]	btEncoded	= new byte[iEncodedLen];
		int		iOutputLen	= encode_base64(btInput, iInputLen, btEncoded);

		if (iOutputLen != btEncoded.length)
		{
			byte[]	btOutput	= new byte[iOutputLen];
			System.arraycopy(btEncoded, 0, btOutput, 0, iOutputLen);
			btEncoded = btOutput;
		}
		return btEncoded;
	}


	private static int calculateEncodedLength(int iInputLen)
	{
		// An upper bound: 57 input bytes give (19 + 1) * 4 = 80, plus 80 / 76 = 1 for newlines, so
		// 81, while encoding writes 76 characters and one newline, 77.
		int		iEncodedLen  = ((iInputLen / 3) + 1) * 4;
		iEncodedLen = (iEncodedLen / 76) + iEncodedLen;
		return iEncodedLen;
	}


	/**
	 * Each 3 input bytes become 4 characters; missing trailing bytes count as 0 and are written as
	 * '='. The single byte 77 gives c1 = 77, b12 = 19 ('T'), b34 = 16 ('Q'), so "TQ==".
	 */
	int encode_base64(byte input[], int len, byte out[])
	{
        int		j = 0;
		if (len == 0)
		{
			return 0;
		}

        byte[]	codingBytes	= coding.getBytes();
		int		line		= 0;

        for (int i = 0; i < len; )
        {
            int c1 = input[i] & 0xff;
            int c2 = (i + 1 < len ? input[i + 1] : 0) & 0xff;
            int c3 = (i + 2 < len ? input[i + 2] : 0) & 0xff;

            byte b12 = (byte) (c1 >> 2);
            byte b34 = (byte) (((c1 & 3) << 4) | (c2 >> 4));
            byte b56 = (byte) (((c2 & 15) << 2) | (c3 >> 6));
            byte b78 = (byte) (c3 & 63);

            out[j] = codingBytes[b12];
            out[j + 1] = codingBytes[b34];
            out[j + 2] = (i + 1 < len ? codingBytes[b56] : (byte)'=');
            out[j + 3] = (i + 2 < len ? codingBytes[b78] : (byte)'=');
            j += 4;
            i += 3;

            line++;
            // 19 groups of 4 characters give 76 characters per line; input ending on such a
            // boundary still gets a trailing newline.
            if (line == 19)//76>>2
            {
                line = 0;
                out[j] = '\n';
                j++;
            }
        }
		return j;
    }

	int decode_base64(byte input[], long len, byte out[]) throws IOException {
        int	c1, c2, c3, c4;

        byte b12, b34, b56;

		if (len == 0)
		{
			return 0;
		}
		int		bytes = 0;
        for (int i = 0; i < len; i += 4)
        {
            // Newlines, carriage returns and spaces are skipped only at the start of a
            // four-character group.
            while (i < len - 1 && (input[i] == '\n' || input[i] == '\r' || input[i] == ' '))
            {
                i++;
            }
            // A lone last character is not decoded.
            if (i >= len - 1) break;
            c1 = input[i];
            // Missing characters count as 'A', value 0. Decoding "TQ==" gives 19 and 16, so b12 =
            // (19 << 2) | (16 >> 4) = 77.
            c2 = (i + 1 < len ? input[i + 1] : 'A');
            c3 = (i + 2 < len ? input[i + 2] : 'A');
            c4 = (i + 3 < len ? input[i + 3] : 'A');
            c1 = decoding[c1];
            c2 = decoding[c2];
            c3 = decoding[c3];
            c4 = decoding[c4];

            b12 = (byte) ((c1 << 2) | (c2 >> 4));
            b34 = (byte) (((c2 & 15) << 4) | (c3 >> 2));
            b56 = (byte) (((c3 & 3) << 6) | c4);
            out[bytes++] = b12;
            // An '=' in the third position ends decoding after one byte, in the fourth after two;
            // nothing after such a group is read.
            if ((i + 2 < len) && (input[i + 2] == '='))
            {
            	break;
            }
            out[bytes++] = b34;
            if (( i + 3 < len) && (input[i + 3] == '='))
            {
            	break;
            }
            out[bytes++] = b56;
    	}

		return bytes;
    }


	public long FileToFileCompressOnly(String file, String strFileTemp)
	{
		return 0;
	}


	/**
	 * Gunzips pathTemp into path in 32000-byte chunks; the nested finally blocks close the streams
	 * in reverse order even if a later one fails to open.
	 */
	public void FileToFileDecompressOnly(String pathTemp, String path)
		throws IOException
	{
		FileInputStream		fis			= new FileInputStream(pathTemp);
		try
		{
		FileOutputStream	fos			= new FileOutputStream(path);
		try
		{
		byte[]				input		= new byte[32000];
		GZIPInputStream		gzipInStream= new GZIPInputStream(fis);
		try
		{
		int					readedBytes	= 0;

		while (true)
		{
			readedBytes = gzipInStream.read(input);
			if (readedBytes <= 0)
			{
				break;
			}
			fos.write(input, 0, readedBytes);
		}
		}
		finally
		{
			gzipInStream.close();
		}
		}
		finally
		{
		fos.close();
		}
		}
		finally
		{
		fis.close();
		}
	}


	public String Decode(String rawDataString)
		throws IOException
	{
		// Uses the platform default charset both to get the bytes and to build the result.
		return new String(Decode(rawDataString.getBytes()));
	}
}

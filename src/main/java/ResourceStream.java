/*
 * Builds the palette replacement in two passes. locateData scans the PNG once to find where the
 * PLTE data starts and how long it is, then reopens the resource. The constructor then overwrites
 * that data with the palette and computes its CRC. read serves the file byte by byte, swapping in
 * the new bytes at the recorded offsets.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a PNG resource byte by byte, replacing the PLTE chunk data with the given palette (and
 * the chunk's CRC with one that matches it) and passing all other bytes through.
 */
public final class ResourceStream extends InputStream
{
	public DataInputStream stream;
	public String resourceName;
	public int position;
	public int chunkOffset;
	public short[] chunkData;
	public int checksum;

	public ResourceStream(String resource, int[] pal)
		throws IOException
	{
		this.resourceName = resource;
		position = 0;
		ensureOpen();
		for (int i = 0; i < this.chunkData.length / 3; i++)
		{
			// Each palette entry 0xRRGGBB gives three bytes, so 0x336699 becomes 0x33, 0x66, 0x99;
			// pal needs at least chunkData.length / 3 entries.
			this.chunkData[i * 3 + 0] = (short) (pal[i] >> 16 & 0xff);
			this.chunkData[i * 3 + 1] = (short) (pal[i] >>  8 & 0xff);
			this.chunkData[i * 3 + 2] = (short) (pal[i] >>  0 & 0xff);
		}
		// CRC-32 of the chunk type and the new data, as PNG readers check it.
		int crc = ~0;
		for (int i = -4; i < this.chunkData.length; i++)
		{
			crc ^= i < 0 ? "PLTE".charAt(i + 4) : this.chunkData[i];
			for (int bit = 0; bit < 8; bit++)
			{
				crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
			}
		}
		this.checksum = ~crc;
	}

	public final void ensureOpen()
		throws IOException
	{
		if (null == this.stream) {
            locateData();
        }
	}

	public final int read()
		throws IOException
	{
		ensureOpen();
		// The underlying byte is always read, even when it is replaced, so the stream stays in
		// step with position.
		int b = stream.read();
		if (position >= chunkOffset
            && position < chunkOffset + this.chunkData.length)
		{
			b = chunkData[position - chunkOffset];
		}
		else if (position >= chunkOffset + this.chunkData.length
            && position < chunkOffset + this.chunkData.length + 4)
		{
			// The CRC is written high byte first: the first byte after the data is checksum >>>
			// 24.
			b = checksum >>> 8 * (3 - (position - chunkOffset - this.chunkData.length)) & 0xff;
		}
		position++;
		return b;
	}

	public final void close()
		throws IOException
	{
		stream.close();
	}

	public final void locateData()
		throws IOException
	{
		stream = new DataInputStream(
            this.getClass().getResourceAsStream(resourceName));
		stream.skip(8);
        // chunkOffset counts the 8-byte signature, then for each chunk its length and type words
        // and, for a skipped chunk, its data and 4-byte CRC, so it ends at the first PLTE data
        // byte.
        chunkOffset = 8;
		try
		{
			for (;;)
			{
				int len = stream.readInt();
				int type = stream.readInt();
				chunkOffset += 4;
				chunkOffset += 4;
				// PNG "PLTE" chunk
				if (1347179589 == type)
				{
					this.chunkData = new short[len];
					for (int i = 0; i < len; i++) {
                        this.chunkData[i] = (short) stream.read();
                    }
					break;
				}
				stream.skip(len + 4);
				chunkOffset += len + 4;
			}
		}
		catch (EOFException e) {}
		stream.close();
		stream = new DataInputStream(
            this.getClass().getResourceAsStream(resourceName));
	}
}

/*
 * Runs as its own thread and reads a GIF stream once: header, screen size, optional global colour
 * table, then a loop over image and extension blocks. Graphic control fields apply to the next
 * image only and are reset after it. Each image is drawn over a persistent canvas after the
 * previous image's disposal, copied into a new bitmap and linked as the previous frame's
 * nextFrame. The frames list is guarded by the object lock because the UI thread reads it while
 * decoding continues.
 */
package cn.syvevik.touchshow.gif.decode;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * gif解码线程
 * Decodes every frame into a full-size bitmap with its own delay, reporting each through
 * GifAction.parseOk(true, frame number); parseOk(true, -1) when all are done, parseOk(false, -1)
 * when the data is not a GIF.
 */
public class GifDecoder extends Thread {

	private static final int MAX_CODES = 4096;

	private InputStream in;
	private GifAction action;
	private final List<GifFrame> frames = new ArrayList<GifFrame>();

	private int width;
	private int height;
	private int[] globalColorTable;
	private int[] image;
	private int[] savedImage;

	// graphic control extension of the next image
	private int dispose;
	private boolean transparency;
	private int transIndex;
	private int delay;

	// last image, for its disposal
	private int lastDispose;
	private int lastX, lastY, lastW, lastH;

	public GifDecoder(InputStream in, GifAction action) {
		this.in = new BufferedInputStream(in);
		this.action = action;
	}

	@Override
	public void run() {
		boolean ok;
		try {
			ok = readContents();
		} catch (IOException e) {
			ok = false;
		} catch (RuntimeException e) {
			ok = false;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		// Any I/O or runtime failure counts as a failed parse, as does a stream with no frames;
		// the stream is closed either way.
		action.parseOk(ok && getFrameCount() > 0, -1);
	}

	public synchronized int getFrameCount() {
		return frames.size();
	}

	public synchronized GifFrame getFrame(int index) {
		return frames.get(index);
	}

	private boolean readContents() throws IOException {
		String header = "";
		for (int i = 0; i < 6; i++) {
			header += (char) read();
		}
		if (!header.startsWith("GIF")) {
			return false;
		}
		width = readShort();
		height = readShort();
		int packed = read();
		read(); // background colour index
		read(); // pixel aspect ratio
		if ((packed & 0x80) != 0) {
			// The low three bits give the table size as 2 << n, so n = 7 means 256 entries and n =
			// 0 means 2.
			globalColorTable = readColorTable(2 << (packed & 7));
		}
		image = new int[width * height];
		// Interrupting the thread stops reading; frames decoded so far are kept, and the result is
		// still reported as success when at least one exists.
		while (!isInterrupted()) {
			int code = read();
			if (code == 0x2C) {
				readImage();
			} else if (code == 0x21) {
				if (read() == 0xF9) {
					readGraphicControl();
				} else {
					skipBlocks();
				}
			} else {
				// 0x3B ends the file; anything else is taken as its end too
				break;
			}
		}
		return true;
	}

	private void readGraphicControl() throws IOException {
		read(); // block size
		int packed = read();
		dispose = (packed >> 2) & 7;
		transparency = (packed & 1) != 0;
		// GIF delays are in hundredths of a second, so a value of 5 becomes 50 ms.
		delay = readShort() * 10;
		transIndex = read();
		read(); // block terminator
	}

	private void readImage() throws IOException {
		int ix = readShort();
		int iy = readShort();
		int iw = readShort();
		int ih = readShort();
		int packed = read();
		boolean interlace = (packed & 0x40) != 0;
		int[] colorTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalColorTable;
		byte[] pixels = decodeImageData(iw * ih);

		// dispose of the last image before drawing this one
		if (lastDispose == 2) {
			fillRect(lastX, lastY, lastW, lastH, 0);
		} else if (lastDispose == 3 && savedImage != null) {
			System.arraycopy(savedImage, 0, image, 0, image.length);
		}
		if (dispose == 3) {
			savedImage = image.clone();
		}

		// Interlaced rows arrive as 0, 8, 16..., then 4, 12..., then 2, 6..., then 1, 3...; for ih
		// = 10 the order is 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
		int pass = 0;
		int step = interlace ? 8 : 1;
		int line = 0;
		for (int row = 0; row < ih; row++) {
			while (interlace && line >= ih && pass < 3) {
				pass++;
				line = pass == 1 ? 4 : (pass == 2 ? 2 : 1);
				step = pass == 1 ? 8 : (pass == 2 ? 4 : 2);
			}
			int y = iy + (interlace ? line : row);
			line += step;
			if (y >= height) {
				continue;
			}
			for (int col = 0; col < iw; col++) {
				int x = ix + col;
				int index = pixels[row * iw + col] & 0xff;
				// Transparent indexes, indexes past the table and pixels outside the screen leave
				// the canvas pixel unchanged.
				if (x >= width || (transparency && index == transIndex) || colorTable == null
						|| index >= colorTable.length) {
					continue;
				}
				image[y * width + x] = colorTable[index];
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(image, width, height, Bitmap.Config.ARGB_8888);
		int frameIndex;
		synchronized (this) {
			// A zero delay shows the frame for 100 ms; frameIndex becomes the new 1-based frame
			// count reported to the action.
			frames.add(new GifFrame(bitmap, delay > 0 ? delay : 100));
			frameIndex = frames.size();
			if (frameIndex > 1) {
				frames.get(frameIndex - 2).nextFrame = frames.get(frameIndex - 1);
			}
		}
		lastDispose = dispose;
		lastX = ix;
		lastY = iy;
		lastW = iw;
		lastH = ih;
		dispose = 0;
		transparency = false;
		delay = 0;
		action.parseOk(true, frameIndex);
	}

	private void fillRect(int x, int y, int w, int h, int color) {
		for (int row = y; row < y + h && row < height; row++) {
			for (int col = x; col < x + w && col < width; col++) {
				image[row * width + col] = color;
			}
		}
	}

	/**
	 * LZW-decodes the image's sub-blocks into colour indexes.
	 */
	private byte[] decodeImageData(int pixelCount) throws IOException {
		int minCodeSize = read();
		byte[] data = readBlocks();
		byte[] pixels = new byte[pixelCount];
		short[] prefix = new short[MAX_CODES];
		byte[] suffix = new byte[MAX_CODES];
		byte[] stack = new byte[MAX_CODES + 1];

		// For minCodeSize 8, codes 0-255 are literal, 256 clears, 257 ends, new codes start at 258
		// and reading starts at 9 bits.
		int clear = 1 << minCodeSize;
		int end = clear + 1;
		int codeSize = minCodeSize + 1;
		int available = clear + 2;
		int oldCode = -1;
		int first = 0;
		for (int code = 0; code < clear; code++) {
			suffix[code] = (byte) code;
		}

		int bits = 0;
		int datum = 0;
		int pos = 0;
		int out = 0;
		while (out < pixelCount) {
			// Codes are packed least-significant bit first across byte boundaries, so each byte is
			// shifted in above the bits already held.
			while (bits < codeSize && pos < data.length) {
				datum |= (data[pos++] & 0xff) << bits;
				bits += 8;
			}
			if (bits < codeSize) {
				break;
			}
			int code = datum & ((1 << codeSize) - 1);
			datum >>= codeSize;
			bits -= codeSize;

			if (code == clear) {
				codeSize = minCodeSize + 1;
				available = clear + 2;
				oldCode = -1;
				continue;
			}
			// A code beyond the next free entry cannot be valid, so decoding stops and the
			// remaining pixels stay 0.
			if (code == end || code > available) {
				break;
			}
			if (oldCode == -1) {
				pixels[out++] = suffix[code];
				oldCode = code;
				first = code;
				continue;
			}
			int inCode = code;
			int top = 0;
			// A code equal to the next free entry stands for oldCode's string followed by that
			// string's first byte.
			if (code == available) {
				stack[top++] = (byte) first;
				code = oldCode;
			}
			// Walks the prefix chain pushing suffixes, so the stack holds the string backwards and
			// pops out in order.
			while (code >= clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xff;
			stack[top++] = (byte) first;
			while (top > 0 && out < pixelCount) {
				pixels[out++] = stack[--top];
			}
			if (available < MAX_CODES) {
				prefix[available] = (short) oldCode;
				suffix[available] = (byte) first;
				available++;
				// The code width grows when the table fills its current range, e.g. from 9 to 10
				// bits at 512 entries, and never past 12 bits.
				if ((available & ((1 << codeSize) - 1)) == 0 && available < MAX_CODES) {
					codeSize++;
				}
			}
			oldCode = inCode;
		}
		return pixels;
	}

	private int[] readColorTable(int size) throws IOException {
		int[] table = new int[size];
		for (int i = 0; i < size; i++) {
			table[i] = 0xff000000 | (read() << 16) | (read() << 8) | read();
		}
		return table;
	}

	private byte[] readBlocks() throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int size;
		// Each sub-block is preceded by a length byte and a zero length ends the sequence; read
		// may return fewer bytes than asked, hence the inner loop.
		while ((size = read()) > 0) {
			byte[] block = new byte[size];
			int count = 0;
			while (count < size) {
				int n = in.read(block, count, size - count);
				if (n < 0) {
					throw new IOException("truncated gif");
				}
				count += n;
			}
			out.write(block);
		}
		return out.toByteArray();
	}

	private void skipBlocks() throws IOException {
		readBlocks();
	}

	private int readShort() throws IOException {
		return read() | (read() << 8);
	}

	private int read() throws IOException {
		int value = in.read();
		if (value < 0) {
			throw new IOException("truncated gif");
		}
		return value;
	}
}

/*
 * Runs GifDecoder on GIFs that the JDK's ImageIO encoder writes. Decoding is synchronous: run() is
 * called on the test thread, so every report has arrived when it returns. The listener records
 * each report in reports, the frame number when it succeeds and -2 when it fails.
 */
package cn.syvevik.touchshow.gif.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * GifDecoder on GIFs written by the JDK's own encoder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifDecoderTest {

	private final List<Integer> reports = new ArrayList<>();

	private GifDecoder decode(byte[] gif) {
		// A failed report is stored as -2; a good single-frame GIF is expected to report 1 and
		// then -1.
		GifDecoder decoder = new GifDecoder(new ByteArrayInputStream(gif), (ok, frame) -> reports.add(ok ? frame : -2));
		decoder.run();
		return decoder;
	}

	@Test
	public void interlacedRowsLandInPlace() throws Exception {
		// 10 rows of 10 colours; an interlaced GIF stores them in four passes
		BufferedImage image = new BufferedImage(4, 10, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 10; y++) {
			for (int x = 0; x < 4; x++) {
				// Each row gets its own colour, red y*25, green 255-y*25 and blue y*10 (row 4 is
				// 100, 155, 40), so a row decoded into the wrong place shows a wrong colour.
				image.setRGB(x, y, (y * 25) << 16 | (255 - y * 25) << 8 | (y * 10));
			}
		}
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		// MODE_DEFAULT makes the JDK's GIF writer interlace the image.
		param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(stream);
			// Ten colours fit the GIF palette exactly, so every pixel can be compared for equality
			// after decoding.
			writer.write(null, new IIOImage(image, null, null), param);
		}

		GifDecoder decoder = decode(out.toByteArray());
		assertEquals(List.of(1, -1), reports);
		for (int y = 0; y < 10; y++) {
			assertEquals("row " + y, image.getRGB(0, y), decoder.getFrame(0).image.getPixel(0, y));
		}
	}

	@Test
	public void dataThatIsNotGifIsReportedAsFailed() {
		// Input that is not a GIF is expected to give one failure report and no frames.
		GifDecoder decoder = decode("not a gif at all".getBytes());
		assertEquals(List.of(-2), reports);
		assertEquals(0, decoder.getFrameCount());
		assertFalse(reports.contains(1));
	}
}

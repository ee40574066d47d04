import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class cGame extends Canvas implements Runnable, PlayerListener
{

	static Englishtrainer				midlet;
	static cGame 						instance;
	static byte							currentScreen	= -1;
	static byte[]						data;
	static Random 						random = null;
	static RecordStore					recordStore = null;
	
	static boolean						ready;
	
	static int[] 						indices;
	static Image[] 						images;
	
	static byte 						frame			= 0;
	
	static boolean						enabled			= true;
	
	static short offsetX;
	static short offsetY;
	
	static Font 						font;
	static byte							fontHeight = -1;
	
	static byte							category 		= 0;
	
	// text colour override, -1 means white with outline
	static int							drawMode = -1;
	
	static boolean 						hasMore = false;
	
	// end offsets of the images packed in /res/im.bin
	static int[]						imageOffsets;
	static byte							imageCount;
	
	// end offsets of the frames packed in /res/imd.bin
	static int[]						imdOffsets;
	static byte							frameCount;
	
	
	final static int measureText(String str, byte font_id)
	{
		int width = 0;
		int len = str.length();

		if (font_id != -1)
		{
			for (int i = 0; i < len; i++)
				width += cGame.charWidth(str.charAt(i), font_id);
		}
		else
		{
			if (cGame.font == null)
			{
				cGame.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				cGame.fontHeight = (byte) cGame.font.getHeight();
			}
			
			for (int i = 0; i < len; i++)
				width += cGame.font.charWidth(str.charAt(i));
		}
		
		return width;
	}
	
	
	/**
	 * Spacing is added after every character, including the last, so "abc" with spacing 1 is 3 px
	 * wider.
	 */
	final static int measureSpacedText(String str, int spacing)
	{
		int width = 0;
		int len = str.length();

		if (font == null)
		{
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			fontHeight = (byte) font.getHeight();
		}
		
		for (int i = 0; i < len; i++)
			width += cGame.font.charWidth(str.charAt(i)) + spacing;

		return width;
	}
	
	
	/**
	 * Font ids 4 to 7 are drawn with the system font.
	 */
	final static byte mapFontCode(byte font_id)
	{
		switch (font_id)
		{
			case 4:
				return -1;
			case 5:
				return -1;
			case 6:
				return -1;
			case 7:
				return -1;
			
			default:
				break;
		}
		
		return font_id;
	}
	
	
	/**
	 * Ids with no case give a line height of 0. Id -1 creates the system font on first use.
	 */
	final static byte getLineHeight(byte font_id)
	{
		int line_height = 0;
		
		switch (font_id)
		{
			case -1:
				if (cGame.font == null)
					cGame.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				
				if (cGame.fontHeight == -1)
					cGame.fontHeight = (byte) cGame.font.getHeight();
				
				line_height = cGame.fontHeight;
				break;
			
			case 5:
				line_height = 6;
				break;
				
			case 6:
				line_height = 6;
				break;
			
			case 7:
				line_height = 11;
				break;
			
			case 8:
				line_height = 10;
				break;
			
			case 9:
				line_height = 9;
				break;
			
			case 10:
				line_height = 6;
				break;
				
			case 4:
				line_height = 10;
				break;
			
			default:
				break;
		}
		
		return (byte) line_height;
	}
	
	
	final static int drawText(final Graphics g, final String str, int x, int y, byte font_id, int mode, final Point2D minClip, final Point2D maxClip, final int clrBackground)
	{
		int PADDING_VERTICAL = 0;
		int PADDING_HORIZONTAL = 0;
		
		// This ignores font_id and always uses the system font. It also creates font and
		// fontHeight on first use, and the background fill relies on them.
		final int width = measureSpacedText(str, 0);
		
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		switch (mode)
		{
			case 1:
				// Mode 1 centres the text on x and mode 2 right-aligns it; other modes left-align.
				x -= width >> 1;
				break;

			case 2:
				x -= width;
				break;

			default:
				break;
		}
		
		x += cGame.offsetX;
		y += cGame.offsetY;
		
		if (minClip != null && maxClip != null)
			g.setClip(cGame.offsetX + minClip.x, cGame.offsetY + minClip.y, maxClip.x - minClip.x, maxClip.y - minClip.y);
		else
			g.setClip(cGame.offsetX, cGame.offsetY, 132, 176);
		
		if (clrBackground != -1)
		{
			g.setColor(clrBackground);
			
			// With outlines on, the background grows by 1 px on each side to cover the outline.
			if (Define.TEXT_OUTLINE)
				g.fillRect(x - 1 - PADDING_HORIZONTAL, y - 1 - PADDING_VERTICAL, width + 2 + 2 * PADDING_HORIZONTAL, cGame.fontHeight + 2 + 2 * PADDING_VERTICAL);
			else
				g.fillRect(x - PADDING_HORIZONTAL, y - PADDING_VERTICAL, width + 2 * PADDING_HORIZONTAL, cGame.fontHeight + 2 * PADDING_VERTICAL);
		}
		
		if (Define.TEXT_OUTLINE && cGame.drawMode == -1)
		{
			// Four black copies shifted by 1 px form the outline under the white text. This
			// happens only when drawMode is -1.
			g.setColor(0x000000);
			g.drawString(str, x - 1, y, 0x14);
			g.drawString(str, x + 1, y, 0x14);
			g.drawString(str, x, y - 1, 0x14);
			g.drawString(str, x, y + 1, 0x14);
		}

		if (cGame.drawMode != -1)
			g.setColor(cGame.drawMode);
		else
			g.setColor(0xFFFFFF);
		// 0x14 is TOP | LEFT, so (x, y) is the text's top-left corner.
		g.drawString(str, x, y, 0x14);

		return (x - cGame.offsetX);
	}
	
	
	final static int drawStyledText(final Graphics g, final String str, int x, int y, byte font_id, int mode, final Point2D minClip, final Point2D maxClip, final int clrBackground)
	{
		int width;
		
		int first_char = 0;
		
		// Unless hasMore is set, ids 4 to 7 fall through to the system-font branch.
		if (hasMore == false)
			font_id = mapFontCode(font_id);
		
		if (font_id == -1)
		{
			width = measureSpacedText(str, 0);
			
			g.setFont(font);
			
			if (cGame.fontHeight == -1)
			{
				if (cGame.font == null)
					cGame.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				
				cGame.fontHeight = (byte) cGame.font.getHeight();
			}

			// modes 4 and 5 align like 1 and 2 but take x and y as absolute (mode 3)
			switch (mode)
			{
				case 1:
					x -= width >> 1;
					break;

				case 2:
					x -= width;
					break;

				case 4:
					x -= width >> 1;
					mode = 3;
					break;

				case 5:
					x -= width;
					mode = 3;
					break;

				default:
					break;
			}
			
			// In mode 3, x and y are absolute, so no offset is added and the current clip is kept.
			if (mode != 3)
			{
				x += cGame.offsetX;
				y += cGame.offsetY;
				
				if (minClip != null && maxClip != null)
					g.setClip(cGame.offsetX + minClip.x, cGame.offsetY + minClip.y, maxClip.x - minClip.x, maxClip.y - minClip.y);
				else
					g.setClip(cGame.offsetX, cGame.offsetY, 132, 176);
			}
			
			if (clrBackground != -1)
			{
				g.setColor(clrBackground);
				
				if (Define.TEXT_OUTLINE)
					g.fillRect(x - 1, y - 1, width + 2, cGame.fontHeight + 2);
				else
					g.fillRect(x, y, width, cGame.fontHeight);
			}
			
			if (Define.TEXT_OUTLINE && cGame.drawMode == -1)
			{
				g.setColor(0x000000);
				g.drawString(str, x - 1, y, 0x14);
				g.drawString(str, x + 1, y, 0x14);
				g.drawString(str, x, y - 1, 0x14);
				g.drawString(str, x, y + 1, 0x14);
			}

			if (cGame.drawMode != -1)
				g.setColor(cGame.drawMode);
			else
				g.setColor(0xFFFFFF);
			g.drawString(str, x, y, 0x14);
			
			return (x - cGame.offsetX);
		}
		
		width = measureText(str, font_id);

		switch (mode)
		{
			case 1:
				x -= width >> 1;
				break;

			case 2:
				x -= width;
				break;

			case 4:
				x -= width >> 1;
				mode = 3;
				break;

			case 5:
				x -= width;
				mode = 3;
				break;

			default:
				break;
		}
		
		if (clrBackground != -1)
		{
			g.setClip(cGame.offsetX, cGame.offsetY, 132, 176);
			g.setColor(clrBackground);
			g.fillRect(x + cGame.offsetX, y + cGame.offsetY, width, cGame.getLineHeight(font_id));
		}
		
		final int len = str.length();
		int count = 0;

		// bitmap font: draw glyph by glyph, spaces only advance
		for (int i = 0; i < len; i++)
		{
			final char c = str.charAt(i);
			final int char_width = cGame.charWidth(c, font_id);
			
			// Spaces only advance the pen.
			if (c != 0x20)
				drawClippedImage(g, font_id, x + count, y, cGame.getGlyphIndex(c, font_id), char_width, cGame.charOffset(c, (int) font_id), minClip, maxClip, mode);

			count += char_width;
		}
		
		// Unlike the system-font branch, this returns x as passed in and aligned, with no offset
		// added.
		return x;
	}
	
	
	/**
	 * With draw false, nothing is painted, but the returned y still gives the height the text
	 * needs. str must not be empty, because charAt(0) is read unconditionally.
	 */
	final static short drawWrappedText(boolean draw, final Graphics g, final String str, int x, int y, final int wndW, byte font_id, final byte alignment, final Point2D minClip, final Point2D maxClip, final byte vertical_gap)
	{
		final String TEMP_STRING1 = ""; 
		final String TEMP_STRING2 = "";
		
		int width = 0;
		
		int count = 0;
		
		String str_line = TEMP_STRING1;
		String str_new = TEMP_STRING2;
		
		if (hasMore == false)
			font_id = mapFontCode(font_id);

		final int line_height = cGame.getLineHeight(font_id);
		
		int maxW = wndW;
		// Lines wrap 4 px inside the window width.
		maxW -= 4;
		
		switch (alignment)
		{
			// For centred alignments, x moves to the middle of the usable width. Alignment 4 is
			// passed on as a mode, so these lines are placed absolutely.
			case 1:
			case 4:
				x += maxW >> 1;
				break;

			default:
				break;
		}
		
		int i = 0;
		
		do 
		{
			final char c = str.charAt(i++);
			
			if (i < str.length())
			{
				if (c == 0x20)
				{
					// Width is tested only at spaces, so a word may run past maxW until the next
					// break.
					if (width <= maxW)
					{
						// remember the line up to the last word break
						str_new = str_line;
						str_line = str_line + c;
						width += cGame.charWidth(' ', font_id);
					}
					else
					{
						if (str_new.length() > 0)
						{
							if (draw)
								cGame.drawStyledText(g, str_new, x, y, font_id, alignment, minClip, maxClip, -1);
							
							// This drops the drawn text and the space after it, keeping the
							// partial word for the next line.
							str_line = str_line.substring(str_new.length() + 1);
							str_line += " ";
							width = cGame.measureText(str_line, font_id);
							
							str_new = TEMP_STRING2;

							y += line_height + vertical_gap;
						}
						else
						{
							if (str_line.lastIndexOf(' ') != -1)
							{
								if (draw)
									cGame.drawStyledText(g, str_line.substring(0, str_line.lastIndexOf(' ')), x, y, font_id, alignment, minClip, maxClip, -1);
								
								str_line = str_line.substring(str_line.lastIndexOf(' ') + 1, str_line.length());
								str_line += " ";
								width = cGame.measureText(str_line, font_id);

								str_new = TEMP_STRING2;

								y += line_height + vertical_gap;
							}
							else
							{
								// A single word wider than the line is drawn whole on its own
								// line.
								if (draw)
									cGame.drawStyledText(g, str_line, x, y, font_id, alignment, minClip, maxClip, -1);
								
								str_line = TEMP_STRING1;
								width = 0;

								str_new = TEMP_STRING2;

								y += line_height + vertical_gap;
							}
						}
					}
				}
				else
				{
					str_line = str_line + c;
					width += cGame.charWidth(c, font_id);
				}
			}
			else
			{
				// The last character is handled here so the remaining text is always drawn before
				// the loop exits.
				str_line = str_line + c;
				
				if (width <= maxW)
				{
					if (draw)
						cGame.drawStyledText(g, str_line, x, y, font_id, alignment, minClip, maxClip, -1);
				}
				else
				{
					if (str_new.length() > 0)
					{
						if (draw)
							cGame.drawStyledText(g, str_new, x, y, font_id, alignment, minClip, maxClip, -1);
						
						str_line = str_line.substring(str_new.length() + 1);
						str_line += " ";
						y += line_height + vertical_gap;
						
						if (draw)
							cGame.drawStyledText(g, str_line, x, y, font_id, alignment, minClip, maxClip, -1);
					}
					else if (str_line.lastIndexOf(' ') != -1)
					{
						if (draw)
							cGame.drawStyledText(g, str_line.substring(0, str_line.lastIndexOf(' ')), x, y, font_id, alignment, minClip, maxClip, -1);
						
						str_line = str_line.substring(str_line.lastIndexOf(' ') + 1, str_line.length());
						y += line_height + vertical_gap;
						
						if (draw)
							cGame.drawStyledText(g, str_line, x, y, font_id, alignment, minClip, maxClip, -1);
					}
					else
					{
						if (draw)
							cGame.drawStyledText(g, str_line, x, y, font_id, alignment, minClip, maxClip, -1);
					}
				}
				
				break;
			}
		}
		while (true);
		
		// This returns the y of the line after the last one. With line height 10 and gap 2, two
		// lines from y 0 return 24.
		return (short) (y + line_height + vertical_gap);
	}
	
	
	final static int packArgb(final int upper_byte, final int left_byte, final int right_byte, final int bottom_byte)
	{
		int temp_int = 0;

		// Java bytes are signed, so adding 256 maps -1 to 255 before shifting.
		int final_byte = upper_byte;
		if (final_byte < 0)
			final_byte += 256;
		int combine_int = (final_byte << 24);
		
		final_byte = left_byte;
		if (final_byte < 0)
			final_byte += 256;
		combine_int = combine_int | (final_byte << 16);
		
		final_byte = right_byte;
		if (final_byte < 0)
			final_byte += 256;
		combine_int = combine_int | (final_byte << 8);
		
		final_byte = bottom_byte;
		if (final_byte < 0)
			final_byte += 256;
		temp_int = (combine_int | final_byte);
		
		return temp_int;
	}
	
	
	// reads the offset table at the head of /res/im.bin; the images themselves load on demand
	final static void loadImages() throws Exception
	{
		// Only the first call reads the table; later calls keep the existing offsets.
		if (images == null)
		{
			images = new Image[49];
			
			for (int i = 0; i < 49; i++)
				images[i] = null;
			
			final InputStream inStream = "/res".getClass().getResourceAsStream("/res/im.bin");
			// The count is stored in a byte and must not exceed the 49 slots of images.
			cGame.imageCount = (byte) cGame.readInt(inStream);
			
			imageOffsets = new int[imageCount];
			final byte[] buffer = new byte[4 * imageCount];
			
			inStream.read(buffer);
			
			int index = 0;
			for (int i = 0; i < imageCount; i++)
			{
				// Each offset is a big-endian 32-bit value. The bytes 00 00 01 2C give 300.
				imageOffsets[i] = cGame.packArgb(buffer[index], buffer[index + 1], buffer[index + 2], buffer[index + 3]);
				images[i] = null;
				index += 4;
			}
			
			inStream.close();
		}
	}
	
	
	/**
	 * Requires loadImages to have filled imageOffsets. The stream is reopened on every call.
	 */
	final static void loadImage(int image_index) throws Exception
	{
		final InputStream inStream = "/res".getClass().getResourceAsStream("/res/im.bin");
		byte[] buffer;
		
		if (image_index == 0)
		{
			buffer = new byte[cGame.imageOffsets[image_index]];
			// Data starts after the 4-byte count and 4 bytes per offset. Offsets are end positions
			// within the data, so image 0 spans 0 to offsets[0].
			inStream.skip(imageCount * 4 + 4);
		}
		else
		{
			// Image i spans offsets[i-1] to offsets[i]. With 10 images, offsets[1] 300 and
			// offsets[2] 500, image 2 is 200 bytes and the skip is 44 + 300 = 344.
			buffer = new byte[cGame.imageOffsets[image_index] - cGame.imageOffsets[image_index - 1]];
			inStream.skip(imageCount * 4 + 4 + cGame.imageOffsets[image_index - 1]);
		}
		
		inStream.read(buffer);
		images[image_index] = Image.createImage(buffer, 0, buffer.length);
		inStream.close();
	}
	
	
	final static void loadFrameOffsets() throws Exception
	{
		final InputStream inStream = "/res".getClass().getResourceAsStream("/res/imd.bin");
		cGame.frameCount = (byte) cGame.readInt(inStream);
		
		imdOffsets = new int[frameCount];
		final byte[] buffer = new byte[4 * frameCount];
		
		inStream.read(buffer);
		
		int index = 0;
		for (int i = 0; i < frameCount; i++)
		{
			imdOffsets[i] = cGame.packArgb(buffer[index], buffer[index + 1], buffer[index + 2], buffer[index + 3]);
			index += 4;
		}
		
		inStream.close();
	}
	
	
	final static void loadFrame(int frame_index) throws Exception
	{
		try
		{
			// Slot 21 holds a single frame. The old one is dropped and collected before the next
			// is decoded. If images is still null, the exception is ignored.
			if (images[21] != null)
			{
				images[21] = null;
				System.gc();
			}
		}
		catch (Exception e) {}
		
		InputStream inStream = "/res".getClass().getResourceAsStream("/res/imd.bin");
		// each category has its own block of 12 frames
		switch (cGame.category)
		{
			// Category 1 uses frames 12 to 23 and category 2 uses 24 to 35. Any other category
			// uses 0 to 11, so frameCount must cover the chosen block.
			case 1:
				frame_index += 12;
				break;

			case 2:
				frame_index += 24;
				break;

			default:
				break;
		}

		byte[] buffer;
		
		if (frame_index == 0)
		{
			buffer = new byte[imdOffsets[frame_index]];
			inStream.skip(frameCount * 4 + 4);
		}
		else
		{
			buffer = new byte[imdOffsets[frame_index] - imdOffsets[frame_index - 1]];
			inStream.skip(frameCount * 4 + 4 + imdOffsets[frame_index - 1]);
		}
		
		inStream.read(buffer);
		images[21] = Image.createImage(buffer, 0, buffer.length);
		inStream.close();
		
		cGame.preloadImage(-1);
	}
	
	
	final static void preloadImage(final int image_index) throws Exception
	{
		// Negative or already loaded indices return at once.
		if (image_index >= 0 && images[image_index] == null)
		{
			// these images are not loaded here
			switch (image_index)
			{
				case 4:
					return;
				
				case 6:
					return;
				
				case 7:
					return;
				
				case 11:
					return;
				
				case 32:
					return;
				
				case 33:
					return;
				
				case 34:
					return;
				
				case 35:
					return;
				
				case 36:
					return;
				
				case 40:
					return;

				default:
					break;
			}

			// A failed load is swallowed, and the slot stays null, so drawSprite draws nothing or
			// its fallback shape.
			try
			{
				loadImage(image_index);
			}
			catch (Exception e) {}
		}
		else
			return;
		
		return;
	}
	
	
	final static void releaseImage(final int image_index)
	{
		if (images[image_index] != null)
		{
			images[image_index] = null;
			System.gc();
		}
	}
	
	
	final static short drawSprite(final Graphics g, int image_index, int x, int y, int ref_pixel, final Point2D minClip, final Point2D maxClip, final int clrBackground)
	{
		short WIDTH = 132;
		short HEIGHT = 176;
		
		Point2D minClip_abs = null, maxClip_abs = null;
		
		short frame_col, frame_row;
		frame_col = frame_row = -1;
		
		x += cGame.offsetX;
		y += cGame.offsetY;

		// images 22, 25, 27, 29 and 31 fall back to plain shapes when not loaded
		if (cGame.images[image_index] == null && image_index != 22 && image_index != 25 && image_index != 27 && image_index != 29 && image_index != 31)
			return -1;
		
		if (minClip != null)
			minClip_abs = new Point2D(minClip.x + cGame.offsetX, minClip.y + cGame.offsetY);
		
		if (maxClip != null)
			maxClip_abs = new Point2D(maxClip.x + cGame.offsetX, maxClip.y + cGame.offsetY);

		switch (image_index)
		{
			case 0:
			case 1:
			case 2:
			case 44:
			case 46:
			case 47:
			case 48:
				// This centres the image on the 132x176 screen. A 100x60 image moves by 16 and 58.
				x += 66 - (cGame.images[image_index].getWidth() >> 1);
				y += 88 - (cGame.images[image_index].getHeight() >> 1);
				break;
			
			case 3:
				WIDTH = 25;
				HEIGHT = 25;
				// Cells are numbered four to a column: column = ref_pixel / 4, row = ref_pixel %
				// 4. For example, 6 gives column 1, row 2.
				frame_col = (short) (ref_pixel >> 2);
				frame_row = (short) (ref_pixel % 4);
				break;
			
			case 11:
				WIDTH = 132;
				HEIGHT = 24;
				frame_row = (short) ref_pixel;
				x += 66 - (cGame.images[image_index].getWidth() >> 1);
				break;

			case 12:
				WIDTH = 100;
				HEIGHT = 21;
				frame_row = (short) ref_pixel;
				// x already includes offsetX, so the sprite is centred only when the caller passed
				// x = 0.
				if (x == cGame.offsetX)
					x += 66 - (cGame.images[image_index].getWidth() >> 1);
				break;

			case 13:
				WIDTH = 85;
				HEIGHT = 12;
				frame_row = (short) ref_pixel;
				if (x == cGame.offsetX)
					x += 66 - (cGame.images[image_index].getWidth() >> 1);
				break;

			case 14:
				WIDTH = 132;
				HEIGHT = 23;
				frame_row = (short) ref_pixel;
				x += 66 - (cGame.images[image_index].getWidth() >> 1);
				break;

			case 15:
				WIDTH = 132;
				HEIGHT = 21;
				frame_row = (short) ref_pixel;
				x += 66 - (cGame.images[image_index].getWidth() >> 1);
				break;
			
			case 20:
				WIDTH = 16;
				HEIGHT = 16;
				frame_col = (short) ref_pixel;
				break;
			
			case 16:
				WIDTH = 132;
				HEIGHT = 16;
				frame_row = (short) ref_pixel;
				x += 66 - (cGame.images[image_index].getWidth() >> 1);
				break;
			
			case 22:
				if (cGame.images[image_index] == null)
				{
					// Without the image, only ref_pixel 0 to 2 draw anything: a 38x57 ellipse
					// filled red, blue or green by ref_pixel % 3.
					short row = (short) (ref_pixel / 3);
					final short col = (short) (ref_pixel % 3);
					
					if (row > 0)
						return -1;
					
					switch (col)
					{
						case 0:
							g.setColor(0xFF0000);
							break;
						
						case 1:
							g.setColor(0x0000FF);
							break;
						
						case 2:
							g.setColor(0x00FF00);
							break;
						
						default:
							break;
					}

					short x1 = (short) x;
					short x2 = 132;
					short y1 = (short) y;
					short y2 = 176;
					
					if (x < cGame.offsetX)
					{
						x1 = cGame.offsetX;
						x2 = (short) (132 - (cGame.offsetX - x));
					}
					
					if (y < cGame.offsetY)
					{
						y1 = cGame.offsetY;
						y2 = (short) (176 - (cGame.offsetY - y));
					}
					
					if (x1 + x2 > 132 + cGame.offsetX)
						x2 = (short) (132 + cGame.offsetX - x1);
					
					if (y1 + y2 > 176 + cGame.offsetY)
						y2 = (short) (176 + cGame.offsetY - y1);
					
					if (minClip != null)
					{
						if (x1 < minClip_abs.x)
						{
							x1 = minClip_abs.x;
							x2 = (short) (WIDTH - (minClip_abs.x - x));
						}
						
						if (y1 < minClip_abs.y)
						{
							y1 = minClip_abs.y;
							y2 = (short) (HEIGHT - (minClip_abs.y - y));
						}
					}
					
					if (maxClip != null)
					{
						if (x1 + x2 > maxClip_abs.x)
							x2 = (short) (maxClip_abs.x - x1);
						
						if (y1 + y2 > maxClip_abs.y)
							y2 = (short) (maxClip_abs.y - y1);
					}
					
					g.setClip(x1, y1, x2, y2);
					
					g.fillArc(x, y, 38, 57, 0, 360);
					
					g.setColor(0x000000);
					g.drawArc(x, y, 38, 57, 0, 360);

					return -1;
				}
				
				WIDTH = 38;
				HEIGHT = 57;
				// Loaded cards number three rows per column: ref_pixel 4 gives column 1, row 1,
				// which shifts the sheet by 38 and 57 px.
				frame_col = (short) (ref_pixel / 3);
				frame_row = (short) (ref_pixel % 3);
				
				break;
			
			case 24:
				WIDTH = 15;
				HEIGHT = 25;
				frame_col = (short) ref_pixel;
				break;
			
			case 25:
				if (cGame.images[image_index] == null)
				{
					g.setClip(cGame.offsetX, cGame.offsetY, 132, 176);
					
					g.setColor(0xFF0000);
					g.fillRect(x, y, 30, 10);
					
					g.setColor(0x000000);
					g.drawRect(x, y, 30, 10);
					
					return -1;
				}
				
				WIDTH = 30;
				HEIGHT = 10;
				
				break;
			
			case 26:
				WIDTH = 10;
				HEIGHT = 10;
				frame_row = (short) ref_pixel;
				break;

			case 27:
				if (cGame.images[image_index] == null)
				{
					g.setClip(cGame.offsetX, cGame.offsetY, 132, 176);
					
					g.setColor(0xFF0000);
					g.fillRect(x, y, 109, 149);
					
					g.setColor(0x000000);
					g.drawRect(x, y, 109, 149);
					
					return -1;
				}
				
				break;

			case 28:
				WIDTH = 29;
				HEIGHT = 18;
				frame_col = (short) ref_pixel;
				break;
			
			case 29:
				if (cGame.images[image_index] == null)
				{
					g.setClip(cGame.offsetX, cGame.offsetY, 132, 176);
					
					if (ref_pixel == 0)
						g.setColor(0x595959);
					else
						g.setColor(0xA32950);
					g.fillRect(x, y, 34, 21);
					
					g.setColor(0x000000);
					g.drawRect(x, y, 34, 21);
					
					return -1;
				}
				
				WIDTH = 34;
				HEIGHT = 21;
				frame_row = (short) ref_pixel;
				
				break;

			case 30:
				WIDTH = (short) cGame.images[image_index].getWidth();
				HEIGHT = (short) cGame.images[image_index].getHeight();
				// The caller's x is replaced with a horizontally centred absolute position.
				x = (132 - cGame.images[image_index].getWidth()) / 2 + cGame.offsetX;
				break;

			case 31:
				if (cGame.images[image_index] == null)
				{
					g.setClip(cGame.offsetX, cGame.offsetY, 132, 176);
					
					if (ref_pixel == 0)
						g.setColor(0xCE1306);
					else
						g.setColor(0x06CE06);
					g.fillRect(x, y, 51, 31);
					
					g.setColor(0x000000);
					g.drawRect(x, y, 51, 31);
					
					return -1;
				}
				
				WIDTH = 51;
				HEIGHT = 31;
				frame_row = (short) ref_pixel;
				
				break;

			case 37:
			case 38:
			case 39:
				WIDTH = 40;
				HEIGHT = 23;
				frame_row = (short) ref_pixel;
				break;

			case 40:
				WIDTH = 109;
				HEIGHT = 109;
				frame_row = (short) ref_pixel;
				break;
		}
		
		// clip to the screen and the optional clip rectangle
		short x1 = (short) x;
		// By default the clip is the whole 132x176 screen, and frame -1 means no sheet offset.
		short x2 = WIDTH;
		short y1 = (short) y;
		short y2 = HEIGHT;
		
		// This trims the clip at the screen's left edge. With offsetX 0, x -10 and WIDTH 25, the
		// clip becomes x1 0, width 15.
		if (x < cGame.offsetX)
		{
			x1 = cGame.offsetX;
			x2 = (short) (WIDTH - (cGame.offsetX - x));
		}
		
		if (y < cGame.offsetY)
		{
			y1 = cGame.offsetY;
			y2 = (short) (HEIGHT - (cGame.offsetY - y));
		}

		if (x1 + x2 > 132 + cGame.offsetX)
			x2 = (short) (132 + cGame.offsetX - x1);
		
		if (y1 + y2 > 176 + cGame.offsetY)
			y2 = (short) (176 + cGame.offsetY - y1);
		
		if (minClip != null)
		{
			if (x1 < minClip_abs.x)
			{
				x1 = minClip_abs.x;
				// The width is recomputed from the full cell width, replacing any trim made at the
				// screen edge.
				x2 = (short) (WIDTH - (minClip_abs.x - x));
			}
			
			if (y1 < minClip_abs.y)
			{
				y1 = minClip_abs.y;
				y2 = (short) (HEIGHT - (minClip_abs.y - y));
			}
		}
		
		if (maxClip != null)
		{
			if (x1 + x2 > maxClip_abs.x)
				x2 = (short) (maxClip_abs.x - x1);
			
			if (y1 + y2 > maxClip_abs.y)
				y2 = (short) (maxClip_abs.y - y1);
		}
		
		g.setClip(x1, y1, x2, y2);
		
		// The image is a sprite sheet. Shifting it left by frame_col * WIDTH and up by frame_row *
		// HEIGHT puts the chosen cell at (x, y), and the clip set above shows only that cell. For
		// image 3 with ref_pixel 6, that is column 1, row 2, so the sheet is drawn 25 px left and
		// 50 px up.
		g.drawImage(cGame.images[image_index], x - (frame_col >= 0 ? frame_col * WIDTH : 0), y - (frame_row >= 0 ? frame_row * HEIGHT : 0), 0);
		
		// clrBackground outlines the visible clip rectangle after the image is drawn; it does not
		// fill it.
		if (clrBackground != -1)
		{
			g.setClip(cGame.offsetX, cGame.offsetY, 132, 176);
			g.setColor(clrBackground);
			g.drawRect(x1, y1, x2, y2);
		}
		
		// Like the text routines, this returns x relative to offsetX.
		return (short) (x - cGame.offsetX);
	}
	
}

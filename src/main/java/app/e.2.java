/*
 * Renders text from bitmap font sheets onto a MIDP Graphics and maps source strings to translated
 * ones loaded from resource files. initCanvas records the screen size and setFontImages supplies
 * the small and large sheets; drawString then translates the string, picks a font, and either
 * draws it directly or, for a translation beginning with '[', hands it to drawFormattedString,
 * which reads position, alignment and wrapping from a packed header. drawGlyphs and the measure
 * methods share the static charWidth, charHeight, fontMode and escapeState, so a measure call sets
 * the cell size that the following draw uses.
 */
package app;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class e
{
	private static Canvas canvas;

	private static Image smallFontImage = null;
	private static Image largeFontImage = null;

	/**
	 * Indexed by glyph slot (character code minus 32, minus one more from 'a' on); each entry is
	 * subtracted from the 12-pixel cell width to get the pen advance, so 'A' at slot 33 (value 5)
	 * advances 7 pixels.
	 */
	public static byte smallWidths[] = new byte[]{5, 7, 7, 2, 5, 3, 5, 7, 7, 7, 12, 4, 8, 2, 8, 5, 5, 7, 6, 6, 6, 6, 6, 6, 6, 4, 7, 12, 12, 12, 12, 6,
												  -1, 5, 6, 6, 6, 7, 7, 6, 6, 9, 6, 6, 7, 3, 6, 6, 6, 5, 6, 6, 5, 6, 5, 2, 5, 5, 6, 6, 5, 6,
												  1, -10, 6, 6, 6, 6, 6, 7, 5, 6, 9, 7, 6, 8, 3, 6, 6, 6, 6, 7, 7, 7, 6, 6, 3, 6,
												  6, 6, 5, 5, 4, 12, 12, 12, 12, 3, 12, 12, 4, 8, 6, 12, 12, 12, 12, 12, 12, 12, 12, 12};

	/**
	 * Same layout for the 14-pixel large cell; 'A' at slot 33 holds -1, so it advances 15 pixels.
	 */
	public static byte largeWidths[] = new byte[]{9, 8, 6, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 8, 0, 0, 5, 0, 0, 0, 0, 0, 1, 0, 0, 8, 9, 1, 8, 5, 5,
												  0, -1, 0, 0, 0, 0, 0, 0, 0, 8, 5, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 9,
												  9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 5, 9,
												  9, 9, 8, 4, 8, 8, 5, 8, 5, 10, 0, 6, 9, 9, 9, 9, 9, 9};

	/**
	 * 1 selects smallWidths and 2 selects largeWidths when drawGlyphs advances the pen; any other
	 * value leaves the pen in place.
	 */
	public static int fontMode = 0;

	/**
	 * Cell size of the current font, set by drawString and the measure methods and read by
	 * drawGlyphs and by the wrapping in drawFormattedString.
	 */
	public static int charWidth = 0;
	public static int charHeight = 0;

	/**
	 * drawGlyphs resets the clip to this area, and wrapping uses screenWidth as the right edge.
	 */
	public static int screenHeight = 0;
	public static int screenWidth = 0;

	public static void initCanvas(Graphics g, Canvas c)
	{
		canvas = c;
		screenHeight = canvas.getHeight();
		screenWidth = canvas.getWidth();
	}

	public static void setFontImages(Image small, Image large)
	{
		smallFontImage = small;
		largeFontImage = large;
	}

	private static int countChar(String str, char chr)
	{
		int count = 0;
		for(int i = 0; i < str.length(); i++)
		{
			if(str.charAt(i) == chr)
				count += 1;
		}

		return count;
	}

	/**
	 * Matches are found left to right without overlap, so replacing "aa" in "aaa" gives the
	 * replacement followed by one 'a'.
	 */
	private static String replaceAll(String str, String pattern, String replace)
	{
		int s = 0;
		int e = 0;
		String result = "";

		while((e = str.indexOf(pattern, s)) < str.length() && e > -1)
		{
			result += str.substring(s, e) + replace;
			s = e + pattern.length();
		}

		result += str.substring(s);

		return result;
	}

	/**
	 * Parallel arrays: sourceStrings[i] is translated as translations[i], so both resource files
	 * must list their entries in the same order.
	 */
	private static String[] translations = null;
	private static String[] sourceStrings = null;

	/**
	 * Breaks only at spaces, '\n' or '\r', and the two-character text backslash-n also counts as a
	 * break. A line is cut only once colIndex has passed width at the start of a later character
	 * and a whole word is pending, so lines can run past width and one long word is never split:
	 * "ab cd ef" with width 4 gives "ab" and "cd ef".
	 */
	public static String[] wrapText(String text, int width)
	{
		String orig = replaceAll(text, "\\n", "\n");
		// Every line holds at least one character or ends at a line break, so length + 1 slots suffice.
		String[] temp = new String[orig.length() + 1];
		for(int i = 0; i < temp.length; i++)
		{
			temp[i] = new String(" ");
		}
		String current = new String();
		String word = new String();
		char curChar;

		int tempIndex = 0;
		int prevSpace = 0;
		int colIndex = 0;

		for(int i = 0; i < orig.length(); i++)
		{
			curChar = orig.charAt(i);

			if((colIndex > width) && (!current.equals("")))
			{
				colIndex = 0;
				temp[tempIndex] = current;
				current = "";
				tempIndex += 1;
				word = "";
				// resume scanning right after the last space
				i = prevSpace;
				continue;
			}

			if(curChar == ' ')
			{
				// The space itself then falls through to the else branch and starts the next word,
				// so words after the first keep a leading space.
				current = new StringBuffer().append(current).append(word).toString();
				prevSpace = i;				
				word = "";
			}

			if((curChar == '\n') || (curChar == '\r'))
			{

				if(curChar == '\r')
				{	
					temp[tempIndex] = new StringBuffer().append(current).append(word).toString();
					tempIndex += 1;
					colIndex = 0;
					current = "";
					word = "";
				}

				else if(curChar == '\n')
				{
					temp[tempIndex] = new StringBuffer().append(current).append(word).toString();
					prevSpace = i + 1;				
					tempIndex += 1;
					colIndex = 0;
					current = "";
					word = "";
				}
			}

			else
			{
				word = new StringBuffer().append(word).append(curChar).toString();
				colIndex += 1;
			}			
		}

		// Flushes what remains after the last character, so empty text still yields one empty
		// line.
		temp[tempIndex] = new StringBuffer().append(current).append(word).toString();		
		tempIndex += 1;

		String[] wrapText = new String[tempIndex];
		for(int i = 0; i < wrapText.length; i++)
		{
			wrapText[i] = temp[i];
		}

		return wrapText;
	}

	/**
	 * The first line holds the entry count and each following line one entry. A non-numeric first
	 * line makes parseInt throw out of the method after the stream is closed, and a file that ends
	 * early leaves empty strings for the remaining entries.
	 */
	public static void loadTranslations(String filename)
		throws Exception
	{
		Class c = Class.forName("app.e");
		int stringCount = 0;
		InputStream lang = c.getResourceAsStream(filename);
		DataInputStream dataInput = new DataInputStream(lang);

		try
		{
			stringCount = Integer.parseInt(readLine(dataInput));
			translations = new String[stringCount];

			for(int i = 0; i < translations.length; i++)
			{
				try
				{
					translations[i] = readLine(dataInput);
				}
				catch(Exception e)
				{
					System.out.println("Read Language Data Exception: " + e.toString());
				}
			}
		}
		finally
		{
			if(lang != null)
				lang.close();
		}
	}

	/**
	 * Same format as loadTranslations; entries beginning with '[' carry a six-character formatting
	 * header before the text that lookupTranslation compares.
	 */
	public static void loadSourceStrings(String filename)
		throws Exception
	{
		Class c = Class.forName("app.e");
		int stringCount = 0;

		InputStream lang = c.getResourceAsStream(filename);
		DataInputStream dataInputStream = new DataInputStream(lang);

		try
		{
			stringCount = Integer.parseInt(readLine(dataInputStream));

			sourceStrings = new String[stringCount];

			for(int i = 0; i < sourceStrings.length; i++)
			{
				try
				{
					sourceStrings[i] = readLine(dataInputStream);
				}
				catch(Exception e)
				{
					System.out.println("Read Language Data Exception: " + e.toString());
				}
			}
		}
		finally
		{
			if(lang != null)
				lang.close();
		}
	}

	private static String readLine(DataInputStream d)
	{
		char inputChar = '\n'; 
		String str = "";

		while (true)
		{
			try
			{
				inputChar = (char)d.readByte();
			}
			catch(Exception e)
			{
				System.out.println("err: " + e.toString());
				return str.trim();
			}

			if (inputChar == '\n')
			{
				return str.trim();
			}

			str += inputChar;
		}
	}

	/**
	 * type 1 uses the small 12x18 font, any other value the large 14x13 font. For a formatted
	 * translation the x and y given here are ignored in favour of the header's position.
	 */
	public static void drawString(String str, int x, int y, int type, Graphics g)
	{
		String translated = lookupTranslation(str, true);

		if(translated.startsWith("["))
		{
			drawFormattedString(str, g, type);
			return;
		}

		if(type == 1)
		{
			fontMode = type;
			charWidth = 12;
			charHeight = 18;
			drawGlyphs(smallFontImage, x, y, translated, g);
		}
		else
		{
			charWidth = 14;
			charHeight = 13;
			fontMode = 2;
			drawGlyphs(largeFontImage, x, y, translated, g);
		}
	}

	private static void drawFormattedString(String str, Graphics g, int type)
	{
		str = lookupTranslation(str, true);

		String strSub = null;
		if(str.startsWith("["))
		{
			String tags = str.substring(1);
			// Example: header chars 0x0A, 0x00, 0x50, 0x20 pack to 0x0A005020, giving x 160, y 80,
			// wrapping on and alignment 0, so the text is centred on x = 160.
			int parsedTags = packFourChars(tags);

			// x in the top 12 bits, y in the next 12, bit 5 enables wrapping, bits 6-7 hold the alignment
			int x = parsedTags >> 20;
			int y = (parsedTags >> 8) & 0xfff;
			boolean centre = (((parsedTags & 0x20) == 0x20)?true:false);
			byte align = (byte)((parsedTags & 0xc0) >> 6);

			// Text starts after the '[', the four header characters and one further character.
			strSub = str.substring(6);

			int strWidth = 0;
			fontMode = (type == 1) ? 1 : 2;

			// The measure call also sets charWidth and charHeight, which the wrap arithmetic and
			// drawGlyphs below rely on, so it must run first.
			if(type == 1)
				strWidth = measureSmall(strSub);
			else
				strWidth = measureLarge(strSub);

			switch(align)
			{
			case 0:		// ALIGN_CENTRE
				x -= strWidth / 2;
				break;
			case 2:		// ALIGN_RIGHT
				x -= strWidth;
				break;
			default:
				break;
			}

			if(!centre)
			{
				if(type == 1)
					drawGlyphs(smallFontImage, x, y, strSub, g);
				else
					drawGlyphs(largeFontImage, x, y, strSub, g);
				return;
			}
			else
			{
				// Gap between wrapped lines: 5 pixels for the small font ((18 + 2) / 4) and 3 for
				// the large ((13 + 1) / 4).
				int spaceSize = (charHeight + (charHeight % 4)) / 4;
				int subStrings = 0;

				if(x + strWidth <= screenWidth)
				{
					if(type == 1)
						drawGlyphs(smallFontImage, x, y, strSub, g);
					else
						drawGlyphs(largeFontImage, x, y, strSub, g);
					return;
				}

				int maxWidth = screenWidth - x;
				// maxLength is at least 1, even when x is within charWidth of the screen edge.
				int maxLength = Math.max(1, maxWidth / charWidth);
				String[] subStr = wrapText(strSub, maxLength);
				// Example: with screenWidth 240, x 120 and the small font, maxLength is 10 and a
				// 25-character text gives (25 + 5) / 10 = 3 lines; the loop also stops at the
				// number of lines wrapText produced.
				subStrings = (strSub.length() + (strSub.length() % maxLength)) / maxLength;

				for(int i = 0; i < subStrings && i < subStr.length; i++)
				{
					if(type == 1)
						drawGlyphs(smallFontImage, x, y + i * (charHeight + spaceSize), subStr[i], g);
					else
						drawGlyphs(largeFontImage, x, y + i * (charHeight + spaceSize), subStr[i], g);
				}
				return;
			}
		}
		else
		{
			strSub = str;
			if(type == 1)
				drawGlyphs(smallFontImage, 0, 0, strSub, g);
			else
				drawGlyphs(largeFontImage, 0, 0, strSub, g);
		}
	}

	/**
	 * 1 while the character after a backslash is handled, 0 otherwise; shared by drawGlyphs and
	 * both measure methods, each of which resets it on entry.
	 */
	private static byte escapeState = 0;

	/**
	 * Glyph slot n sits in column n / charsPerCol and row n % charsPerCol of the sheet; each glyph
	 * is drawn by clipping to one cell at the pen and drawing the whole sheet shifted so that cell
	 * lands there. Example: a 180-pixel-high small sheet holds 10 rows, so 'A' (slot 33) comes
	 * from column 3, row 3, with the sheet drawn at (curX - 36, curY - 54).
	 */
	private static void drawGlyphs(Image image, int x, int y, String text, Graphics dest)
	{
		int xOffset = 0;
		int yOffset = 0;

		try
		{
			int glyphPosX = 0;
			int glyphPosY = 0;
			int imageWidth = image.getWidth();
			int charsPerCol = image.getHeight() / charHeight;
			int curX = x;
			int curY = y;
			int strLength = text.length();

			escapeState = 0;

			for(int i = 0; i < strLength; i++)
			{ 
				xOffset = 0;
				yOffset = 0;
				char chr = text.charAt(i);
				int ascii = 0;

				// An escaped backslash draws the backslash glyph (slot 60) and advances like a
				// normal character.
				if((chr == '\\') && (escapeState == 1))
				{
					ascii = chr - 32;
					escapeState = 0;
				}

				else if(escapeState == 1)
				{
					// A positive yOffset raises the glyph above the cell and a positive xOffset
					// moves it left; an unlisted escaped character leaves slot 0.
					switch(chr)
					{
					case ';':
						ascii = 100;
						yOffset = charHeight;
						break;
					case '<':
						ascii = 101;
						yOffset = charHeight;
						xOffset = charWidth / 4;
						break;
					case '=':
						ascii = 102;
						yOffset = charHeight;
						break;
					case '>':
						ascii = 103;
						yOffset = charHeight;
						break;
					case '*':
						ascii = 104;
						yOffset = charHeight;
						xOffset = -1;
						break;

					case '}':
						ascii = 105;

						yOffset = charHeight;
						break;
					case '~':
						ascii = 106;

						xOffset = 1;
						yOffset = charHeight - 4;
						break;
					case '#':
						ascii = 97;
						yOffset = charHeight - 3;
						break;
					case '$':
						ascii = 98;
						yOffset = charHeight - 3;
						break;
					case '%':
						ascii = 99;
						xOffset = charWidth / 5;
						yOffset = charHeight - 3;
						break;
					default:
						break;
					}

					// For these marks the height follows the next character: over A–Z the mark is
					// raised charHeight + 1, over b–z charHeight - 3, and at the end of the text
					// charHeight - 1.
					if((ascii == 97) || (ascii == 98) || (ascii == 99) || (ascii == 0x1b) || (ascii == 0x1c) || (ascii == 100) || (ascii == 0x69) || (ascii == 0x68) || (ascii == 106))
					{
						if(chr == ';')
						{
							yOffset = -(((charHeight / 2) - 1));
							xOffset = charWidth / 4;
						}
						else if(chr == '<')
						{
							yOffset = charHeight - 1;
						}
						else
						{
							if(i < text.length() - 1)
							{
								if((text.charAt(i + 1) > '@') && (text.charAt(i + 1) < '['))
									yOffset = charHeight + 1;
								else if((text.charAt(i + 1) > 'a') && (text.charAt(i + 1) < '{'))
									yOffset = charHeight - 3;									
							}
							else
								yOffset = charHeight - 1;
						}
					}

					else if((chr == '=') || (chr == '>'))
					{
						// Clearing escapeState makes these two advance the pen like normal glyphs.
						yOffset = charHeight / 2 - 10;
						escapeState = 0;
					}
				}

				else if(escapeState == 0)
				{
					if(chr == '\\')
					{
						escapeState++;
						continue;
					}

					ascii = text.charAt(i) - 32;
					// descender letters g, j, p, q, y
					if((ascii == 71) || (ascii == 74) || (ascii == 80) || (ascii == 81) || (ascii == 89))
					{
						yOffset = 0;
					}
				}
				// Slots from 65 ('a') on move down one, so 'a' shares slot 64 with '`' and the
				// escape glyphs 97–106 land on 96–105.
				if(ascii >= 65)
					ascii -= 1;

				int imageHeight = image.getHeight();
				glyphPosX = (ascii / charsPerCol) * charWidth;
				glyphPosY = curY - (ascii % charsPerCol) * charHeight;
				glyphPosX = curX - glyphPosX;

				dest.setClip(curX - xOffset, curY - yOffset, charWidth , charHeight);
				dest.drawImage(image, glyphPosX - xOffset, glyphPosY - yOffset, Graphics.TOP|Graphics.LEFT);

				// Escapes still at state 1 are drawn without moving the pen, so a mark such as
				// backslash-tilde overlays the next character in the same cell.
				switch(escapeState)
				{
				case 0:
					if(fontMode == 1)			// small font
						curX += charWidth - smallWidths[ascii];
					else if(fontMode == 2)		// large font
						curX += charWidth - largeWidths[ascii];
					break;

				case 1:
					escapeState--;
					break;
				}
			}

		}
		catch(Exception e)
		{
			System.out.println("EFont::paintString :- " + e.toString());
		}
		finally
		{
			// The clip is reset here, so it is restored even after an exception.
			dest.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Uses the same slot mapping and escape rules as drawGlyphs: escaped marks other than '=' and
	 * '>' add nothing, and an escaped backslash counts as the backslash glyph. Example: "A "
	 * measures 7 + 7 = 14.
	 */
	public static int measureSmall(String text)
	{
		charWidth = 12;
		charHeight = 18;

		int width = 0;
		int strLength = text.length();
		escapeState = 0;

		for(int i = 0; i < strLength; i++)
		{
			if((text.charAt(i) == '\\') && (escapeState == 1))
			{
				escapeState = 0;
			}
			else if(((text.charAt(i) == '#') || (text.charAt(i) == '*') || (text.charAt(i) == '%') || (text.charAt(i) == '}') || (text.charAt(i) == '~') || (text.charAt(i) == '$') || 
					 (text.charAt(i) == ';') || (text.charAt(i) == '<') || (text.charAt(i) == '=') || (text.charAt(i) == '>')) && (escapeState == 1))
			{
				escapeState = 0;
				if((text.charAt(i) == '=') || (text.charAt(i) == '>'))
					width += charWidth - smallWidths[(text.charAt(i) == '>') ? 102 : 162 - text.charAt(i)];
				continue;
			}
			else if(text.charAt(i) == '\\')
			{
				escapeState = 1;
				continue;
			}
			else
			{
				escapeState = 0;
			}

			if(text.charAt(i) >= 'a')
				width += charWidth - smallWidths[text.charAt(i) - 32 - 1];
			else
				width += charWidth - smallWidths[text.charAt(i) - 32];
		}

		return width;
	}


	/**
	 * Same as measureSmall, with the 14x13 cell and largeWidths.
	 */
	public static int measureLarge(String text)
	{
		charWidth = 14;
		charHeight = 13;

		int width = 0;
		int strLength = text.length();
		escapeState = 0;

		for(int i = 0; i < strLength; i++)
		{
			if((text.charAt(i) == '\\') && (escapeState == 1))
			{
				escapeState = 0;
			}
			else if(((text.charAt(i) == '#') || (text.charAt(i) == '*') || (text.charAt(i) == '%') || (text.charAt(i) == '}') || (text.charAt(i) == '~') || (text.charAt(i) == '$') || 
					 (text.charAt(i) == ';') || (text.charAt(i) == '<') || (text.charAt(i) == '=') || (text.charAt(i) == '>')) && (escapeState == 1))
			{
				escapeState = 0;
				if((text.charAt(i) == '=') || (text.charAt(i) == '>'))
					width += charWidth - largeWidths[(text.charAt(i) == '>') ? 102 : 162 - text.charAt(i)];
				continue;
			}
			else if(text.charAt(i) == '\\')
			{
				escapeState = 1;
				continue;
			}
			else
			{
				escapeState = 0;
			}

			if(text.charAt(i) >= 'a')
				width += charWidth - largeWidths[text.charAt(i) - 32 - 1];
			else
				width += charWidth - largeWidths[text.charAt(i) - 32];
		}

		return width;
	}

	public static String getString(int index)
	{
		// An index past the end gives the empty string.
		if(index >= translations.length)
			return "";
		else
			return translations[index];
	}

	/**
	 * Returns the translation paired with the first exact match, the input itself when nothing
	 * matches, and the empty string when no source strings are loaded.
	 */
	public static String translate(String sourceString)
	{
		if(sourceStrings == null)
			return "";
		for(int i = 0; i < sourceStrings.length; i++)
		{
			if(sourceString.equals(sourceStrings[i]))
			{
				return translations[i];
			}
		}
		return sourceString;
	}

	/**
	 * With disregardFormatted, an entry beginning with '[' matches on its text after the
	 * six-character header, so plain text can map to a formatted translation; otherwise entries
	 * must match whole. Returns the input unchanged when nothing matches or no source strings are
	 * loaded.
	 */
	private static String lookupTranslation(String source, boolean disregardFormatted)
	{
		if(sourceStrings == null)
			return source;
		if(disregardFormatted)
		{
			for(int i = 0; i < sourceStrings.length; i++)
			{
				if(sourceStrings[i].startsWith("["))
				{
					if(source.equals(sourceStrings[i].substring(6)))
					{
						return translations[i];
					}
				}
				else if(source.equals(sourceStrings[i]))
				{
					return translations[i];
				}
			}
		}		
		else
		{
			for(int i = 0; i < sourceStrings.length; i++)
			{
				if(source.equals(sourceStrings[i]))
				{
					return translations[i];
				}
			}
		}
		return source;
	}

	/**
	 * Packs the low byte of each of the first four characters into an int, first character
	 * highest; shorter strings give 0.
	 */
	private static int packFourChars(String str)
	{ 
		int result = 0;
		if(str.length() >= 4)
		{
			for(int i = 0; i < 4; i++)
			{
				char c = str.charAt(i);
				result |= (((int)c) & 0xff) << ((3 - i) * 8);
			}
		}
		return result;
	}

	static
	{
		String[] languageList = new String[]
		{
			"ENGLISH",
			"ITALIAN",
			"SPANISH",
			"CZECH",
			"FRENCH",
			"GERMAN"
		};

		// The Java literal in "AUSW\\~AHLEN" holds a backslash before '~', which drawGlyphs
		// renders as the '~' mark over the following 'A'.
		String[] selectList = new String[]
		{
			"SELECT",
			"SELEZIONA",
			"SELECCIONAR",
			"VYBRAT",
			"CHOISIR",
			"AUSW\\~AHLEN"
		};
	}
}

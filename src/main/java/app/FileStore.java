/*
 * Draws text from bitmap font sheets on a MIDP Canvas and looks up translated strings. Keys and
 * translations are read from resource files into two parallel static arrays, so a key and its
 * translation share an index. drawText translates a string and either draws it at the given point
 * or, when the translation starts with "[", passes it to drawFormattedText, which decodes a packed
 * position and flags header, measures, aligns and optionally wraps. drawGlyphs clips and blits one
 * font-sheet cell per character and advances by per-character widths. All state is static and
 * shared: initGraphics and setFontImages must run before drawing, and the draw and measure methods
 * overwrite charWidth, charHeight, fontMode and escapeState.
 */
package app;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FileStore {
   
	private static Graphics g = null;
	/**
	 * Only read in initGraphics to capture the screen size used for wrapping and for restoring the
	 * clip.
	 */
	private static Canvas c = null;
	
	//Game Font Images
	private static Image smallFontImage = null;
	private static Image largeFontImage = null;
	
	private boolean enabled = false;
	
	//Per-character width reduction for the small game font
	public static byte smallCharWidths[] = {4,3,1,-1,1,6,0,1,2,2,4,-3,0,-1,3,2,2,2,2,2,2,2,2,2,2,2,2,4,4,
											  4,4,2,1,1,2,2,2,3,3,2,2,4,2,2,3,0,2,2,2,2,2,2,2,2,2,0,2,2,2,0,0,0,-3,-3,
											  2,2,2,2,2,4,2,2,5,3,2,4,0,2,2,2,2,3,2,3,2,2,0,2,2,3,-1,-1,4,4,4,4,4,4,4,
											  4,4,4,4,4,-3,4,4,4,4,4,4,4};
	
	//Per-character width reduction for the large game font
	public static byte largeCharWidths[] = {4,5,1,9,9,9,9,4,3,3,9,-2,4,0,6,-2,-1,4,-1,-2,-2,-1,-1,0,-2,-2,9,
			9,9,9,9,9,-2,0,0,0,0,1,1,0,-1,5,2,-1,1,-2,-1,-2,-1,-2,-1,-1,1,-1,-2,-2,-2,-2,
			-1,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,1,1,0,9,
			9,9,2,0,2,3,-3,5,2,3,0,9,9,9,9,9,9,9};
	
	//Selects between small and large font mode
	public static int fontMode = 0;
	//Sprite width of characters
	public static int charWidth = 0;
	//Sprite height of characters
	public static int charHeight = 0;
	
	//Height of the screen in pixels
	public static int screenHeight = 0;
	//Width of the screen in pixels
	public static int screenWidth = 0;
	
	//Translated strings loaded for the selected language
	private static String[] translations = null;
	//Lookup keys for the translated strings
	private static String[] keys = null;
	private int unusedIndex = 0;
	
	/**
	 * 1 while the previous character was a backslash, otherwise 0; drawGlyphs and both measure
	 * methods reset it before scanning.
	 */
	private static byte escapeState = 0;
	
	//Names of the selectable languages
	public static final String[] languageNames = {"ENGLISH","ITALIAN","SPANISH","CZECH","FRENCH","GERMAN"};
	//Translations of the word 'select'
	public static final String[] selectLabels = {"SELECT", "SELEZIONA", "SELECCIONAR", "VYBRAT", "CHOISIR", "AUSW\\~AHLEN"};

	/**
	 * Advance is charWidth minus the entry, indexed by character code minus 32, and minus one more
	 * from 'a' up; e.g. ' ' gives 7 - 4 = 3 px and 'A' (index 33) gives 7 - 1 = 6 px.
	 */
	private static byte unusedCode = (byte) 0xFF;
	
	//Initialize the handles Needed by functions used by this class
	public static void initGraphics(Graphics graphicsContext, Canvas canvasContext) {
			g = graphicsContext;
			c = canvasContext;
			screenHeight = c.getHeight();
			screenWidth = c.getWidth();
	}
	
	//Set the game font images
	public static void setFontImages(Image smallFont, Image largeFont) {
		smallFontImage = smallFont;
		largeFontImage = largeFont;
	}
	
	//Replace the occurences of a substring in a string
	public static String replaceAll(String str, String pattern, String replace) {
		
		// s marks the start of the text not yet copied and e the next match; each match copies the
		// gap plus the replacement, e.g. "a\\nb" with pattern "\\n" becomes "a", a newline, "b".
		int s = 0;
		int e = 0;
		
		int itemCount = 0;
		
		String result = "";

		e = str.indexOf(pattern, e);
		while ((e >= 0) && (e < str.length())) {
			result += str.substring(s, e) + replace;
			
			s = e + pattern.length();
			e = str.indexOf(pattern, s);
			
			itemCount++;
		}
		result += str.substring(s);
		
		return result;
	}
	
	//Wrap a string using the desired char count as wordbreak
	public static String[] wrapText(String text, int wordBreak) {
		
		int wordLength = wordBreak;
		int lineCount = 0;
		
		int f = 0;
		int wordStart = 0;
		int lineIndex = 0;
		
		String line = new String();
		String word = new String();
		
		// Turns the two-character sequence backslash-n into a real line break so it is split
		// below.
		text = replaceAll(text, "\\n", "\n");
		
		// Every line holds at least one character or ends at a line break, so length + 1 slots
		// suffice. The array is then trimmed to the lines actually filled.
		String[] lines = new String[text.length() + 1];
		
		for(int i = 0 ; i < lines.length; i++) {
			lines[i] = new String(" ");
		}
		 
		f = 0;
		
		while (f < text.length()) {
			char ch = text.charAt(f);

			// Once the line exceeds the limit and already holds a finished word, scanning restarts
			// just after the last space and the partial word moves to the next line; with an empty
			// line a single over-long word is kept whole. E.g. wrapText("AB CD", 3) gives "AB" and
			// "CD".
			if (lineCount > wordLength) {
				if (!line.equals("")) {
					//Restart after the last space on a new line
					f = wordStart + 1;
					lines[lineIndex] = line;					
					lineIndex++;
					lineCount = 0;
					line = "";
					word = "";
					continue;
				}
			}
			
			// The space is also appended to word in the else branch below, so it leads the next
			// word and counts toward the line length.
			if (ch == ' ') {
				line += word;
				word = "";
				wordStart = f;
			}
			
			if (ch == '\n' || ch == '\r') {
				// A carriage return ends the line like a newline but leaves wordStart unchanged.
				if (ch == '\r') {
					lines[lineIndex] = line + word;
					lineIndex++;
					lineCount = 0;
					line = "";
					word = "";
				}
				else if (ch == '\n') {
					lines[lineIndex] = line + word;
					wordStart = f + 1;
					lineIndex++;
					lineCount = 0;
					line = "";
					word = "";
				}
			} else {
				word += ch;
				lineCount++;
			}
			f++;
		}
		// Flushes the last partial line, then copies only the filled slots into an array of
		// exactly lineIndex entries.
		lines[lineIndex] = line + word;
		lineIndex++;
		
		String[] formattedLines = new String[lineIndex];
		
		for(int i = 0 ; i < formattedLines.length; i++) {
			formattedLines[i] = lines[i];
		}		
	
		return formattedLines;
	}
	
	//Load the translated strings from a resource file
	public static void loadTranslations(String path) throws Exception {
			// The file holds a count line followed by that many lines, in the same order as the
			// keys file, since translate pairs them by index. If the resource is absent, readLine
			// returns "" and parseInt throws, so the error reaches the caller.
			InputStream is = Class.forName("app.FileStore").getResourceAsStream(path);
			
			DataInputStream dis = new DataInputStream(is);
			
			try {
			translations = new String[Integer.parseInt(readLine(dis))];
			
			for(int i = 0; i < translations.length; i++) {
				try {
					translations[i] = readLine(dis);
				} catch (Exception e) {
					System.out.println("Read Language Data Exception: " + e.toString()); 
				}
			}
			} finally {
				if (is != null) is.close();
			}
	} 
	
	//Load the translation keys from a resource file
	public static void loadKeys(String path) throws Exception {
		InputStream is = Class.forName("app.FileStore").getResourceAsStream(path);
		
		DataInputStream dis = new DataInputStream(is);
		
		try {
		// Keys for formatted text keep their "[" header, which translateText skips when matching.
		keys = new String[Integer.parseInt(readLine(dis))];
		
		for(int i = 0; i < keys.length; i++) {
			try {
				keys[i] = readLine(dis);
			} catch (Exception e) {
				System.out.println("Read Language Data Exception: " + e.toString()); 
			}
		}
		} finally {
			if (is != null) is.close();
		}
	} 
	
	/**
	 * Each byte becomes one char until a newline; trim also drops a trailing carriage return. A
	 * read error or end of stream is treated as a newline, so the text read so far is returned
	 * instead of an exception.
	 */
	public static String readLine(DataInputStream dis) {
        String str = "";
        char ch = '\n';
        
        while(true) {
	    	try { ch = (char)dis.readByte(); } catch(Exception e){ System.out.println("err: "+e.toString()); ch = '\n'; }
            if(ch != '\n') {
            	str += ch;
            } else {
            	return str.trim();
            }
        }
	}
		
	/**
	 * Any fontFlag other than 1 selects the large font. The cell size is set before drawGlyphs
	 * because drawGlyphs computes the sheet's rows from the current values. For a formatted
	 * translation the untranslated text is passed on and x and y are ignored, since the header
	 * carries the position.
	 */
	public static void drawText(String text, int x, int y, int fontFlag, Graphics g) {
		
		String translatedText = translateText(text, true);
		
		if(translatedText.startsWith("[")) {
			drawFormattedText(text, g, fontFlag);
		} else {
			if(fontFlag == 1) {
				fontMode = 1;
				charWidth = 7;
				charHeight = 12;
				drawGlyphs(smallFontImage, x, y, translatedText, g, true, fontFlag);
			} else {
				charWidth = 15;
				charHeight = 13;
				fontMode = 2;
				drawGlyphs(largeFontImage, x, y, translatedText, g, true, fontFlag);
			}
		}		
	}
	
	public static void drawFormattedText(String unformattedString, Graphics g, int fontFlag) {
		
		unformattedString = translateText(unformattedString, true);
		// The measure calls below also set charWidth and charHeight, which the wrap and drawGlyphs
		// rely on.
		fontMode = (fontFlag == 1) ? 1 : 2;
		
		if(unformattedString.startsWith("[")) {
		
			// Header layout: x in bits 31–20, y in bits 19–8, alignment in bits 7–6, wrap in bit
			// 5. E.g. header codes 0x06, 0x40, 0x50, 0x20 give x = 100, y = 80, centred, wrapped.
			// The body starts at index 6, so the character after the four header characters is
			// skipped.
			int info = packBytes(unformattedString.substring(1));
			
			int x = info >> 20;
			int y = (info >> 8) & 0xFFF;
			boolean wrapText = ((info & 0x20) == 0x20);
			byte alignment = (byte) ((info & 0xC0) >> 6);
			
			String str = unformattedString.substring(6);
			
			
			int width = (fontFlag == 1) ? measureSmall(str) : measureLarge(str);
				
				// 0 centres on x, 1 keeps x as the left edge, 2 makes x the right edge; 3 leaves x
				// unchanged.
				switch (alignment) {
					case 0:
						x -= (width / 2);
						break;
					case 1:
						break;
					case 2:
						x -= width;
						break;
				}
				
				if(wrapText) {
					// Gap between wrapped lines: (12 + 0) / 4 = 3 px for the small font and (13 +
					// 1) / 4 = 3 px for the large one.
					int spacing = (charHeight + (charHeight % 4)) / 4;
					
					if(x + width > screenWidth) {
						// Uses the full cell width, not the narrower per-character advance, so
						// lines wrap early; e.g. a 240 px screen with x = 100 in the small font
						// gives 140 / 7 = 20 characters.
						int charLimit = ((int) ((screenWidth - x) / (charWidth)));
						
						String[] lines = wrapText(str, charLimit);

						int numlines = lines.length;
						
						for(int i = 0; i < numlines; i++) {
							if(fontFlag == 1) {
								drawGlyphs(smallFontImage, x, y + (i * (charHeight + spacing)), lines[i], g, true, fontFlag);
							} else {
								drawGlyphs(largeFontImage, x, y + (i * (charHeight + spacing)), lines[i], g, true, fontFlag);
							}
						}
					} else {
						if(fontFlag == 1) {
							drawGlyphs(smallFontImage, x, y, str, g, true, fontFlag);
						} else {
							drawGlyphs(largeFontImage, x, y, str, g, true, fontFlag);
						}
					}
				} else {
					if(fontFlag == 1) {
						drawGlyphs(smallFontImage, x, y, str, g, true, fontFlag);
					} else {
						drawGlyphs(largeFontImage, x, y, str, g, true, fontFlag);
					}
				}
		} else {
			// Untranslated or unformatted text is drawn at the top-left corner.
			String str = unformattedString;
			if(fontFlag == 1) {
				drawGlyphs(smallFontImage, 0, 0, str, g, true, fontFlag);
			} else {
				drawGlyphs(largeFontImage, 0, 0, str, g, true, fontFlag);
			}
		}
	}
	
	public static void drawGlyphs(Image aImage, int aX , int aY , String aText, Graphics g, boolean vCentered, int fontFlag) {
		try {
						
			int center_x = 0, center_y = 0;			
			int glyph_width = 0, glyph_height = 0;			
			int glyph_raw = 0;		
			int num_rows = 0, num_columns = 0;				
			int char_escaped = 0x20;
			int escape_offset_x = 0;
			int escape_offset_y = 0;
			int pen_x = 0, pen_y = 0;
			
			int cursor_x = 0, cursor_y = 0;
						
			int imageWidth = 0, imageHeight = 0;
			
			imageWidth = aImage.getWidth();
			imageHeight = aImage.getHeight();
			
			// These use the cell size already in charWidth and charHeight, before the fontFlag
			// assignments below, so callers must set it for this font first.
			num_columns = imageWidth  / charWidth;
            num_rows    = imageHeight / charHeight;

            if(fontFlag == 1) {
            	charWidth = 7;
            	charHeight = 12;
            } else if (fontFlag == 2) {
            	charWidth = 15;
            	charHeight = 13;
            }

    		pen_x = aX;
            pen_y = aY;
            
            cursor_x = pen_x;
            cursor_y = pen_y;
			
			int msgLength =  aText.length();
            
            escapeState = 0;
            
            for( int i = 0; i < msgLength ; i++ ) {
            	escape_offset_y = 0;
            	escape_offset_x = 0;
            	char_escaped = 0;
            	
            	// An escaped backslash draws the backslash glyph and clears the escape so the
            	// cursor advances.
            	if(aText.charAt(i) == '\\' && escapeState == 1) {
            		char_escaped = aText.charAt(i) - 32;
            		escapeState = 0;
            	} else if(escapeState == 1) {
        				// The character after a backslash picks a mark glyph (codes 97–106) with
        				// an offset from the cursor; a positive offset moves the clip and glyph up
        				// or left.
        				switch(aText.charAt(i)) {
        					case ';':
        						char_escaped = 100;
        						break;
        					case '<':
        						char_escaped = 101;
        						escape_offset_y = charHeight;
        						break;
        					case '=':
        						char_escaped = 102;
        						escape_offset_y = -charHeight;
        						escape_offset_x = 1;
        						break;
        					case '>':
        						char_escaped = 103;
        						escape_offset_y = -2;
        						escape_offset_x = charWidth/4;
        						break;
        					case '*':
        						char_escaped = 104;
        						escape_offset_y = -charHeight;
        						escape_offset_x = -1;
        						break;
        					case '}':
        						char_escaped = 105;
        						escape_offset_y = charHeight - 2;
        						break;
        					case '~':
        						char_escaped = 106;
        						escape_offset_y = charHeight - 2;
        						escape_offset_x = 1;
        						break;
        					case '#':
        						char_escaped = 97;
        						escape_offset_y = charHeight - 2;
        						break;
        					case '$':
        						char_escaped = 98;
        						escape_offset_y = charHeight - 2;
        						break;
        					case '%':
        						char_escaped = 99;
        						escape_offset_y = charHeight - 2;
        						escape_offset_x = charWidth/3;
        						break;
        					default:
        						break;
        				}
        				
        				// ';' and the marks '#', '$', '%', '}', '*', '~' are handled in the
        				// branches below; '=' and '>' get new offsets here and clear the escape so
        				// they advance the cursor like ordinary characters.
        				if(char_escaped != 97 && char_escaped != 98 &&
        				   char_escaped != 99 && char_escaped != 27 &&
        				   char_escaped != 28 && char_escaped != 100 &&
        				   char_escaped != 105 && char_escaped != 104 &&
        				   char_escaped != 106) {
        				
        					if(aText.charAt(i) == '=' || aText.charAt(i) == '>') {
	        					escape_offset_y = (charHeight/2) - 6;
	        					escape_offset_x = (charWidth/3) - 1;
	        					if(fontFlag == 2) {
	        						escape_offset_y = (charHeight/2) - 10;
	            					escape_offset_x = (charWidth/3) - 5;
	        					}
	        					escapeState = 0;
        					}
        				} else if (aText.charAt(i) == ';') {
        					escape_offset_y = -((charHeight/2) - 1);
        					escape_offset_x = charWidth/4;
        				} else if (aText.charAt(i) == '<') {
        					escape_offset_y = charHeight - 1;
        				} else {
        					// A mark is lifted by the full cell height above an uppercase letter,
        					// by two less above letters 'b' to 'z', and by one less at the end of
        					// the string.
        					if ( i < (aText.length() - 1) ) {
		            			if(aText.charAt(i + 1) > '@' && aText.charAt(i + 1) < '['){
		            				escape_offset_y = charHeight - 0;
		            			} else if(aText.charAt(i + 1) > 'a' && aText.charAt(i + 1) < '{'){
		            				escape_offset_y = charHeight - 2;
		            			}
		            		} else {
		            			escape_offset_y = charHeight - 1;
		            		}
        				}
            	} else if(escapeState == 0) {
            		// A backslash draws nothing; it only arms escape mode for the next character.
            		if(aText.charAt(i) == '\\') {
	            		escapeState = 1;
	            		continue;
	            	}
            		char_escaped = aText.charAt(i) - 32;
            		//Characters with descenders (g, j, p, q, y) get no vertical offset
           			if(char_escaped == 71 || char_escaped == 74 || char_escaped == 80 || char_escaped == 81 || char_escaped == 89) {
           				escape_offset_y = 0;
           			}
            	}
            	            	
            
				// Codes from 65 up, which covers 'a' and above and every mark code, move down one
				// slot, matching the '>= a' test in the measure methods.
				if(char_escaped >= 65) char_escaped--;
				
				glyph_raw     = imageHeight / charHeight * charHeight;
				glyph_width   = char_escaped * charHeight / glyph_raw * charWidth;
				glyph_height  = char_escaped * charHeight % glyph_raw;
            
            center_x = cursor_x;
            center_y = cursor_y;
           
            //Locate the glyph in the font sheet, laid out column by column
            glyph_width  = (char_escaped / num_rows) * charWidth;
            // The sheet is laid out column-first, so the image is shifted left by column times
            // charWidth and up by row times charHeight to bring the wanted cell under the clip;
            // for a sheet of 8 rows, 'A' (33) sits in column 4, row 1, giving shifts of 28 and 12
            // px in the small font.
            glyph_height =  cursor_y - ((char_escaped % num_rows) * charHeight);
            
            int desiredX = center_x - glyph_width;
            
            g.setClip(center_x - escape_offset_x , center_y - escape_offset_y, charWidth, charHeight);
            // Anchor 20 is TOP | LEFT, placing the image's top-left corner at the given point.
            g.drawImage(aImage, desiredX - escape_offset_x, glyph_height - escape_offset_y, 20);
            
            // Marks still in escape mode are drawn over their neighbour without moving the cursor;
            // the large font also subtracts a fixed 5 px.
            switch( escapeState ) {
            case 0:
            	if(fontMode == 1)
            		cursor_x += charWidth - smallCharWidths[char_escaped];
            	else if (fontMode == 2) 
            		cursor_x += charWidth - largeCharWidths[char_escaped] - 5;
            	break;
            case 1:
            	escapeState = 0;
            	break;
            	}
           
			}
            
            // Restores the full-screen clip so later drawing is not confined to the last glyph
            // cell.
            g.setClip(0,0,screenWidth,screenHeight);
            
	    }
	    catch( Exception e ) {
	           System.out.println("EFont::paintString :- "+e.toString());
	           g.setClip(0,0,screenWidth,screenHeight);
	    }
    }

	/**
	 * Sums the same advances drawGlyphs uses, e.g. "A " gives 6 + 3 = 9 px; backslashes and the
	 * listed marks after them add nothing. Sets the small cell size as a side effect.
	 */
	public static int measureSmall(String str) {
		charWidth = 7;
		charHeight = 12;
		
		int total = 0;
		
		int msgLength =  str.length();
        
        escapeState = 0;
            
        for( int i = 0; i < msgLength ; i++ ) {
        	if(str.charAt(i) == '\\' && escapeState == 1) {
        		escapeState = 0;
        	} else {
        		if((str.charAt(i) == '#' || str.charAt(i) == '*' || str.charAt(i) == '%' || str.charAt(i) == '}' ||
        				str.charAt(i) == '~' || str.charAt(i) == '$' || str.charAt(i) == ';' || str.charAt(i) == '<' ||
        				str.charAt(i) == '=' || str.charAt(i) == '>')
        				&& escapeState == 1) {    
        			escapeState = 0;
        			continue;
        		}
        		if(str.charAt(i) == '\\') {
            		escapeState = 1;
            		continue;
            	} else {
            		escapeState = 0;
            	}
        	}
        	
        	if(str.charAt(i) >= 'a') {
            		total += charWidth - smallCharWidths[str.charAt(i) - 32 - 1];
        	}
        	else {
            		total += charWidth - smallCharWidths[str.charAt(i) - 32];
        	}
        }
        
        return total;
	}
	
	/**
	 * Same walk as measureSmall with large-font advances minus 5 px, e.g. 'A' gives 15 - 0 - 5 =
	 * 10 px.
	 */
	public static int measureLarge(String str) {
		charWidth = 15;
		charHeight = 13;
		
		int total = 0;
		
		int msgLength =  str.length();
        
        escapeState = 0;
            
        for( int i = 0; i < msgLength ; i++ ) {
        	if(str.charAt(i) == '\\' && escapeState == 1) {
        		escapeState = 0;
        	} else {
        		if((str.charAt(i) == '#' || str.charAt(i) == '*' || str.charAt(i) == '%' || str.charAt(i) == '}' ||
        				str.charAt(i) == '~' || str.charAt(i) == '$' || str.charAt(i) == ';' || str.charAt(i) == '<' ||
        				str.charAt(i) == '=' || str.charAt(i) == '>')
        				&& escapeState == 1) {    
        			escapeState = 0;
        			continue;
        		}
        		if(str.charAt(i) == '\\') {
            		escapeState = 1;
            		continue;
            	} else {
            		escapeState = 0;
            	}
        	}
        	
        	if(str.charAt(i) >= 'a') {
        		
            		total += charWidth - largeCharWidths[str.charAt(i) - 32 - 1] - 5;
        	}
        	else {
        		total += charWidth - largeCharWidths[str.charAt(i) - 32] - 5;
        	}
        }
        
        return total;
	}
	
	/**
	 * Index is a position in the loaded translations; too large returns "", and loadTranslations
	 * must have run first.
	 */
	public static String getString(int index) {
		if(index >= translations.length)
			return "";
		
		return translations[index];
	}
	
	//Returns the translation of the input String if found, if not found return the input string 
	public static String translate(String text) {
		// Returns "" before keys are loaded, unlike translateText, which returns the input.
		if(keys == null) return "";
		
		for(int i = 0; i < keys.length; i++) {
			if(text.equals(keys[i]))
				return translations[i];
		}
		
		return text;
	}
	
	//Returns the translation of the input String if found, if not found return the input string 
		public static String translateText(String text, boolean isFormatted) {
			if(keys == null) return text;
			
			// Formatted keys carry a six-character header, so only the text after it is compared;
			// the returned translation may itself start with a header, which drawText checks for.
			if(isFormatted) {
				for(int i = 0; i < keys.length; i++) {
					if(keys[i].startsWith("[")) {
						if(text.equals(keys[i].substring(6))) {
							return translations[i];
						}
					} else {
						if(text.equals(keys[i]))
							return translations[i];
					}	
				}
			} else {
				for(int i = 0; i < keys.length; i++) {
					if(text.equals(keys[i]))
						return translations[i];
				}
			}
			
			return text;
		}
		
	
	//Packs the first four characters of the string into an int, most significant first
	public static int packBytes(String info) {
		// Only the low byte of each character counts, e.g. "ABCD" gives 0x41424344; fewer than
		// four characters give 0, which decodes as x = 0, y = 0, centred, not wrapped.
		int result = 0;
		
		if(info.length() >= 4) {
			for(int i = 0; i < 4; i++) {
				result |= (info.charAt(i) & 0x0FF) << ((3 - i) * 8);
			}
		}
		return result;
	}
}

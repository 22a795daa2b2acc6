/*
 * Draws text with a bitmap font laid out as a 13 by 6 grid of glyphs, reads the strings for one
 * language from a resource into sTrad, and keeps MIDI or wave players in numbered slots. The
 * constructor works in a fixed order. It picks the language code, loads the font image and derives
 * glyph and spacing sizes from it. It then reads the strings and measures each one's pixel width
 * into iTradSize so that print can align it. Printing by index goes through the alignment
 * overload, then the string overload, which clips and draws one glyph at a time.
 */
package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MultiOutPut {
	int SCREENWIDTH;
	int SCREENHEIGHT;
	int iCharSizeX, iCharSpacingX, iCharSizeY;
	int iCharSpacingY, iDrawCharDeltaSizeX = 0, iDrawCharDeltaSizeY = 0;
	int iSpaceSize = 0;
	Image imFont;

	static final String sGfx = "/gfx/";
	static final int MAXNOFMIDIWAVES = 6;

	InputStream in[] = null;
	Player sp[] = null;
	int _curMusic = -1;

	static final int MAXNOFTRADS = 52;
	int iNofTrads = 0, iTradSize[];
	String sName;
	/**
	 * This field is static, so the code chosen by the latest constructor is shared by all
	 * instances and is what loadTrad reads.
	 */
	static String sLanguage = null;

	public String sTrad[];

	public MultiOutPut(final int sw, final int sh, final int fontIndex, final int dcsx,
			final int lang) {
		imFont = null;
		SCREENWIDTH = sw;
		SCREENHEIGHT = sh;
		iDrawCharDeltaSizeX = dcsx;
		sTrad = new String[MAXNOFTRADS];
		iTradSize = new int[MAXNOFTRADS];
		
		// Indices 0 to 5 each pick a code, and any other value gets the same code as 2.
		if(lang==0)
			sLanguage = "fr";
		else if(lang==1)
			sLanguage = "de";
		else if(lang==2)
			sLanguage = "en";
		else if(lang==3)
			sLanguage = "es";
		else if(lang==4)
			sLanguage = "it";
		else if(lang==5)
			sLanguage = "pt";
		else
			sLanguage = "en";	
		
		
		try  {
			imFont = Image.createImage("/gfx/RegularFont"+fontIndex+".png");
		}
		catch(IOException e)  {
		
			System.out.println("Didnt find the font file RegularFont"+fontIndex+".png)");
		}
		// Glyph size is the image size divided by the grid's 13 columns and 6 rows. Spacing adds
		// the constructor's extra gap, and a space advances half a spaced glyph plus one.
		iCharSizeX = imFont.getWidth() / 13;
		iCharSizeY = imFont.getHeight() / 6;
		iCharSpacingX = iCharSizeX + iDrawCharDeltaSizeX;
		iCharSpacingY = iCharSizeY + iDrawCharDeltaSizeY;
		iSpaceSize = iCharSpacingX / 2 + 1;

		loadTrad();
		

		boolean lastLetterComesFromAChar = false;
		// A string's width is the sum of its advances, and only its last character decides the
		// trim. With glyph width 10 and gap 1, "ab c" measures 11 + 11 + 6 + 11 - 1 = 38.
		for(int i=0;i<iNofTrads;++i) {
			iTradSize[i]=0;
			for(int j=0;j<sTrad[i].length(); ++j) {
				lastLetterComesFromAChar = false;
				if(sTrad[i].charAt(j)==' ')
					iTradSize[i]+=iSpaceSize;
				else {
					lastLetterComesFromAChar = true;
					iTradSize[i]+=iCharSpacingX;
				}
			}
			// drop the extra spacing after the last character
			if(lastLetterComesFromAChar)			
				iTradSize[i]-=iDrawCharDeltaSizeX;			
		}		
		
		
		sp = new Player[MAXNOFMIDIWAVES];
		in = new InputStream[MAXNOFMIDIWAVES];
		System.gc();
	}

	boolean bFileExists(final String sFile) {
		return ((getClass().getResourceAsStream(sFile) != null));
	}

	void cheatPrint(final Graphics g, final int x, final int y, final String str) {
		
		print(g, x, y, str);		
	}

	void freeMusic() {
		// Clean MIDI&wave buffers
		for (int i = 0; i < MAXNOFMIDIWAVES; i++) {
			if (sp[i] != null)
				sp[i].close();
			sp[i] = null;
			try {
				if (in[i] != null)
					in[i].close();
			}
			catch (IOException e) {
			}
		}
		System.gc();
	}

	void loadMidiWaveFile(final String sFile, final boolean bIsMidi, final boolean bIsLoop,
			final int iid) {
		try {
			// iid must be below MAXNOFMIDIWAVES. The player is realized and prefetched here so
			// that startMusic only has to start it. Media and I/O errors are ignored.
			in[iid] = getClass().getResourceAsStream(sFile);

			if (bIsMidi)
				sp[iid] = Manager.createPlayer(in[iid], "audio/midi");
			else
				sp[iid] = Manager.createPlayer(in[iid], "audio/x-wav");

			sp[iid].realize();
			if (bIsLoop)
				sp[iid].setLoopCount(-1);
			else
				sp[iid].setLoopCount(1);
			sp[iid].prefetch();

		}
		catch (MediaException e) {
		}
		catch (IOException e) {
		}
	}

	boolean loadTrad() {
		int nLang = sLanguage.length();
		byte[] bByte = new byte[1], bLang = sLanguage.getBytes();

		iNofTrads = 0;
		InputStream is = getClass().getResourceAsStream("/level/trad.txt");
		boolean bInFile = false;
		try {
			// Seek the correct language
			while (!bInFile) {
				is.read(bByte);
				if (bByte[0] == 91) {
					bInFile = true;
					for (int i = 0; i < nLang; i++) {
						is.read(bByte);
						if (bByte[0] != bLang[i]) {
							i = nLang;
							bInFile = false;
						}
					}
					while (bByte[0] != 93)
						is.read(bByte);
				}
			}

			// now loads all datas
			String temp = "";
			StringBuffer sb = new StringBuffer();

			// skip the end of line
			is.read(bByte);
			is.read(bByte);

			// Collects bytes into temp until the next byte 91 starts another section. On byte 13
			// the following byte is dropped, and the one after it starts the next entry. The
			// finished entry is stored in sTrad, so entries hold no line-break bytes.
			while (bByte[0] != 91) {

				is.read(bByte);
				if (bByte[0] == 13) {
					is.read(bByte);
					is.read(bByte);

					sTrad[iNofTrads] = temp;
					temp = "";
					iNofTrads++;
				}
				if (bByte[0] != 91)
					temp = temp + (char) bByte[0];
			}

			return true;
		}
		catch (IOException e) {
			System.out.println("ERROR: chargement trad.txt");
			return false;
		}
		finally {
			try {
				is.close();
			}
			catch (IOException e) {
			}
		}
	}

	public void print(final Graphics g, final int x, final int y, final int iNTrad, final int iAlign) {
		int ax = 0, ay = 0;
		if ((iAlign & Graphics.RIGHT) != 0)
			ax = SCREENWIDTH - iTradSize[iNTrad];
		if ((iAlign & Graphics.BOTTOM) != 0)
			ay = SCREENHEIGHT - iCharSizeY;
		// The bits are used as in Image2: VCENTER centres across and HCENTER down. Centering is
		// applied after right and bottom, so it wins, and halving uses a shift.
		if ((iAlign & Graphics.VCENTER) != 0)
			ax = (SCREENWIDTH - iTradSize[iNTrad]) >> 1;
		if ((iAlign & Graphics.HCENTER) != 0)
			ay = (SCREENHEIGHT - iCharSizeY) >> 1;
		print(g, ax + x, ay + y, iNTrad);

	}

	public void print(final Graphics g, final int x, final int y, final int iNTrad) {
		print(g, x, y, sTrad[iNTrad]);
	}

	void print(final Graphics g, int x, int y, final String str) {
		final int iTmp = str.length();

		for (int i = 0; i < iTmp; i++) {
			final int c = str.charAt(i);
			boolean bSpace = (c == 32);
			boolean bIsLower = false;

			// px is the glyph's cell, counted row by row across 13 columns. Lower case takes 0 to
			// 25, upper case 26 to 51 and digits 52 to 61, followed by the listed symbols. Any
			// other character keeps its own code. For 'B' (66), px is 27, which gives column 1 and
			// row 2.
			int px = c;
			if (c >= 'a' && c <= 'z') {
				// letters with a descender are drawn 2 pixels lower
				if (c == 'f' || c == 'g' || c == 'p' || c == 'q' || c == 'y') {
					bIsLower = true;
				}

				px = c - 97;
			} else if (c == '#')
				px = 13 * 4 + 10;
			else if (c == '*')
				px = 13 * 4 + 11;
			else if (c == '?')
				px = 13 * 4 + 12;
			else if (c == '!')
				px = 13 * 5;
			else if (c == '.')
				px = 13 * 5 + 1;
			else if (c == ',')
				px = 13 * 5 + 2;
			else if (c == ':')
				px = 13 * 5 + 3;
			else if (c == '/')
				px = 13 * 5 + 4;
			else if (c == '-')
				px = 13 * 5 + 5;
			else if (c == '+')
				px = 13 * 5 + 6;
			else if (c == '(')
				px = 13 * 5 + 7;
			else if (c == ')')
				px = 13 * 5 + 8;
			else if (c == '=')
				px = 13 * 5 + 11;
			else if (c == '"')
				px = 13 * 5 + 12;
			else if (c >= 'A' && c <= 'Z')
				px = c - (65 - 26);
			else if (c >= '0' && c <= '9')
				px = c + 4;
			if (bIsLower)
				y += 2;
			int left = px % 13;
			int top = px / 13;

			// Print character
			if (bSpace == false) {
				// The clip confines drawImage to one glyph cell at (x, y), and the font image is
				// shifted so that the chosen cell lands there.
				g.setClip(x, y, iCharSizeX, iCharSizeY);
				g.drawImage(imFont, x - left * iCharSizeX, y - top * iCharSizeY, 0);
				x += iCharSpacingX;
			} else {
				x += iSpaceSize;
			}

			if (bIsLower)
				y -= 2;

		}
	}

	public void printValue(final Graphics g, final int x, final int y, final int iValue, final int iAlign) {
		int ax = 0, ay = 0;
		int ValueSize = iCharSizeX, iTmp = iValue;
		// The width is one glyph plus one spacing for each extra digit. With glyph 10 and gap 1,
		// 345 loops twice and gives 10 + 2*11 = 32. Negative values skip the loop and are measured
		// as one glyph.
		while (iTmp > 9) {
			iTmp /= 10;
			ValueSize += iCharSpacingX;
		}

		if ((iAlign & Graphics.RIGHT) != 0)
			ax = SCREENWIDTH - ValueSize;
		if ((iAlign & Graphics.BOTTOM) != 0)
			ay = SCREENHEIGHT - iCharSizeY;
		if ((iAlign & Graphics.VCENTER) != 0)
			ax = (SCREENWIDTH - ValueSize) >> 1;
		if ((iAlign & Graphics.HCENTER) != 0)
			ay = (SCREENHEIGHT - iCharSizeY) >> 1;
		cheatPrint(g, ax + x, ay + y, "" + iValue);
	}

	public void printValue(final Graphics g, final int x, final int y, final int iValue) {
		print(g, x, y, "" + iValue);
	}

	void startMusic(final int iId) {
		_curMusic = iId;
		try {
			sp[iId].start();
		}
		catch (MediaException e) {
		}

	}

	void stopMusic(final int iId) {
		_curMusic = -1;
		try {
			if (sp[iId] != null)
				sp[iId].stop();
		}
		catch (MediaException e) {
		}

	}
}

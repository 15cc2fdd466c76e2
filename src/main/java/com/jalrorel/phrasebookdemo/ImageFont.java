package com.jalrorel.phrasebookdemo;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ImageFont { 

	/**
	 * Each table entry packs three fields: code in bits 0-15 (mask 0xFFFF), xPos in bits 16-26 (11
	 * bits, 0..2047) and image index in bits 27-31. For example, 'A' (0x41) at xPos 100 on image 2
	 * is (2<<27)|(100<<16)|0x41.
	 */
	static final int CODE_PACK = 16;
	static final int CODE_PACK_VALUE = (1 << CODE_PACK) - 1;
	static final int POSITION_PACK = 27 - CODE_PACK;
	static final int POSITION_PACK_VALUE = (1 << POSITION_PACK) - 1;
	static final int IMAGE_PACK = 32 - (POSITION_PACK + CODE_PACK);
	static final int IMAGE_PACK_VALUE = (1 << IMAGE_PACK) - 1;
	static final int IMAGE_PACK_OFFSET = POSITION_PACK + CODE_PACK;
	static final int POSITION_PACK_OFFSET = CODE_PACK;
	
	/**
	 * Set by imageCharWidth and read right after by charWidth and drawString. It is static, so all
	 * fonts share it.
	 */
	static int lastCharIndex;

	String fontPath;
	Image[] imageList;
	int spaceWidth, height;
	
	/*
	 * Формат данных шрифта:
	 * XX - количество картинок (байт)
	 * XX[j] - трассировка j-ой картинки (байт)
	 * XX - ширина пробела (байт)
	 * XX - длина таблицы (short)
	 * <Table>[i] - i-ый символ (int):
	 * 	[Unicode символ] 16 бит, [xPos] 11 бит, [индекс картинки] 5 бит
	*/

	void init(DataInputStream in) throws Exception {
		// readByte is signed, so at most 127 images can be declared.
		int len = in.readByte();//количество картинок
		tracing = new int[len];
		imageList = new Image[len];
		//трассировочный массив
		for (int i = 0; i < len; i++)
			tracing[i] = in.readByte();		
		spaceWidth = in.readByte();
		//таблица шрифта
		table = new int[in.readShort()];
		for (int i = 0; i < table.length; i++)
			table[i] = in.readInt();		
	}
	
	/**
	 * Images listed in oldList are released first. Only missing entries of newList are then
	 * loaded. Height comes from newList[0], so a non-null newList must be non-empty.
	 */
	void loadFonts(int[] newList, int[] oldList)
	{
		if(oldList != null)//очищаем старые картинки
			for(int i = 0; i < oldList.length; i++)
				imageList[oldList[i]] = null;
		
		if(newList != null)
		{
			for(int i = 0; i < newList.length; i++)
			{
				int nextIndex = newList[i];
				
				if(imageList[nextIndex] == null)
					imageList[nextIndex] = Game.loadImage(fontPath + nextIndex);
			}
			
			height = imageList[newList[0]].getHeight();
		}

		System.gc();
	}

	/**
	 * The copy shares the table and tracing arrays but gets an empty image array. Its images load
	 * from the new path through loadFonts.
	 */
	ImageFont copyFont(String path) {
		ImageFont font = new ImageFont();
		font.table = table;
		font.tracing = tracing;
		font.height = height;
		font.spaceWidth = spaceWidth;
		font.imageList = new Image[imageList.length];
		font.fontPath = path;
		
		return font;
	}

	int table[], tracing[];

	/**
	 * The loop never returns right, so the last entry is checked up front. If ch is absent, the
	 * result is the nearest lower entry, or 0.
	 */
	int find(char ch) {
		int left = 0, mid, right = table.length - 1;
		//если это последний символ таблицы, сразу возвращаем его
		if((table[right] & CODE_PACK_VALUE) == ch)
			return right;	
		
		while (right - left > 1) {
			mid = left + right >> 1;
			int nextSym = table[mid] & CODE_PACK_VALUE;
			if (nextSym > ch)
				right = mid;
			else
				if(nextSym < ch)
					left = mid;
				else //мы нашли такой же символ
				{
					left = mid; right = mid;
				}
		}
		return left;
	}

	private int imageCharWidth(char ch) {
		int index = find(ch);
		
		int nextChar = table[index];
		//xPos - pos символа в картинке
		int xPos = nextChar >> CODE_PACK & POSITION_PACK_VALUE;
		// xPos marks a glyph's right edge in its image, so the width is the gap to the previous
		// entry. For example, 47 - 40 gives 7. A gap of 0 or less means the glyph starts a new
		// image at 0, so its width is xPos itself; so does the first entry, which has none before.
		int prevXPos = index > 0 ? table[index - 1] >> CODE_PACK & POSITION_PACK_VALUE : 0;
		lastCharIndex = index;
		
		int charWidth = xPos - prevXPos;
		
		if(charWidth > 0)
			return charWidth;
		else
			return xPos;
	}

	public int charWidth(char ch) {
		//Если пробел берем его размер
		if(ch == ' ')
			return spaceWidth;
		
		int nextWidth = imageCharWidth(ch);
		
		int indexImage = table[lastCharIndex] >>> IMAGE_PACK_OFFSET; 
		return nextWidth + tracing[indexImage];
	}

	public int stringWidth(String s) {
		int len = 0, i = s.length();
		for (; --i >= 0;)
			len += charWidth(s.charAt(i));
		return len;
	}	
	
	//стандартный код + длина пробела
	public int stringWidth(String[] word) {
		// Adds one spaceWidth between words. For example, widths 30 and 20 with a space of 4 give
		// 54.
		int len = 0, i = word.length - 1;
		for (; --i >= 0;)
			len += stringWidth(word[i]) + spaceWidth;
		return stringWidth(word[word.length - 1]) + len;
	}
	
	void drawString(String[] word, int x, int y, int anchor) {
		int clipX 		= ScreenCanvas.g.getClipX();
		int clipY 		= ScreenCanvas.g.getClipY();
		int clipWidth 	= ScreenCanvas.g.getClipWidth();
		int clipHeight 	= ScreenCanvas.g.getClipHeight();
		
		if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
			int w = stringWidth(word);
			x -= ((anchor & Graphics.HCENTER) != 0) ? w >> 1 : w;
		}
		
		if ((anchor & (Graphics.VCENTER | Graphics.BOTTOM)) != 0) {
			y -= ((anchor & Graphics.VCENTER) != 0) ? height >> 1 : height;
		}
		
		for(int i = 0; i < word.length; i++)
		{
			String nextWord = word[i];
			if(nextWord.equals(""))
				continue;
			
			int wordLength = nextWord.length();
			
			for (int j = 0; j < wordLength ; j++) {
				char ch = nextWord.charAt(j);
				
				if (ch == ' ') {
					x += spaceWidth;
					continue;
				}
				int nextCharWidth = imageCharWidth(ch);
				int nextChar = table[lastCharIndex];
				
				//xPos - pos символа в картинке
				int xPos = nextChar >> CODE_PACK & POSITION_PACK_VALUE;
				
				// Gives the glyph's left edge in the image. The image is drawn shifted left by
				// this amount and clipped to a single glyph cell. The clip is then restored.
				xPos -= nextCharWidth;//сколько пикселей нужно отъехать влево
				
				int indexImage = nextChar >>> IMAGE_PACK_OFFSET; 
				
				ScreenCanvas.g.clipRect(x, y, nextCharWidth, height);			
	            ScreenCanvas.g.drawImage(imageList[indexImage], x - xPos, y, Graphics.TOP | Graphics.LEFT);
	            ScreenCanvas.g.setClip(clipX, clipY, clipWidth, clipHeight);

				x += nextCharWidth + tracing[indexImage];
			}
			
			// Each word is followed by one spaceWidth, matching stringWidth(String[]).
			x += spaceWidth;
		}
	}
}

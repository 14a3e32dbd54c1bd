package com.ralrevio.common.display;

import android.graphics.Bitmap;
import android.util.Base64;

/**
 * Helper enum for displaying icons. Each enum contains a base-64 encoded bitmap
 * which can be turned into an Android bitmap.
 * 
 *
 */
public enum DisplayIcon {

	BATTERY,			
	CLOCK,			
	HEART,		
	HILL,		
	LAP,	
	LIGHTNING,
	MAP_ARROW,      
	MOUNTAIN,
	MUSIC,		
	PEDAL,		
	QUESTION_MARK,
	SPEEDO,		
	THERMOSTAT,
	UP_ARROW,
	WORKOUT,			
	NONE;
	
	/**
	 * 18 x 12 pixels at 2 bits each is 432 bits, or 54 bytes, which base-64 encodes to the 72
	 * characters each icon string has.
	 */
	public static final int ICON_WIDTH = 18; 
	public static final int ICON_HEIGHT = 12; 
	
	public String encode() {
		String encoded = null; 
		switch (this) {
		
		// 2-Bit Encoded Icons

		case BATTERY:
			// Size: 18x12
			// Encoding: 2-Bit
			encoded = "////////////AwAAwD/////A8///zzz////M8///zzz////M8///DzwAAAD8////////////"; 
			break;
		case CLOCK:
			// Size: 18x12
			// Encoding: 2-Bit
			encoded = "/w8A//8PAAD/P8A/wP/ADz/wA//wDzz8D//Dw/8APzzw/8DAD/z/A/8D/AP8/wAA8P//APD/"; 
			break;
		case HEART:
			// Size: 18x12
			// Encoding: 2-Bit
			encoded = "P8AP8P8AMAD8AwAAAD8AAADwAwAAAP8AAAD8PwAA8P8PAMD//wMA////APz//z/w////z///"; 
			break;
		case HILL:
			// Size: 18x12
			// Encoding: 2-Bit
			encoded = "//////////8/////P/D//z8A////8PD//8AP///A//D/wP8P/8P///AD//8PA////wAAAAAA"; 
			break;
		case LAP:
			// Size: 18x12
			// Encoding: 2-Bit
			encoded = "/z//////w///DwDw/z8AAAzwAwDwADz8w//Dwz//Pzz8///Dw///PzwAAADADwAAAP//////"; 
			break;
		case MAP_ARROW:
			// Size: 18x12
			// Encoding: 2-Bit
			encoded = "////8P///wD///8A/P//AMD//wMA//8DAPD/DwDA////A/z////w////D//////8////////"; 
			break;
		case MOUNTAIN:
			// Size: 18x12
			// Encoding: 2-Bit
			encoded = "/////////w////8/wP///zD8/8MPD/8DAPzwD//wP/zw///Dw////wD///8PAAAAAPD/////"; 
			break;
		case MUSIC:
			// Size: 18x12
			// Encoding: 2-Bit
			encoded = "////////AADw/w8AAP//8P/w/w//D///8P/w/w//D///8A/w/wAPAP8A8AP/P/D/////////"; 
			break;
		case PEDAL:
			// Size: 18x12
			// Encoding: 2-Bit
			encoded = "//8A////8A///8P/8/8///z8//PDz/8/D/z8/zPw8///ww///w8D/////P//PwD8////////"; 
			break;
		case QUESTION_MARK:
			// Size: 18x12
			// Encoding: 2-Bit
			encoded = "VVVVVVVV/19VVX/VX1X1V/1VVVXVX1VV1V9VVVV/VVVV9VVVVVVVVVVV/VdVVdV/VVVVVVVV"; 
			break;
		case SPEEDO:
			// Size: 18x12
			// Encoding: 2-Bit
			encoded = "////////A/z//wD/8//D/w//D/8/PD/8/8DD8P8D/wD/D/wP8D/A/wD/D/8P////////////"; 
			break;
		case LIGHTNING:
			// Size: 18x12
			// Encoding: 2-Bit
			encoded = "//8P////P/z////w////A////w/8//8/APz//z8A/P//P/D////A////D////z/8////8P//"; 
			break;
		case THERMOSTAT:
			// Size: 18x12
			// Encoding: 2-Bit
			encoded = "/w/8////DPz//8/8////wP///w/A////wP///w/8////wP///wPw//8PAPz//wDA//8/AP//"; 
			break;
		case UP_ARROW:
			// Size: 18x12
			// Encoding: 2-Bit
			encoded = "/z/A//8/AMD//8Aw8P8DDw/8D//wD///D//////w////D//////w////D//////w////D///"; 
			break;
		case WORKOUT:
			// Size: 18x12
			// Encoding: 2-Bit
			encoded = "//////8/APD/P/z/8P/wADz8wwMADz8PAMDz8wAAPD88APDwDw/Aw//D/w///wMA////////"; 
			break;
		case NONE:	
			// 72 characters, the same length as the other icons.
			encoded = 
				    "////////////////" + 
				    "////////////////" +
				    "////////////////" +
				    "////////////////" +
					"////////"; 
			break;
		default:
			// Every constant has a case, so this is only reached if a constant is added without
			// one.
			throw new AssertionError("Unexpected enum constant " + this);
		}
		return encoded; 
	}

	/**
	 * Method that turns the encoded icon into a bitmap.  Caller must scale if necessary. 
	 * @return Icon as a bitmap.
	 */
	public Bitmap toBitmap() {
		// Icons are base-64 encoded as 2-bit DisplayColor codes.
		byte[] data = Base64.decode(encode(), Base64.DEFAULT);
		// An empty decode yields null, not a blank bitmap.
		if (data == null || data.length == 0) return null; 
		// Read each two bits and use results.
		DisplayColor[][] colorArray = new DisplayColor[ICON_WIDTH][ICON_HEIGHT];  
		for (int y = 0; y < ICON_HEIGHT; ++y) {
			for (int x = 0; x < ICON_WIDTH; ++x) {
				// Compute byte containing our value.  Each pixel takes two bits,
				// so four pixels share one byte.
				int dataBitOffset  = 2*((ICON_WIDTH*y + x)); 
				int byteIndex      = dataBitOffset >> 3;   
				int bitOffsetInDst = dataBitOffset & 0x7; 				
				byte value         = data[byteIndex];
				int mask           = 0x3 << bitOffsetInDst;
				// Masking leaves only two bits despite the sign-extended byte, so the code is
				// always 0 to 3. Those all map to colors, so fromCode never returns null here.
				int code           = (mask&value) >> bitOffsetInDst; 
				DisplayColor c    = DisplayColor.fromCode(code);
				colorArray[x][y] = c; 
			}
		}

		Bitmap icon = Bitmap.createBitmap(ICON_WIDTH, ICON_HEIGHT, Bitmap.Config.ARGB_8888); 
		for (int y = 0; y < ICON_HEIGHT; ++y) {
			for (int x = 0; x < ICON_WIDTH; ++x) {
				DisplayColor c = colorArray[x][y];
				// Pixels that are not set keep the transparent value a new bitmap starts with.
				if (c != DisplayColor.WHITE) { // All other pixels are transparent 
					icon.setPixel(x, y, c.getAndroidColorCode()); 
				}
			}
		}		 

		return icon;
	}

	/**
	 * Method that turns the encoded icon into a bitmap scaled to the given size.
	 * @return Icon as a bitmap.
	 */
	public Bitmap toBitmap(int width, int height) {
		Bitmap src = toBitmap(); 
		if (src != null) {
			// Returns null when the decoded icon is empty.
			return DisplayBitmapHelper.scaleBitmap(src, width, height); 
		}
		return null; 
	}	

}

/*
 * Turns a uid and a score, each below one billion, into a 13-character code and back. Encryption
 * substitutes each decimal digit through a table row for its place, interleaves the two 32-bit
 * results bit by bit, and packs the 64 bits five at a time into characters of an alphabet;
 * decryption runs those steps in reverse. The alphabet is shuffled once at class load from fixed
 * seeds, so both directions see the same order. Decoding returns -1 for both values when the text
 * is not 13 characters long or holds a character outside the alphabet.
 */
package com.norbelio.encryption;

/**
 * Encodes a uid and a score into a base32 code and decodes it back.
 */
public final class GenerationLibrary {
	public static final boolean DEBUG = false;
	public static final int TOTAL_VALUE_BASE32 = 32;
	public static final int TOTAL_INT_BIT = 32;
	public static final int TOTAL_BPC = 5;
	public static final int TOTAL_CODE = 13;
	public static final int TOTAL_CODE_WITH_CHECKBITS = 15;
	public static final int MAX_RANGE = 1000000000;
	public static final int TOTAL_NUMBER_DIGIT = 10;
	public static final int TOTAL_DIGIT = 9;
	/**
	 * Entry i is 10 to the power i+1, so the digit at place i of n is (n % DIGIT_TABLE[i]) /
	 * (DIGIT_TABLE[i] / 10).
	 */
	public static final int[] DIGIT_TABLE = new int[]{10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};
	public static final int UID = 0;
	public static final int SCORE = 1;
	/**
	 * MASK1 keeps the odd bit positions and MASK2 the even ones, so ORing complementary halves of
	 * two ints swaps every other bit between them.
	 */
	public static final int MASK1 = 0xaaaaaaaa;
	public static final int MASK2 = 0x55555555;
	public static final int SINGLE_BIT_MARK = 1;
	
	/**
	 * Row i maps the decimal digit at place i to a substitute digit; each row is a permutation of
	 * 0 to 9, so decodeNumber can invert it by searching the row.
	 */
	public static final int[][] UID_TABLE = new int[][]{
		{5,2,4,1,7,0,3,9,6,8},
		{2,4,1,7,0,3,9,6,8,5},
		{4,1,7,0,3,9,6,8,5,2},
		{1,7,0,3,9,6,8,5,2,4},
		{7,0,3,9,6,8,5,2,4,1},
		{0,3,9,6,8,5,2,4,1,7},
		{3,9,6,8,5,2,4,1,7,0},
		{9,6,8,5,2,4,1,7,0,3},
		{6,8,5,2,4,1,7,0,3,9},
		{8,5,2,4,1,7,0,3,9,6},
	};
	
	public static final int[][] SOURCE_TABLE = new int[][]{
		{7,4,5,2,3,6,1,8,9,0},
		{4,5,2,3,6,1,8,9,0,7},
		{5,2,3,6,1,8,9,0,7,4},
		{2,3,6,1,8,9,0,7,4,5},
		{3,6,1,8,9,0,7,4,5,2},
		{6,1,8,9,0,7,4,5,2,3},
		{1,8,9,0,7,4,5,2,3,6},
		{8,9,0,7,4,5,2,3,6,1},
		{9,0,7,4,5,2,3,6,1,8},
		{0,7,4,5,2,3,6,1,8,9},
	};
	
	public static long seed1 = 1010002406, seed2 = 501;
	public static int seed3;
	public static char[] BASE32  = {'4', 'H', 'J', 'K', '9', 'R', 'S', '8', 'X', 'U', '6', 'E', '7', 'D', 'G', 'W', '2', 'N', 'A', '3', 'Z', 'B', 'C', 'L', 'F', 'P', 'V', '5', 'Y', 'T', 'Q', 'M'};
	public static String BASE32_STR = null;
	
	static {
		// Shuffle the base32 alphabet deterministically from the seeds
		for (int i = 0; i < BASE32.length; i++) {
			seed1 -= seed2 * i;
			// seed1 stays positive over all 32 steps, losing only 501 times 496 in total, so the
			// index is 0 to 31; at i = 0 it is 1010002406 % 32 = 6.
			int index = (int)(seed1 % BASE32.length);
			char temp = BASE32[index];
			BASE32[index] = BASE32[i];
			BASE32[i] = temp;
			BASE32_STR = new String(BASE32);
		}
	}
	
	private static int[] decryption(String decryText) {
		int uid = -1;
		int score = -1;
		int[] uidAndScore = new int[2];
		uidAndScore[0] = -1; uidAndScore[1] = -1;
		
		try {
			//length 13
			if(decryText.length() == TOTAL_CODE) {
				//decoding 13 bit
				uidAndScore = base32DecodingData32(decryText, BASE32_STR);
				
				// Undoes the interleave: the odd bits of the first int and the even bits of the
				// second rebuild the uid code, and the rest rebuild the score code.
				uid = (uidAndScore[0] & MASK1) | (uidAndScore[1] & MASK2);
				score = (uidAndScore[0] & MASK2) | (uidAndScore[1] & MASK1);
				
				uid = decodeNumber(uid, UID_TABLE);
				score = decodeNumber(score, SOURCE_TABLE);
				
				uidAndScore[UID] = uid; uidAndScore[SCORE] = score;
			}
		} catch (Exception e) {
		}
		return uidAndScore;
	}
	
	private static String encryption(int uid, int score) {
		String encryText = null;
		int code1, code2;
		
		// Out-of-range inputs encode as 0 rather than failing.
		code1 = encodeNumber(uid, UID_TABLE);
		code2 = encodeNumber(score, SOURCE_TABLE);
		
		// Interleave the bits of both codes
		int[] result = new int[2];
		result[0] = (code1 & MASK1) | (code2 & MASK2);
		result[1] = (code1 & MASK2) | (code2 & MASK1);
		
		try {
			encryText = base32Encoding(result, BASE32_STR);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		return encryText;
	}
	
	/**
	 * Substitutes each of the nine decimal digits through its place's row; for example 7 with
	 * UID_TABLE maps place 0 from 7 to 9 and places 1 to 8 from 0 to 2,4,1,7,0,3,9,6, giving
	 * 693071429.
	 */
	private static int encodeNumber(int number, int[][] codeTable) {
		int result = 0;
		int code, digit, code1, digit1;
		
		if (number >= 0 && number < MAX_RANGE) {
			for (int i = 8; i >= 0 ; i--) {
				
				digit = DIGIT_TABLE[i];
				digit1 = digit / 10;
				code = number % digit; //Very important step - avoid overwriting the [number]
				code = code / digit1;
				code1 = codeTable[i][code];
				result += code1 * digit1; 
			}
		}
		
		return result;
	}
	
	private static int decodeNumber(int code, int[][] codeTable) {
		int result = 0;
		int code1, digit, digit1, digit2;
		
		if (code >= 0 && code < MAX_RANGE) {
			for (int i = 8; i >= 0 ; i--) {
				digit = DIGIT_TABLE[i];
				digit1 = digit / 10;
				code1 = code % digit;
				code1 = code1 / digit1;
				
				digit2 = 0;
				for (int j = 0; j < 10; j++) {
					// Keeps the column where the substitute is found; a value absent from the row
					// would leave that digit as 0.
					if (codeTable[i][j] == code1) {
						digit2 = j;
					}
				}
				result += digit2 * digit1;
				
			}
		} else {
			// -1 signals a code outside the nine-digit range.
			result = -1;
		}
		
		return result;
	}
	
	
	private static String base32Encoding(int[] result, String BASE32_STR) {
		StringBuffer sb = new StringBuffer();
		int count = TOTAL_BPC;
		int codeBit = 0;
		int point;
		
		try {
			for(int i = 0; i < result.length; i++) {
				// Walks each int from its top bit down, collecting five bits per character; a
				// finished character is emitted only when the next bit arrives.
				for(int k = TOTAL_INT_BIT-1; k >= 0 ; k--) {
					if(count == 0) {
						sb.append(BASE32_STR.charAt(codeBit));
						codeBit = 0;
						count = TOTAL_BPC;
					}
					
					point = (result[i] & 1 << k) >> k;
					count--;
					codeBit = codeBit | point << count;
				}
			}	
		} catch (Exception e) {
		}
		
		// After 64 bits, twelve characters are out and four bits sit in positions 4 to 1 of
		// codeBit, so this thirteenth character carries a zero low bit.
		sb.append(BASE32[codeBit]);
		
		return sb.toString();
	}
	
	private static int[] base32DecodingData32(String base32Str, String BASE32_STR) {
		StringBuffer sb = new StringBuffer();
		int count = TOTAL_INT_BIT;
		int codeBit = 0;
		int point = 0;
		char[] bitChars;
		
		int cLength = base32Str.length();
		// For 13 characters this is 65 / 32 = 2 ints; the extra bit is dropped.
		int iLength = (cLength * 5) / 32;
	
		int[] allCodes = new int[iLength];
		
		int k = 0;
		bitChars = base32Str.toCharArray();
		
		for(int j = 0; j < bitChars.length; j++) {
			codeBit = BASE32_STR.indexOf(bitChars[j]);
			if(codeBit < 0) {
				throw new IllegalArgumentException(base32Str);
			}
			
			// Here the character straddles two ints: the seventh character gives 2 bits to the
			// first int and 3 to the second, while the thirteenth fills the last 4 bits and, as k
			// then reaches iLength, its padding bit is discarded.
			if(count <= TOTAL_BPC) {
				// Fill the remaining bits of the current int, carry the rest into the next one
				int t = 0;
				while(count > 0) {
	   				point = (codeBit & (int)Math.pow(2, TOTAL_BPC - t - 1)) >> (TOTAL_BPC - t - 1);
	   				allCodes[k] |= point << (count-1);
	   				count--;
	   				t++;
	   			}
				k++;		
				
				if (k < iLength) {
					count = TOTAL_INT_BIT;	
					for(; t < TOTAL_BPC; t++) {
		   				point = (codeBit & (int)Math.pow(2, TOTAL_BPC - t - 1)) >> (TOTAL_BPC - t - 1);
		   				count--;
		   				allCodes[k] |= point << count;
					}
				}
			} else {
				count -= TOTAL_BPC;
				allCodes[k] |= codeBit << count;		
			}
		}
		sb.append(BASE32[codeBit]);
		
		return allCodes;
	}
	
}

package com.norbelio.encryption;

/**
 * Simple substitution cipher mapping digits to characters.
 */
public final class SimpleCipher {
	private static final char[][] cipherChar = {
		{'A','B','C','D','E','F','G','H','I','K'},
		{'V','s','e','Q','E','F','G','z','b','K'},
		{'g','B','P','D','p','F','G','H','l','K'},
		{'A','8','C','P','l','c','G','p','I','z'},
		{'A','l','C','D','F','E','G','h','q','z'},
		{'A','a','C','G','E','F','D','g','q','K'},
		{'A','B','C','D','L','F','G','q','I','w'},
		{'Q','s','o','D','e','F','G','C','q','K'},
		{'B','A','G','D','E','f','C','P','n','m'},
		{'k','K','C','D','Q','F','G','a','j','x'}
	};
	
	SimpleCipher() {}
	
	
	
   /**
    * Maps each digit of the text to a character of the cipher row chosen by the key.
	*@param encryText digits to encrypt
    * @return the encrypted text.
    */
   	private static String encrypt(String encryText, int key) {
   		String text = "";    		
   		if(key > 9 || key < 0) {
   			key = 1;
   		}
   		char[] cipher = cipherChar[key];
   		char[] codes = encryText.toCharArray();
   		
   		for(int i = 0; i < codes.length; i++) {
   			int j = Integer.parseInt(new StringBuffer().append(codes[i]).toString());	
   			text = new StringBuffer(text).append(cipher[j]).toString();
   		}
   		
   		return text;
   	}
	
	private static String decrypte(String text, int cipherKey) {
		String code = "";
		
		if(cipherKey > 9 || cipherKey < 0) {
			cipherKey = 1;
		}
		
		char[] cipher = cipherChar[cipherKey];   		
   		char[] chars = text.toCharArray();
   		
   		for(int i = 0; i < chars.length; i++) {
   			for(int j = 0; j < cipher.length; j++) {
   				if(chars[i] == cipher[j]) {
	   				code = new StringBuffer(code).append(j).toString();
	   				break;
	   			}
   			}
   		}
   		
		return code;
	}

}

/*
 * Converts text into \xHH escapes of its UTF-8 bytes and back again, with hex2Str also keeping
 * plain characters that follow an escape.
 */
package com.drareren.net.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class UnicodeUtils {
	
	/**	 
	* 
	* 调用方法：字符串转16进制
	 */
	public static String str2Hex(String str) throws UnsupportedEncodingException {
		byte[] bytes = str.getBytes("UTF-8");
		BigInteger bi = new BigInteger(1, bytes);
		// Padding to two digits per byte keeps leading zero bytes that the BigInteger value alone
		// would drop; example: "A" gives {0x41}, then "41", then "\x41".
		String temp = bytes.length == 0 ? "" : String.format("%0" + bytes.length * 2 + "x", bi);
	    char[] ctemp = temp.toCharArray();
	    StringBuilder returnHex= new StringBuilder();
	    for(int i=0;i<ctemp.length;i++) {
	    	// i advances twice on each pass, taking two hex digits at a time.
	    	returnHex= returnHex.append("\\x").append(ctemp[i++]).append(ctemp[i]);
	    }
	    return returnHex.toString();
	}
	
	   /**	 
     * 
     * 调用方法：16进制转字符串
     */
    public static String hex2Str(String hexStr) throws UnsupportedEncodingException {	    
	    // 第一步分割字符串
	    String[] array = hexStr.split("\\\\");
	    ArrayList<String> hexArrayTemp = new ArrayList<String>();
	    Map<Integer,String> normalStr = new TreeMap<Integer, String>();
	    for (int i = 0; i < array.length; i++) {
	    	// Each piece after a backslash is "x" plus two hex digits; any characters beyond those
	    	// three are plain text, saved under the piece's index.
	    	if (array[i].length() > 3) {
	    		hexArrayTemp.add(array[i].substring(0,3));
	    		normalStr.put(i, array[i].substring(3));
	    	}else{
	    		hexArrayTemp.add(array[i]);
	    	}    	
		}
	    // Piece 0 is the text before the first backslash, so bytes start at piece 1, and piece i
	    // fills byteArray[i-1].
	    byte[] byteArray = new byte[hexArrayTemp.size()-1];
	    for (int j= 1; j<hexArrayTemp.size(); j++) {
	    	Integer tempInteger = Integer.decode("0" + hexArrayTemp.get(j));
	    	byteArray[j-1] = tempInteger.byteValue();
		}
	    String returnStr = new String(byteArray,"UTF-8");
	    //追加普通字符串
	    Iterator<Integer> iterator = normalStr.keySet().iterator();
	    while (iterator.hasNext()) {
	    	Integer index = iterator.next();
	    	// The insert point is measured from the end, so earlier insertions don't shift it;
	    	// example: "\x41B\x43" decodes to "AC", the trailing "C" gives at=1, and the result is
	    	// "ABC".
	    	int at = returnStr.length() - new String(byteArray, index, byteArray.length - index, "UTF-8").length();
	    	returnStr = returnStr.substring(0, at) + normalStr.get(index) +returnStr.substring(at);
		}
	    return returnStr;
    }
    
}

/*
 * Converts between byte arrays and hex strings: byte2hex writes two uppercase digits per byte, and
 * hexStrToByteArray reads two digits per byte.
 */
package com.solvimex.seating.smartcomfort.Utils;

import java.util.regex.Pattern;

public class Utils {
    public static final String byte2hex(byte[] buffer) {
        String h = "";

        if ( buffer==null )
        {
            throw new IllegalArgumentException("Argument b ( byte array ) is null! ");
        }

        for ( int i = 0; i < buffer.length; i++ )
        {
            // & 0xFF maps negative bytes to 0 to 255, so (byte)-1 gives "ff" and finally "FF", and
            // 0x0A gives "a", which is padded to "0a".
            String temp = Integer.toHexString( buffer[i] & 0xFF );
            if (temp.length() == 1)
            {
                temp = "0" + temp;
            }
            h = h + temp;
        }

        return h.toUpperCase();

    }
    public static byte[] hexStrToByteArray(String data){

        if(data==null){
            return new byte[0];
        }

        if(data.length()==0){
            return new byte[0];
        }

        String pattern="[0-9abcdefABCDEF]*";

        // Null, empty, or any non-hex character all give an empty array rather than an exception.
        if(!Pattern.matches(pattern, data)){
            return new byte[0];
        }

        // Odd-length input drops its last digit: "ABC" gives one byte, 0xAB.
        byte[] byteArray = new byte[data.length() / 2];
        for (int i = 0; i < byteArray.length; i++) {
            byteArray[i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16 );
        }
        return byteArray;
    }
}

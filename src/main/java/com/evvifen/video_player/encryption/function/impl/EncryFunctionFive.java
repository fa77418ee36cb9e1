/*
 * Reversibly stores a string's digits and its other characters apart, together with an octal map
 * of which positions held digits. Encoding packs a header digit, the digits, the non-digits, the
 * map and filler zeros, passes the result through ExtendBase64.encBase, reverses it and inserts
 * three "000" runs. Decoding removes those runs, reverses, decodes, and replays the map to
 * interleave digits and non-digits again. Null content or keys yield "-1", and any other option
 * yields null.
 */
package com.evvifen.video_player.encryption.function.impl;

import com.evvifen.video_player.encryption.EncryConfig;
import com.evvifen.video_player.encryption.function.EncryFunction;
import com.evvifen.video_player.encryption.function.util.EncyptStrUtils;
import com.evvifen.video_player.encryption.function.util.ExtendBase64;

public class EncryFunctionFive implements EncryFunction {
    @Override
    public String encrypt(String content, String encryptKey, String stationaryKey, int option) {
        if(content==null || encryptKey==null ||stationaryKey==null)
        {
            return "-1";
        }
        encryptKey=encryptKey.replaceAll("\\D","");

        if (option==EncryConfig.OPTION.DECODE){
            StringBuilder desBuilder=new StringBuilder();
            // Keeps [0..7), [10..12) and [15..length-3), which removes the "000" runs that
            // encoding placed at output indices 7 to 9, 12 to 14 and the last three.
            desBuilder.append(content,0,7)
                    .append(content,10,12)
                    .append(content,15,content.length()-3);
            //对字符串逆置
            String temporary=desBuilder.reverse().toString();
            String b64Decode=ExtendBase64.encBase(temporary,option);
            // The header digit, 0 to 2, counts the zero bits padded at the front of the map.
            int firstNumber=Integer.parseInt(b64Decode.substring(0,1));
            // Skips the header and five filler zeros at the start and three zeros at the end;
            // "20000012ab03000" gives the body "12ab03".
            String body=b64Decode.substring(6,b64Decode.length()-3);
            // Leading digits are the original digits and trailing digits are the octal map, with
            // the non-digit middle keeping them apart; "12ab03" yields "12", "03" and "ab".
            String coordinate=EncyptStrUtils.getMatchRegexString(body,"^\\d*");
            String parity = EncyptStrUtils.getMatchRegexString(body,"\\d*$");
            String converBody=body.replaceAll("^["+coordinate+"]+","").replaceAll("["+parity+"]+$","");
            //偶数解释为二进制
            StringBuilder behinds=new StringBuilder();
            for (int i=0;i<parity.length();i++){
                char val=parity.charAt(i);
                // Each octal digit expands back to exactly three bits, padded on the left: 3
                // becomes "011" and 0 becomes "000".
                String b=Integer.toBinaryString(Integer.valueOf(val+""));
                int len=b.length();
                StringBuilder num = new StringBuilder();
                if (len<3){
                    for (int s=len;s<3;s++){
                        num.append("0");
                    }
                }
                num.append(b);
                behinds.append(num.toString());
            }
            // Dropping the header's count of bits leaves one bit per original character: "000011"
            // minus two bits is "0011".
            String parityPreBinary=behinds.substring(firstNumber);
            StringBuilder stringBuilder = new StringBuilder();
            int conNumberIndex=0;
            int conStrIndex=0;
            // A 1 bit takes the next digit and a 0 bit the next non-digit, so "0011" with "12" and
            // "ab" rebuilds "ab12".
            for(int k=0;k<parityPreBinary.length();k++){
                if (Integer.valueOf(parityPreBinary.charAt(k)+"")==1){
                    stringBuilder.append(coordinate.charAt(conNumberIndex)) ;conNumberIndex++;
                }
                else {
                   stringBuilder.append(converBody.charAt(conStrIndex)); conStrIndex++;
                }
            }
            return stringBuilder.toString();
        }
        else if (option==EncryConfig.OPTION.ENCODE){
            //数字在前，其余字符居中，每位是否数字记为二进制，三位一组以八进制数字放在末尾
            StringBuilder coordinate=new StringBuilder();
            StringBuilder converBody=new StringBuilder();
            StringBuilder behinds=new StringBuilder();
            // For "ab12", digits collect into "12", other characters into "ab", and the position
            // map becomes "0011".
            for (int i=0;i<content.length();i++){
                char val=content.charAt(i);
                boolean isNumber=val>='0' && val<='9';
                (isNumber ? coordinate : converBody).append(val);
                behinds.append(isNumber ? "1" : "0");
            }
            // Pads the map to a multiple of three bits: 4 bits need 2 leading zeros, giving
            // "000011", and a length already divisible by 3 needs none.
            int firstNumber=(3-behinds.length()%3)%3;
            behinds.insert(0,EncyptStrUtils.repeat("0",firstNumber));
            StringBuilder parity=new StringBuilder();
            for (int k=0;k<behinds.length();k+=3){
                // Each three-bit group becomes one octal digit, so "000" and "011" give "03".
                parity.append(Integer.parseInt(behinds.substring(k,k+3),2));
            }
            // "ab12" packs as "2" + "00000" + "12" + "ab" + "03" + "000", which is the order
            // decoding reads back.
            String packed=firstNumber+EncyptStrUtils.repeat("0",5)+coordinate+converBody+parity+EncyptStrUtils.repeat("0",3);
            //对字符串逆置，再按解密时跳过的位置补位
            String temporary=new StringBuilder(ExtendBase64.encBase(packed,option)).reverse().toString();
            StringBuilder desBuilder=new StringBuilder();
            // The runs go after 7 and 9 characters of the reversed text and at its end, where
            // decoding cuts; that text needs at least 9 characters or append throws.
            desBuilder.append(temporary,0,7).append("000")
                    .append(temporary,7,9).append("000")
                    .append(temporary,9,temporary.length()).append("000");
            return desBuilder.toString();
        }
        return null;
    }
}

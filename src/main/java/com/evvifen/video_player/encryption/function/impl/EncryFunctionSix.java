/*
 * Reversibly scrambles content. Encoding passes it through ExtendBase64.encBase, reverses the
 * text, follows each of its first eight characters with copies of itself (32 filler characters in
 * total), and substitutes every character that is a key of the mapping table. Decoding substitutes
 * back, picks the eight kept characters out of the first 40, appends the rest, reverses and
 * decodes. Null content or keys return "-1", and any other option returns null.
 */
package com.evvifen.video_player.encryption.function.impl;

import com.evvifen.video_player.encryption.EncryConfig;
import com.evvifen.video_player.encryption.function.EncryFunction;
import com.evvifen.video_player.encryption.function.util.EncyptStrUtils;
import com.evvifen.video_player.encryption.function.util.ExtendBase64;

import java.util.HashMap;
import java.util.Iterator;

public class EncryFunctionSix implements EncryFunction {
    @Override
    public String encrypt(String content, String encryptKey, String stationaryKey, int option) {
        if(content==null || encryptKey==null ||stationaryKey==null)
        {
            return "-1";
        }
        // The table is rebuilt on every call; a character that is not one of its keys passes
        // through unchanged in both directions.
        HashMap<String, String> contrastTable = getContrastTable(); //获取映射表
        encryptKey=encryptKey.replaceAll("\\D","");
        if (option==EncryConfig.OPTION.DECODE){
            StringBuilder stringBuilder = new StringBuilder();
            for (int i=0;i<content.length();i++){
                String ch=String.valueOf(content.charAt(i));
                // The reverse lookup scans every entry for each character, mapping a substituted
                // value back to its key.
                String flagCh = searchMap(contrastTable, ch); //找出key
                if (flagCh!=null){
                    ch = flagCh;
                }
                stringBuilder.append(ch);
            }
            StringBuilder desBuilder=new StringBuilder();
            // Gaps are |3 - i| for i from 0 to 6, that is 3, 2, 1, 0, 1, 2, 3, which sum to 12;
            // the last gap takes the rest of 32, which is 20.
            int distribution=32;
            int scoreIndex=0;
            int currAt=0;
            for (int i=0;i<8;i++){
                int erWei=0;
                if (i==7){
                    erWei=distribution-scoreIndex;
                }
                else {
                    erWei=Math.abs(8-5-i);
                }
                // The kept characters therefore sit at indices 0, 4, 7, 9, 10, 12, 15 and 19, and
                // the read position ends at 19 + 1 + 20 = 40.
                desBuilder.append(stringBuilder.substring(currAt,currAt+1)) ;
                // 取一位后跳过 erWei 位
                currAt=currAt+1+erWei;
                scoreIndex+=erWei;
            }
            // Everything from index 40 on is the untouched tail; input shorter than 40 characters
            // makes substring throw.
            desBuilder.append(stringBuilder.substring(40));
            String desString=desBuilder.reverse().toString();
            String desEncodeString=ExtendBase64.encBase(desString,option);
            //  统一右匹配trim
            return EncyptStrUtils.rtrimLikePhp(desEncodeString);
        }
        else if (option==EncryConfig.OPTION.ENCODE){
            String desString=new StringBuilder(ExtendBase64.encBase(content,option)).reverse().toString();
            StringBuilder desBuilder=new StringBuilder();
            int distribution=32;
            int scoreIndex=0;
            for (int i=0;i<8;i++){
                // Uses the same gap sequence as decoding, so the 8 kept characters plus 32 copies
                // fill exactly the first 40 output characters; the reversed text needs at least 8
                // characters.
                int erWei=i==7 ? distribution-scoreIndex : Math.abs(8-5-i);
                // 放一位后补 erWei 位（解密时跳过）
                desBuilder.append(desString,i,i+1).append(EncyptStrUtils.repeat(desString.substring(i,i+1),erWei));
                scoreIndex+=erWei;
            }
            desBuilder.append(desString.substring(8));
            StringBuilder stringBuilder = new StringBuilder();
            for (int i=0;i<desBuilder.length();i++){
                String ch=String.valueOf(desBuilder.charAt(i));
                String flagCh = contrastTable.get(ch); //按映射表替换
                stringBuilder.append(flagCh!=null ? flagCh : ch);
            }
            return stringBuilder.toString();
        }
        return null;
    }
    // 映射表
    private HashMap<String, String> getContrastTable(){
        HashMap<String,String> hashMap=new HashMap<>();
        hashMap.put("0","B");hashMap.put("1","q");hashMap.put("2","r");hashMap.put("3","C");hashMap.put("4","w");hashMap.put("5","x");hashMap.put("6","V");hashMap.put("7","e");hashMap.put("8","f");hashMap.put("9","D");hashMap.put("a","9");hashMap.put("b","4");hashMap.put("c","5");hashMap.put("d","7");hashMap.put("e","m");hashMap.put("f","n");hashMap.put("g","o");hashMap.put("h","H");hashMap.put("i","I");hashMap.put("j","N");hashMap.put("k","O");hashMap.put("l","P");hashMap.put("m","Q");hashMap.put("n","R");hashMap.put("o","S");hashMap.put("p","U");hashMap.put("q","X");hashMap.put("r","L");hashMap.put("s","M");hashMap.put("t","a");hashMap.put("u","b");hashMap.put("v","F");hashMap.put("w","c");hashMap.put("x","d");hashMap.put("y","g");hashMap.put("z","h");hashMap.put("A","i");hashMap.put("B","j");hashMap.put("C","y");
        hashMap.put("D","z");hashMap.put("E","k");hashMap.put("F","l");hashMap.put("G","6");hashMap.put("H","G");hashMap.put("I","A");hashMap.put("J","p");hashMap.put("K","s");hashMap.put("L","t");hashMap.put("M","u");hashMap.put("N","J");hashMap.put("O","K");hashMap.put("P","v");hashMap.put("Q","W");hashMap.put("R","0");hashMap.put("S","Y");hashMap.put("T","Z");hashMap.put("U","2");hashMap.put("V","3");hashMap.put("W","E");
        hashMap.put("X","T");hashMap.put("Y","8");hashMap.put("Z","1");
        return hashMap;
    }
    // 反向从映射表搜索
    private String searchMap(HashMap<String,String> contrastTable,String searchVal){
        Iterator<String> iterator = contrastTable.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = contrastTable.get(key);
            if (value.equals(searchVal)){
                return key;
            }
        }
        return null;
    }

}

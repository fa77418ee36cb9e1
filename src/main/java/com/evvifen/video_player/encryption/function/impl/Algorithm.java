/*
 * Chains the numbered transforms into one reversible encoding. Encoding runs transforms 5, 6 and 7
 * in that order, then records those numbers in the result by inserting ENCRYPT_SORT characters at
 * fixed spots. Decoding reads the markers back, removes them and runs the matching transforms in
 * reverse order: 7, 6, then 5. If the marker at index 13 maps to 0, 1 or 2, the whole input goes
 * to EncryFunctionOne instead. Each step receives the Base64-decoded STATIONARY_KEY together with
 * the caller's key.
 */
package com.evvifen.video_player.encryption.function.impl;

import com.evvifen.video_player.encryption.EncryConfig;
import com.evvifen.video_player.encryption.function.EncryFunction;
import com.evvifen.video_player.encryption.function.util.Base64Utils;

import java.util.Random;

public class Algorithm implements EncryFunction.MainEncryption {

    /**
     * @param option EncryConfig.OPTION.ENCODE [加密] || 其他 [解密]*/
    @Override
    public String mainEntranceEncrypt(String content, String encryptKey, int option) {
        String resourceStr=content;
        String desEncode=null;
        // Index i holds transform number i, so a digit read back from a marker selects its
        // transform directly; slot 0 is null and the null checks skip it.
        EncryFunction[] encryObjects = new EncryFunction[]{
                null,
                new EncryFunctionOne(),
                new EncryFunctionTwo(),
                new EncryFunctionThree(),
                new EncryFunctionFour(),
                new EncryFunctionFive(),
                new EncryFunctionSix(),
                new EncryFunctionSeven()
        };
        if (option == EncryConfig.OPTION.ENCODE){   //加密判断机制 5 + 6 + 7
            // This order fixes the encoding order and, through the markers, the reverse decoding
            // order.
            int[] calculateResultArr={5,6,7};
            int calculateResult=0;
            for (int i=0;i<calculateResultArr.length;i++){
                int randomPicked=calculateResultArr[i];
                calculateResult+=randomPicked;
                if (i==calculateResultArr.length-1 && calculateResult<1){  //保证最末一个数相加后大于 0  引用数组位置一致
                    randomPicked=new Random().nextInt(3)+5;
                    calculateResultArr[i]=randomPicked; // 参数数组重新赋值
                }
                EncryFunction function=encryObjects[randomPicked];
                if (function!=null){
                    // Each step's output is the next step's input, so the result is
                    // Seven(Six(Five(content))).
                    resourceStr=function.encrypt(resourceStr,encryptKey, Base64Utils.decode(EncryConfig.STATIONARY_KEY),option);
                }
            }
            StringBuilder desBuilder=new StringBuilder();
            // With r as the chained result, the output is r[0], the marker for 1, r[1..2], the
            // marker for 5, r[3..5], the marker for 6, r[6..9], the marker for 7, then r[10..].
            // The markers land at output indices 1, 4, 8 and 13, and r needs at least 10
            // characters or append throws.
            desBuilder.append(resourceStr,0,1)
                      .append(EncryConfig.ENCRYPT_SORT[1])
                      .append(resourceStr,1,3)
                      .append(EncryConfig.ENCRYPT_SORT[calculateResultArr[0]])
                      .append(resourceStr,3, 6)
                      .append(EncryConfig.ENCRYPT_SORT[calculateResultArr[1]])
                      .append(resourceStr,6, 10)
                      .append(EncryConfig.ENCRYPT_SORT[calculateResultArr[2]])
                      .append(resourceStr,10,resourceStr.length());
            desEncode=desBuilder.toString();
        }
        else {   //解密判断机制  1 + 随机加密算法 + 其他
            String crossWords = new String(EncryConfig.ENCRYPT_SORT);
            StringBuilder temporary=new StringBuilder();
            // Drops the characters at indices 1, 4, 8 and 13, the spots encoding filled with
            // markers, which leaves the chained result; content needs at least 14 characters.
            temporary.append(content,0,1).append(content,2,4)
                    .append(content,5,8)
                    .append(content,9,13 )
                    .append(content, 14,content.length());

            // Reads the markers in reverse: index 13 gives 7, index 8 gives 6 and index 4 gives 5,
            // so decoding undoes Seven first and Five last.
            int[] desDecodeArr={
                    crossWords.indexOf(content.substring(13,14)),
                    crossWords.indexOf(content.substring(8,9)),
                    crossWords.indexOf(content.substring(4,5))
            };
            // A first digit of 0, 1 or 2 sends the full, unstripped content to EncryFunctionOne's
            // decode path, which passes it to CtoDecrytion.
            if (desDecodeArr[0]==0 || desDecodeArr[0]==1 || desDecodeArr[0]==2){
                desEncode=encryObjects[1].encrypt(content, encryptKey, Base64Utils.decode(EncryConfig.STATIONARY_KEY), option);
            }
            else {
                String decodeWord = temporary.toString();
                for (int j=0;j<desDecodeArr.length;j++){
                    // A digit naming transform 3 or 4 leaves the word unchanged, because those
                    // steps return their input.
                    EncryFunction function=encryObjects[desDecodeArr[j]];
                    if (function!=null){
                        decodeWord=function.encrypt(decodeWord, encryptKey, Base64Utils.decode(EncryConfig.STATIONARY_KEY), option);
                    }
                }
                desEncode =  decodeWord;
            }
        }
        return desEncode;
    }
}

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
            desBuilder.append(content,0,7)
                    .append(content,10,12)
                    .append(content,15,content.length()-3);
            //对字符串逆置
            String temporary=desBuilder.reverse().toString();
            String b64Decode=ExtendBase64.encBase(temporary,option);
            int firstNumber=Integer.parseInt(b64Decode.substring(0,1));
            String body=b64Decode.substring(6,b64Decode.length()-3);
            String coordinate=EncyptStrUtils.getMatchRegexString(body,"^\\d*");
            String parity = EncyptStrUtils.getMatchRegexString(body,"\\d*$");
            String converBody=body.replaceAll("^["+coordinate+"]+","").replaceAll("["+parity+"]+$","");
            //偶数解释为二进制
            StringBuilder behinds=new StringBuilder();
            for (int i=0;i<parity.length();i++){
                char val=parity.charAt(i);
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
            String parityPreBinary=behinds.substring(firstNumber);
            StringBuilder stringBuilder = new StringBuilder();
            int conNumberIndex=0;
            int conStrIndex=0;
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
        return null;
    }
}

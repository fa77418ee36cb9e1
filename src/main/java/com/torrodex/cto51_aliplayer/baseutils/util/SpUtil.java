/*
 * Stores the player's chosen quality in the private preferences file named by SP_NAME, through one
 * shared instance. Each getter reads with a default of -1 or "HD", and each setter writes one key
 * via apply, which saves asynchronously.
 */
package com.torrodex.cto51_aliplayer.baseutils.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtil {

    public final static String SP_NAME = "sp_config";
    private SharedPreferences sp;
    /**
     * One editor is created in the constructor and reused by every setter.
     */
    private SharedPreferences.Editor editor;

    private static SpUtil instance;
    public SpUtil(Context context){
        sp=context.getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
        editor=sp.edit();
    }

    /**
     * Double-checked creation: only the first caller's Context opens the preferences, and later
     * Context arguments are ignored. The public constructor still allows separate instances over
     * the same file.
     */
    public static SpUtil getInstance(Context context){
        if(instance==null){
            synchronized (SpUtil.class){
                if (instance==null){
                    instance=new SpUtil(context);
                }
            }
        }
        return instance;
    }

    public int getDefinations(){
        return sp.getInt("definations",-1);
    }

    /**
     * The Tencent quality, kept apart from the Aliyun track index: -1 nothing stored, 0 "HD".
     */
    public int getTxDefinations(){
        return sp.getInt("txDefinations",-1);
    }

    public String getDefinationsName(){
        return sp.getString("definationsName","HD");
    }

    public void setDefinations(int defination){
        editor.putInt("definations",defination).apply();
    }
    public void setTxDefinations(int defination){
        editor.putInt("txDefinations",defination).apply();
    }
    public void setDefinationsName(String defination){
        editor.putString("definationsName",defination).apply();
    }
}

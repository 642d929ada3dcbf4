package com.velrelin.yuwei.util;

import android.content.Context;
import android.text.TextUtils;

public class ResourceUtil {
    private static ResourceUtil mResourceUtil;

    /**
     * Lazy singleton without synchronization; the first caller's context determines the instance
     * for the process.
     */
    public static ResourceUtil getInstance(Context ctx){
        if(mResourceUtil == null){
            mResourceUtil = new ResourceUtil(ctx);
        }
        return mResourceUtil;
    }

    private ResourceUtil(Context ctx){
        // Holding the application context keeps an Activity passed in from being retained.
        mCtx = ctx.getApplicationContext();
    }

    private Context mCtx;

    public int getDrawableByName(String resourceName){
        if(!TextUtils.isEmpty(resourceName)){
            // Every ".png" occurrence is removed, not just a suffix. getIdentifier returns 0 when
            // no drawable with that name exists in com.velrelin.yuwei.
            resourceName = resourceName.replace(".png", "");
        }
        return mCtx.getResources().getIdentifier(resourceName, "drawable", "com.velrelin.yuwei");
    }

}

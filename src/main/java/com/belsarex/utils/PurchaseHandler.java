package com.belsarex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Functions for dealing with purchases and accounts and such
 *
 */
public final class PurchaseHandler {

    /**
     * set a specific item as bought and paid for
     * @param item
     * @param ctx
     */
    public static void setItemPurchased(String item, Context ctx){
        //where is the string res?
        SharedPreferences settings = ctx.getSharedPreferences("instakiller", 0);
        // Key is "purchase_" plus the item name, in the "instakiller" file, private mode.
        // getItemPurchased must use the same file and prefix.
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("purchase_" + item, true);
        // commit() writes synchronously, so the flag is stored before this returns.
        editor.commit();
    }

    /**
     * get whether item has been purchased
     * @param item
     * @param ctx
     * @return
     */
    public static boolean getItemPurchased(String item, Context ctx){
        //where is the string res?
        SharedPreferences settings = ctx.getSharedPreferences("instakiller", 0);
        // Items never marked count as not purchased.
        return settings.getBoolean("purchase_" + item, false);
    }
}

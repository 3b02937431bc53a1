/*
 * Keeps the set of account names entered at login as one string set in a private preferences file.
 * Each add reads the whole set, adds the name, and writes the set back.
 */
package com.peltevan.mtsdk.common;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * The accounts that have logged in on this device, offered again by the login screen.
 */
public class SPUtil {
    private static final SPUtil instance = new SPUtil();
    private static final String PREFS = "mtsdk_accounts";
    private static final String KEY = "history";

    public static SPUtil getInstance() {
        return instance;
    }

    public void addAccount(Context context, String account) {
        Set<String> accounts = getAccounts(context);
        // Set semantics make adding a name that is already stored a no-op.
        accounts.add(account);
        // commit writes synchronously, so a getAccounts call right after sees the new name.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(KEY, accounts).commit();
    }

    public Set<String> getAccounts(Context context) {
        // Copies the stored set, because the set that getStringSet returns must not be changed.
        // Callers can edit the copy freely.
        return new HashSet<String>(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet(KEY, new HashSet<String>()));
    }
}

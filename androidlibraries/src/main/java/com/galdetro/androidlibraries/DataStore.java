/*
 * Mirrors a string map to and from a SharedPreferences store: writeData replaces the stored
 * contents with the given map, and readData returns every stored entry as a string.
 */
package com.galdetro.androidlibraries;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DataStore {
    private SharedPreferences prefs;

    public DataStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public void writeData(HashMap<String, String> data) {
        Set<String> keySet = data.keySet();
        Iterator<String> itr = keySet.iterator();

        SharedPreferences.Editor editor = prefs.edit();

        // Clearing within the same editor drops keys missing from data, so the store ends up
        // holding exactly the given map.
        editor.clear();

        while(itr.hasNext()) {
            String key = itr.next();
            editor.putString(key, data.get(key));
        }

        // Writes synchronously; the success flag returned is ignored.
        editor.commit();

    }

    public HashMap<String, String> readData() {
        HashMap<String, String> returnData = new HashMap<String, String>();

        Map<String, ?> data = prefs.getAll();

        Set<String> keySet = data.keySet();
        Iterator<String> itr = keySet.iterator();

        while(itr.hasNext()) {
            String key = itr.next();

            // toString turns non-string entries written elsewhere, such as an int 5, into "5".
            returnData.put(key, data.get(key).toString());
        }

        return returnData;

    }
}

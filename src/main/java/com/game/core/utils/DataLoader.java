/*
 * Parses a JSON array asset into DataBean objects through Gson; RiddleParser reads dengmi.json
 * this way.
 */
package com.game.core.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavonex.gameproject.bean.DataBean;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class DataLoader {

    /**
     * Reads an asset holding a JSON array of DataBean objects, in file order.
     */
    public static List<DataBean> load(Context context, String assetName) {
        try (Reader reader = new InputStreamReader(context.getAssets().open(assetName), StandardCharsets.UTF_8)) {
            // The anonymous TypeToken subclass carries the generic List<DataBean> type, which a
            // plain class literal would lose.
            return new Gson().fromJson(reader, new TypeToken<List<DataBean>>() {}.getType());
        } catch (IOException e) {
            // An unreadable asset becomes an unchecked exception, so callers need no catch;
            // try-with-resources closes the reader on both paths.
            throw new IllegalStateException("Cannot read asset " + assetName, e);
        }
    }
}

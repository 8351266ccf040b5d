/*
 * Turns the dengmi.json asset into Riddle objects, keeping each entry's subject and correctStr;
 * reading goes through DataLoader, so a missing asset surfaces as its IllegalStateException.
 */
package com.quavonex.gameproject.bean;

import android.content.Context;

import com.game.core.utils.DataLoader;

import java.util.ArrayList;
import java.util.List;

public class RiddleParser {

    /**
     * The riddles of dengmi.json in file order: subject as the title, correctStr as the answer.
     */
    public static List<Riddle> parseRiddles(Context context) {
        List<Riddle> riddles = new ArrayList<>();
        for (DataBean bean : DataLoader.load(context, "dengmi.json")) {
            riddles.add(new Riddle(bean.getSubject(), bean.getCorrectStr()));
        }
        return riddles;
    }
}

/*
 * Holds a riddle list parsed once from the context, plus LiveData for the current index and the
 * typed answer. checkAnswer compares the trimmed answer with the stored one exactly, advancing and
 * clearing the input when it matches. LiveData setValue must be called on the main thread.
 */
package com.quavonex.gameproject.bean;

import android.content.Context;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

public class RiddleViewModel extends ViewModel {
    private final List<Riddle> riddles;
    private final MutableLiveData<Integer> currentIndex = new MutableLiveData<>(0);
    private final MutableLiveData<String> userAnswer = new MutableLiveData<>("");

    public RiddleViewModel(Context context) {
        riddles = RiddleParser.parseRiddles(context);
    }

    public LiveData<Integer> getCurrentIndex() {
        return currentIndex;
    }

    public LiveData<String> getUserAnswer() {
        return userAnswer;
    }

    public Riddle getCurrentRiddle() {
        Integer index = currentIndex.getValue();
        // A null index falls back to the first riddle.
        return riddles.get(index != null ? index : 0);
    }

    public String getRightData() {
        return getCurrentRiddle().getData();
    }

    public void updateAnswer(String text) {
        userAnswer.setValue(text);
    }

    public void checkAnswer(Context context) {
        Integer index = currentIndex.getValue();
        if (index == null) return;

        String answer = userAnswer.getValue();
        // Only the user's text is trimmed, and the comparison is case-sensitive.
        boolean isCorrect = answer != null && answer.trim().equals(getCurrentRiddle().getData());

        if (isCorrect) {
            // On the last riddle a correct answer leaves the index and the typed text as they are.
            if (index < riddles.size() - 1) {
                currentIndex.setValue(index + 1);
                userAnswer.setValue("");
                Toast.makeText(context, "答对啦！下一题", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "全部答对啦！", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, "回答错误！再想想", Toast.LENGTH_SHORT).show();
        }
    }

    public String getProgress() {
        Integer index = currentIndex.getValue();
        // One-based display: index 2 of 10 riddles shows "3/10".
        return String.format("%d/%d", (index != null ? index : 0) + 1, riddles.size());
    }
}

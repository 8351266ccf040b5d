/*
 * An immutable-looking but settable pair of a riddle's question and its answer text.
 */
package com.quavonex.gameproject.bean;

public class Riddle {
    private String title; // 谜题题干
    private String data;  // 正确答案

    public Riddle(String title, String data) {
        this.title = title;
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public String getTitle() {
        return title;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Riddle riddle = (Riddle) o;

        // Two riddles are equal only when both the question and the answer match.
        return title.equals(riddle.title) && data.equals(riddle.data);
    }

    @Override
    public int hashCode() {
        // Combines the two hashes as 31 × hash(title) + hash(data), treating a null field as 0, so
        // it agrees with equals.
        int result = (title != null ? title.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        return result;
    }
}

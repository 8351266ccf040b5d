/*
 * One cell of a match board. It stores a color type, a special kind, a row and column, a selection
 * flag, a combo count, and the X/Y scale and alpha that a renderer can change during animation,
 * all starting at 1. New blocks are always normal and unselected.
 */
package com.quavonex.gameproject.bean;

public class GameBlock {

    // 基本属性
    private int type;           // 方块类型（红、蓝、黄等）
    /**
     * Expected to hold one of the TYPE_* constants below, but setSpecialType accepts any int
     * without checking.
     */
    private int specialType;    // 特殊类型：普通、炸弹、彩虹等
    /**
     * Row and column are plain stored copies; nothing here ties them to a grid, so a block that
     * moves needs both setters called.
     */
    private int row;           // 行位置
    private int col;           // 列位置
    private boolean selected;   // 是否被选中
    private int comboCount;    // 连击计数

    // 动画相关属性
    private float scaleX = 1f;  // X轴缩放
    private float scaleY = 1f;  // Y轴缩放
    private float alpha = 1f;   // 透明度

    // 特殊方块类型常量
    public static final int TYPE_NORMAL = 0;    // 普通方块
    public static final int TYPE_BOMB = 1;      // 炸弹方块
    public static final int TYPE_LIGHTNING = 2; // 闪电方块
    public static final int TYPE_RAINBOW = 3;   // 彩虹方块

    // 构造一个普通方块
    public GameBlock(int type, int row, int col) {
        this.type = type;
        this.specialType = TYPE_NORMAL;
        this.row = row;
        this.col = col;
        this.selected = false;
        this.comboCount = 0;
    }

    // Getter和Setter方法
    public boolean isSelected() {
        return selected;
    }

    public int getSpecialType() {
        return specialType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSpecialType(int specialType) {
        this.specialType = specialType;
    }

    /**
     * True for any value other than TYPE_NORMAL, including values outside the declared constants.
     */
    public boolean isSpecial() {
        return specialType != TYPE_NORMAL;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getAlpha() {
        return alpha;
    }

    public int getComboCount() {
        return comboCount;
    }

    public void setComboCount(int comboCount) {
        this.comboCount = comboCount;
    }


}

/*
 * A 4x4 match-three puzzle view that draws each tile as a coloured face and runs swaps, removals,
 * falling tiles and refills through chained animations. A touch down selects a cell. Lifting the
 * finger on an edge-adjacent cell calls trySwap, which swaps the model and animates the swap. The
 * swap is kept only if some run of three now exists; otherwise it is swapped back. Kept swaps go
 * through clearMatches, animateRemoval and applyGravity, which repeats after a delay until no run
 * remains and then checks for a dead board. The shared busy flag and animators list make sure only
 * one swap or removal animation runs at a time.
 */
package com.quavonex.gameproject;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CuteGameView extends View {
    private static final int BOARD_SIZE = 4; // 4x4棋盘
    private static final int SCORE_PER_CELL = 10;
    /**
     * Values 1 to 6 pick colors[value - 1]; 0 marks a cleared cell, which onDraw skips and which
     * is never counted in a match.
     */
    private int[][] tiles; // 存储每个格子的值
    /**
     * Built by onSizeChanged, then moved in place by the swap animation, so a layout pass must
     * rebuild them after any swap.
     */
    private RectF[][] cellRects; // 存储每个格子的矩形区域
    private boolean[][] special; // 是否为特殊可爱方块
    private float[][] scales; // 缩放动画缓存
    private float[][] alphas; // 透明度动画缓存
    /**
     * True while a swap or removal animation runs; touch input and new swaps or removals are
     * refused until it clears.
     */
    private boolean busy = false;
    /**
     * Holds the running animators so the next swap, removal or reset can cancel them first.
     */
    private List<Animator> animators;

    private Paint paint;
    private float cellSize;
    /**
     * -1 in either coordinate means no cell is selected.
     */
    private int selectedRow = -1;
    private int selectedCol = -1;
    
    private Random random = new Random();
    private int score = 0;
    /**
     * Only clearMatches calls the listener; setScore, reset and the dead-board reshuffle change
     * the score without notifying it.
     */
    public interface ScoreListener { void onScoreChanged(int score); }
    private ScoreListener scoreListener;
    
    // 可爱的颜色主题
    private int[] colors = {
        Color.rgb(255, 150, 180),  // 粉色
        Color.rgb(255, 200, 0),    // 金色
        Color.rgb(100, 180, 255),  // 浅蓝
        Color.rgb(255, 120, 50),   // 橙色
        Color.rgb(100, 220, 100),  // 绿色
        Color.rgb(220, 180, 255)   // 紫色
    };

    public CuteGameView(Context context) {
        super(context);
        initBoard();
    }

    public CuteGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBoard();
    }

    public CuteGameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBoard();
    }

    private void initBoard() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cellRects = new RectF[BOARD_SIZE][BOARD_SIZE];
        tiles = new int[BOARD_SIZE][BOARD_SIZE];
        scales = new float[BOARD_SIZE][BOARD_SIZE];
        alphas = new float[BOARD_SIZE][BOARD_SIZE];
        special = new boolean[BOARD_SIZE][BOARD_SIZE];
        animators = new ArrayList<>();
        
        // 初始化随机数据
        for (int i = 0; i < BOARD_SIZE; i++) {
            for (int j = 0; j < BOARD_SIZE; j++) {
                // nextInt(6) + 1 gives 1 to 6, so colorIndex in drawTile stays in 0 to 5.
                tiles[i][j] = random.nextInt(colors.length) + 1; // 1-6的值
                scales[i][j] = 1.0f;
                alphas[i][j] = 1.0f;
                special[i][j] = false;
            }
        }
        
        // 确保初始没有三个连续相同的
        while (hasMatch()) {
            // The board is rerolled as a whole until no run of three exists. The special flags are
            // randomised too, and a run also needs equal flags, so random flags make a clean board
            // more likely.
            for (int i = 0; i < BOARD_SIZE; i++) {
                for (int j = 0; j < BOARD_SIZE; j++) {
                    tiles[i][j] = random.nextInt(colors.length) + 1;
                    special[i][j] = random.nextBoolean();
                }
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // 计算每个单元格的大小，为了美观，我们以20%的边距
        float availableSize = Math.min(w, h) * 0.8f;
        // For example, a 1000x1500 view gives available 800, cellSize 200 and start (100, 350).
        // Cell (0,0) is then 110..290 by 360..540, inset 10 px per side, so the 20 px gaps between
        // tiles hit no cell.
        cellSize = availableSize / BOARD_SIZE;
        
        float startX = (w - availableSize) / 2;
        float startY = (h - availableSize) / 2;
        
        // 初始化每个格子的矩形
        for (int i = 0; i < BOARD_SIZE; i++) {
            for (int j = 0; j < BOARD_SIZE; j++) {
                float left = startX + j * cellSize + 10;
                float top = startY + i * cellSize + 10;
                float right = left + cellSize - 20;
                float bottom = top + cellSize - 20;
                
                cellRects[i][j] = new RectF(left, top, right, bottom);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // 绘制网格背景
        paint.setColor(Color.argb(100, 255, 255, 255)); // 半透明白色
        // This recomputes the same origin that onSizeChanged used, so the backdrop lines up with
        // the cell rectangles.
        float boardSize = cellSize * BOARD_SIZE;
        float startX = (getWidth() - boardSize) / 2;
        float startY = (getHeight() - boardSize) / 2;
        RectF boardRect = new RectF(startX, startY, startX + boardSize, startY + boardSize);
        canvas.drawRoundRect(boardRect, 20, 20, paint);
        
        // 绘制每个单元格
        for (int i = 0; i < BOARD_SIZE; i++) {
            for (int j = 0; j < BOARD_SIZE; j++) {
                // A cell holding 0 has no tile and would give colorIndex -1, so it is skipped.
                if (tiles[i][j] > 0) {
                    drawTile(canvas, i, j);
                }
            }
        }
    }
    
    private void drawTile(Canvas canvas, int row, int col) {
        RectF rect = cellRects[row][col];
        float scale = scales[row][col];
        float alpha = alphas[row][col];
        
        // The tile value minus one selects both the colour and, in the switch below, the face
        // drawn.
        int colorIndex = tiles[row][col] - 1;
        boolean isSpecial = special[row][col];
        
        // The scale from the pulse or removal animation is applied around the tile centre and
        // undone by restore, so it does not carry over to the next tile.
        canvas.save();
        float centerX = rect.centerX();
        float centerY = rect.centerY();
        float width = rect.width();
        float height = rect.height();
        
        canvas.scale(scale, scale, centerX, centerY);
        
        paint.setColor(colors[colorIndex]);
        // setColor also replaces the paint alpha, so each setColor in this method is followed by a
        // fresh setAlpha.
        paint.setAlpha((int)(alpha * 255));
        
        // 绘制方块形状
        if (isSpecial) {
            // 特殊方块：实心圆角矩形
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(rect, 15, 15, paint);
            
            // 增添高光
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(Color.WHITE);
            paint.setAlpha((int)(alpha * 200));
            canvas.drawRoundRect(rect, 15, 15, paint);
            paint.setStyle(Paint.Style.FILL);
        } else {
            // 普通形状
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8);
            canvas.drawRoundRect(rect, 15, 15, paint);
            paint.setStyle(Paint.Style.FILL);
            // A normal tile has a full-strength outline and a fill at alpha * 100 out of 255,
            // about 39 percent, so it reads as hollow next to the solid special tiles.
            paint.setAlpha((int)(alpha * 100));
            canvas.drawRoundRect(rect, 15, 15, paint);
            paint.setAlpha((int)(alpha * 255));
        }
        
        // 绘制可爱的眼睛和嘴巴
        paint.setColor(Color.WHITE);
        paint.setAlpha((int)(255 * alpha));
        // With a 180 px tile, the eyes have an 18 px radius, sit 36 px either side of centre and
        // 54 px above it. The pupils have half that radius.
        float eyeSize = width * 0.1f;
        float eyeOffsetX = width * 0.2f;
        float eyeY = centerY - height * 0.3f;
        
        float leftEyeX = centerX - eyeOffsetX;
        float rightEyeX = centerX + eyeOffsetX;
        
        // 画眼睛
        canvas.drawCircle(leftEyeX, eyeY, eyeSize, paint);
        canvas.drawCircle(rightEyeX, eyeY, eyeSize, paint);
        
        // 眼睛瞳孔
        paint.setColor(Color.BLACK);
        paint.setAlpha((int)(255 * alpha));
        canvas.drawCircle(leftEyeX, eyeY, eyeSize * 0.5f, paint);
        canvas.drawCircle(rightEyeX, eyeY, eyeSize * 0.5f, paint);
        
        // 嘴巴表情
        paint.setColor(Color.BLACK);
        paint.setAlpha((int)(255 * alpha));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        
        // 根据不同颜色绘制不同表情
        switch (colorIndex) {
            // Each mouth uses centre + 0.3 * height as its lowest point, 54 px below centre on a
            // 180 px tile.
            case 0: { // 粉色 - 甜甜的笑
                paint.setColor(Color.rgb(255, 100, 100));
                float mouthY = centerY + height * 0.3f;
                canvas.drawLine(centerX - eyeSize, mouthY, centerX + eyeSize, mouthY, paint);
                break;
            }
            // Oval filled between 0.15 and 0.3 of the height below centre.
            case 1: // 金色 - 大笑
                paint.setColor(Color.rgb(255, 150, 0));
                paint.setStyle(Paint.Style.FILL);
                float mouthY2 = centerY + height * 0.3f;
                canvas.drawOval(new RectF(
                    centerX - eyeSize, centerY + height * 0.3f * 0.5f,
                    centerX + eyeSize, mouthY2
                ), paint);
                break;
            // Two strokes from the eye columns at 0.24 * height down to the centre at 0.3 * height
            // form a V.
            case 2: // 浅蓝 - 惊讶
                paint.setColor(Color.BLACK);
                float mouthY3 = centerY + height * 0.3f;
                canvas.drawLine(leftEyeX, centerY + height * 0.3f * 0.8f, centerX, mouthY3, paint);
                canvas.drawLine(centerX, mouthY3, rightEyeX, centerY + height * 0.3f * 0.8f, paint);
                break;
            default: // 其他 - 开心
                float mouthY4 = centerY + height * 0.3f;
                // The arc sweeps from 0 to 180 degrees clockwise, which is the lower half of the
                // oval, so it curves downward.
                canvas.drawArc(
                    new RectF(leftEyeX, centerY + height * 0.3f * 0.5f, rightEyeX, mouthY4), 0, 180, false, paint);
        }
        
        canvas.restore();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here leaves a gesture that starts during an animation unconsumed.
        if (busy) return false;
        float x = event.getX();
        float y = event.getY();
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 查找被点击的单元格
                for (int i = 0; i < BOARD_SIZE; i++) {
                    for (int j = 0; j < BOARD_SIZE; j++) {
                        // A touch in a gap or outside the board selects nothing but is still
                        // consumed by the final return true.
                        if (cellRects[i][j].contains(x, y)) {
                            selectedRow = i;
                            selectedCol = j;
                            pulseCell(i, j);
                            invalidate();
                            return true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only the lift position matters; move events are ignored. The selection is
                // cleared on every lift, whether or not a swap happens.
                if (selectedRow != -1 && selectedCol != -1) {
                    // 检查是否滑动到了相邻单元格
                    for (int i = 0; i < BOARD_SIZE; i++) {
                        for (int j = 0; j < BOARD_SIZE; j++) {
                            if (cellRects[i][j].contains(x, y)) {
                                // A lift on the same cell, a diagonal or a farther cell only
                                // clears the selection.
                                if (isAdjacent(selectedRow, selectedCol, i, j)) {
                                    // 交换并检查是否形成三个连续
                                    trySwap(selectedRow, selectedCol, i, j);
                                }
                                selectedRow = -1;
                                selectedCol = -1;
                                invalidate();
                                return true;
                            }
                        }
                    }
                    selectedRow = -1;
                    selectedCol = -1;
                    invalidate();
                }
                break;
        }
        return true;
    }

    private boolean isAdjacent(int r1, int c1, int r2, int c2) {
        // True only at a Manhattan distance of exactly 1; for example (1,1) and (1,2) pass, while
        // (1,1) and (2,2) do not.
        return (Math.abs(r1 - r2) == 1 && c1 == c2) || (Math.abs(c1 - c2) == 1 && r1 == r2);
    }
    
    /**
     * Clears the board, the score and any selection or animation.
     */
    public void reset() {
        score = 0;
        selectedRow = -1;
        selectedCol = -1;
        // busy is cleared here because the animations cancelled below may never have finished to
        // clear it.
        busy = false;
        for (Animator a : animators) a.cancel();
        animators.clear();
        for (int i = 0; i < BOARD_SIZE; i++) {
            for (int j = 0; j < BOARD_SIZE; j++) {
                tiles[i][j] = random.nextInt(colors.length) + 1;
                scales[i][j] = 1f;
                alphas[i][j] = 1f;
                special[i][j] = false;
            }
        }
        // Only values are rerolled here, since every special flag was just set to false.
        while (hasMatch()) {
            for (int i = 0; i < BOARD_SIZE; i++) for (int j = 0; j < BOARD_SIZE; j++) tiles[i][j] = random.nextInt(colors.length)+1;
        }
        // Rebuilds the cell rectangles, which a cancelled swap may have left offset.
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    public int getScore() { return score; }
    public void setScore(int s) { score = s; }
    public void setScoreUpdateListener(ScoreListener l) { this.scoreListener = l; }

    private void trySwap(int r1, int c1, int r2, int c2) {
        if (busy) return;
        // The model is swapped before animating, so the animation moves the drawn rectangles back
        // from each other's slot into their own.
        int tr = tiles[r1][c1]; tiles[r1][c1] = tiles[r2][c2]; tiles[r2][c2] = tr;
        boolean ts = special[r1][c1]; special[r1][c1] = special[r2][c2]; special[r2][c2] = ts;
        animateSwap(r1,c1,r2,c2,  new Runnable(){
            @Override public void run(){
                // Runs after the swap animation ends. The swap is kept if any run of three now
                // exists anywhere on the board.
                if (matchesOnBoard(r1,c1,r2,c2)) {
                    clearMatches();
                } else {
                    // revert
                    int tr2 = tiles[r1][c1]; tiles[r1][c1] = tiles[r2][c2]; tiles[r2][c2] = tr2;
                    boolean ts2 = special[r1][c1]; special[r1][c1] = special[r2][c2]; special[r2][c2] = ts2;
                    animateSwap(r1,c1,r2,c2, null);
                    // The 300 ms delay matches the length of the swap-back animation, so the
                    // dead-board check sees the reverted board.
                    postDelayed(new Runnable(){ @Override public void run(){ reshuffleIfNoMoves(); } }, 300);
                }
            }
        });
    }

    private boolean matchesOnBoard(int r1,int c1,int r2,int c2){
        return hasMatch(); // 简化：有匹配就算
    }

    private void clearMatches() {
        // A run that straddles an earlier removal is found here again, because the board is
        // searched whole each time.
        final List<Point> cells = findMatches();
        if (cells.isEmpty()) return;
        animateRemoval(cells, new Runnable(){
            @Override public void run(){
                for (Point p : cells) tiles[p.x][p.y] = 0;
                // 10 points per distinct cell. A row of three crossing a column of three at one
                // tile clears 5 cells for 50 points.
                int add = cells.size() * SCORE_PER_CELL;
                score += add;
                if (scoreListener != null) scoreListener.onScoreChanged(score);
                applyGravity();
            }
        });
    }

    private void applyGravity() {
        for (int c = 0; c < BOARD_SIZE; c++) {
            // Compacts each column downward with a write cursor. A column of [2,0,0,5] from top to
            // bottom keeps 5 in row 3 and moves 2 into row 2, leaving rows 0 and 1 for
            // fillEmptyCells.
            int write = BOARD_SIZE - 1;
            for (int r = BOARD_SIZE - 1; r >= 0; r--) {
                if (tiles[r][c] > 0) {
                    if (r != write) {
                        tiles[write][c] = tiles[r][c];
                        special[write][c] = special[r][c];
                        tiles[r][c] = 0;
                    }
                    write--;
                }
            }
        }
        fillEmptyCells();
        // 连锁判断
        if (hasMatch()) {
            // A cascade clears again after 500 ms. It then returns here through the removal
            // callback, until the board settles and the dead-board check runs.
            postDelayed(new Runnable(){ @Override public void run(){ clearMatches(); } }, 500);
        } else {
            postDelayed(new Runnable(){ @Override public void run(){ reshuffleIfNoMoves(); } }, 500);
        }
    }

    private void fillEmptyCells() {
        for (int r = 0; r < BOARD_SIZE; r++) {
            for (int c = 0; c < BOARD_SIZE; c++) {
                if (tiles[r][c] == 0) {
                    tiles[r][c] = random.nextInt(colors.length) + 1;
                    // Refilled tiles are never special, so special tiles only come from the
                    // initial deal.
                    special[r][c] = false;
                }
            }
        }
        invalidate();
    }

    private List<Point> findMatches() {
        List<Point> out = new ArrayList<>();
        boolean[][] used = new boolean[BOARD_SIZE][BOARD_SIZE];
        // rows
        for (int r = 0; r < BOARD_SIZE; r++) {
            // Each three-wide window is tested. A row of four matches at c = 0 and c = 1, and used
            // keeps the shared cells from being added twice, giving 4 points.
            for (int c = 0; c < BOARD_SIZE - 2; c++) {
                // A match also needs the same special flag on all three tiles, as in hasMatch.
                if (tiles[r][c] > 0 && tiles[r][c] == tiles[r][c+1] && tiles[r][c] == tiles[r][c+2]
                    && special[r][c] == special[r][c+1] && special[r][c] == special[r][c+2]) {
                    // Point.x holds the row and Point.y the column.
                    for (int k = 0; k < 3; k++) if (!used[r][c+k]) { out.add(new Point(r, c+k)); used[r][c+k] = true; }
                }
            }
        }
        // cols
        for (int c = 0; c < BOARD_SIZE; c++) {
            for (int r = 0; r < BOARD_SIZE - 2; r++) {
                if (tiles[r][c] > 0 && tiles[r][c] == tiles[r+1][c] && tiles[r][c] == tiles[r+2][c]
                    && special[r][c] == special[r+1][c] && special[r][c] == special[r+2][c]) {
                    for (int k = 0; k < 3; k++) if (!used[r+k][c]) { out.add(new Point(r+k, c)); used[r+k][c] = true; }
                }
            }
        }
        return out;
    }

    /**
     * Same test as findMatches, but it stops at the first run found.
     */
    private boolean hasMatch() {
        for (int r = 0; r < BOARD_SIZE; r++) {
            for (int c = 0; c < BOARD_SIZE - 2; c++) {
                if (tiles[r][c] > 0 && tiles[r][c] == tiles[r][c+1] && tiles[r][c] == tiles[r][c+2]
                    && special[r][c] == special[r][c+1] && special[r][c] == special[r][c+2]) return true;
            }
        }
        for (int c = 0; c < BOARD_SIZE; c++) {
            for (int r = 0; r < BOARD_SIZE - 2; r++) {
                if (tiles[r][c] > 0 && tiles[r][c] == tiles[r+1][c] && tiles[r][c] == tiles[r+2][c]
                    && special[r][c] == special[r+1][c] && special[r][c] == special[r+2][c]) return true;
            }
        }
        return false;
    }

    private boolean hasPossibleMove() {
        // 简化：尝试每个相邻交换，看是否会产生匹配
        for (int r = 0; r < BOARD_SIZE; r++) {
            for (int c = 0; c < BOARD_SIZE; c++) {
                // 向右
                if (c < BOARD_SIZE - 1) {
                    // Tries each of the 12 horizontal and 12 vertical neighbour swaps in place and
                    // reverts each one before returning, so the board is unchanged afterwards.
                    int t = tiles[r][c]; tiles[r][c] = tiles[r][c+1]; tiles[r][c+1] = t;
                    boolean sp2 = special[r][c]; special[r][c] = special[r][c+1]; special[r][c+1] = sp2;
                    boolean ok = hasMatch();
                    // revert
                    t = tiles[r][c]; tiles[r][c] = tiles[r][c+1]; tiles[r][c+1] = t;
                    sp2 = special[r][c]; special[r][c] = special[r][c+1]; special[r][c+1] = sp2;
                    if (ok) return true;
                }
                // 向下
                if (r < BOARD_SIZE - 1) {
                    int t = tiles[r][c]; tiles[r][c] = tiles[r+1][c]; tiles[r+1][c] = t;
                    boolean sp2 = special[r][c]; special[r][c] = special[r+1][c]; special[r+1][c] = sp2;
                    boolean ok = hasMatch();
                    // revert
                    t = tiles[r][c]; tiles[r][c] = tiles[r+1][c]; tiles[r+1][c] = t;
                    sp2 = special[r][c]; special[r][c] = special[r+1][c]; special[r+1][c] = sp2;
                    if (ok) return true;
                }
            }
        }
        return false;
    }

    private void reshuffleIfNoMoves() {
        // The board is dealt again only when no single swap can form a run.
        if (hasPossibleMove()) return;
        // 提示并重排
        Toast.makeText(getContext(), "没有可消除的砖块，重置面板", Toast.LENGTH_SHORT).show();
        // Only the board is dealt again: the round's score stays.
        int kept = score;
        // reset zeroes the score and cancels animations, so the score is saved before it and
        // written back after it.
        reset();
        score = kept;
    }

    private void animateSwap(final int r1,final int c1,final int r2,final int c2, final Runnable done){
        // When busy is already set, nothing is animated and done never runs.
        if (busy) return; busy = true;
        for (Animator a : animators) a.cancel(); animators.clear();
        final RectF a0 = cellRects[r1][c1];
        final RectF b0 = cellRects[r2][c2];
        // The centres are captured before the animation because a0 and b0 are the same objects
        // moved each frame. With centres at x 100 and 200 and width 80, the first rectangle's left
        // edge goes from 160 at f = 0 to 60 at f = 1.
        final float aX = a0.centerX(), aY = a0.centerY();
        final float bX = b0.centerX(), bY = b0.centerY();
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(300);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override public void onAnimationUpdate(ValueAnimator va){
                float f = (float) va.getAnimatedValue();
                // The model is already swapped, so each rectangle sets out from the other's slot
                // and ends in its own. offsetTo takes a top-left corner, so half the tile is
                // subtracted from the interpolated centre.
                float aCx = bX + (aX - bX) * f - a0.width()/2;
                float aCy = bY + (aY - bY) * f - a0.height()/2;
                float bCx = aX + (bX - aX) * f - b0.width()/2;
                float bCy = aY + (bY - aY) * f - b0.height()/2;
                RectF ra = cellRects[r1][c1];
                ra.offsetTo(aCx, aCy);
                RectF rb = cellRects[r2][c2];
                rb.offsetTo(bCx, bCy);
                invalidate();
            }
        });
        anim.addListener(new Animator.AnimatorListener(){
            @Override public void onAnimationStart(Animator animation){}
            @Override public void onAnimationEnd(Animator animation){
                // Rebuilds every cell rectangle at its laid-out position, undoing the offsets made
                // during the animation.
                onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
                // busy is cleared before done runs, so done can start the swap-back or removal
                // animation.
                busy = false;
                if (done != null) done.run();
            }
            @Override public void onAnimationCancel(Animator animation){}
            @Override public void onAnimationRepeat(Animator animation){}
        });
        animators.add(anim);
        anim.start();
    }

    private void pulseCell(final int r, final int c){
        // Set before the animator starts, so the next frame already shows the enlarged tile.
        scales[r][c] = 1.2f;
        ValueAnimator anim = ValueAnimator.ofFloat(1.2f, 1.0f);
        anim.setDuration(200);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override public void onAnimationUpdate(ValueAnimator va){
                float s=(float)va.getAnimatedValue(); scales[r][c] = s; invalidate();
            }
        });
        // A swap or removal that cancels the pulse part-way still leaves the tile at full size.
        anim.addListener(new AnimatorListenerAdapter(){
            @Override public void onAnimationEnd(Animator animation){ scales[r][c] = 1.0f; }
        });
        // Registered so that a following swap or removal cancels the pulse.
        animators.add(anim);
        anim.start();
        invalidate();
    }

    private void animateRemoval(final List<Point> cells, final Runnable done){
        if (busy) return; busy = true;
        for (Animator a : animators) a.cancel(); animators.clear();
        // The scale rises to 1.2 and then shrinks to 0 over 300 ms, accelerating toward the end.
        ValueAnimator anim = ValueAnimator.ofFloat(1f, 1.2f, 0f);
        anim.setDuration(300);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override public void onAnimationUpdate(ValueAnimator va){
                float s=(float)va.getAnimatedValue();
                // The alpha stays at 1 until the scale drops below 0.5, then fades linearly; a
                // scale of 0.3 gives an alpha of 0.6.
                for (Point p : cells){ scales[p.x][p.y] = s; alphas[p.x][p.y] = (s<0.5f)? s*2f : 1f; }
                invalidate();
            }
        });
        anim.addListener(new Animator.AnimatorListener(){
            @Override public void onAnimationStart(Animator animation){}
            @Override public void onAnimationEnd(Animator animation){
                // Restored to 1 because these cells are refilled with new tiles in done, and those
                // tiles must appear at full size.
                for (Point p : cells){ scales[p.x][p.y] = 1f; alphas[p.x][p.y] = 1f; }
                busy = false; invalidate(); if (done != null) done.run();
            }
            @Override public void onAnimationCancel(Animator animation){}
            @Override public void onAnimationRepeat(Animator animation){}
        });
        animators.add(anim);
        anim.start();
    }
}

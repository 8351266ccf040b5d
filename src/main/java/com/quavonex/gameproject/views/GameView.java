/*
 * Draws an 8 by 8 match board supplied by a GameManager and turns taps into cell swaps, with
 * per-cell scale and alpha values driven by animators. onSizeChanged lays out the cell rectangles.
 * onDraw paints each non-empty cell from the manager's board and symbol grids using those
 * rectangles, scales and alphas. onTouchEvent records a first tap, then passes the second tap to
 * trySwap and handleSwap. The public play methods animate selection, combo pulses, falling cells
 * and clearing; the animating flag shared by fall, clear and touch handling blocks input and
 * overlapping fall or clear runs until the running set ends.
 */
package com.quavonex.gameproject.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import game.match.logic.core.GameManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GameView extends View {

    private GameManager gameManager;

    private Paint paint;

    /**
     * Rectangles indexed [row][column]; created by onSizeChanged and moved directly by playFall.
     */
    private RectF[][] cells;

    private float cellSize;

    private float cellGap;

    /**
     * Per-cell scale factor applied about the cell centre, 1.0 at rest; written by the animators
     * and read in drawBoard.
     */
    private float[][] scales;

    private float[][] alphas;

    /**
     * Every started animator is kept here so playClear can cancel them all.
     */
    private List<Animator> animators;

    /**
     * -1 means no first cell is chosen; selectedCol is always set together with it.
     */
    private int selectedRow = -1;

    private int selectedCol = -1;

    /**
     * True while a fall or clear runs; touches and further fall or clear calls are refused until
     * it ends.
     */
    private boolean animating = false;

    public GameView(Context context) {
        super(context);
        initCells();
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCells();
    }

    public GameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCells();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        drawBoard(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 计算每个格子的大小和间距
        cellSize = Math.min(w, h) / 8.0f;
        cellGap = cellSize * 0.1f;
        // 计算每个格子的矩形
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                cells[i][j] = new RectF(j * cellSize + cellGap, i * cellSize + cellGap, (j + 1) * cellSize - cellGap, (i + 1) * cellSize - cellGap);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Refusing taps here keeps the selection from changing while cells fall or vanish.
        if (animating) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 获取触摸的坐标
            float x = event.getX();
            float y = event.getY();
            // 转换为二维数组的索引
            int row = (int) (y / cellSize);
            int col = (int) (x / cellSize);
            // 判断是否在范围内
            if (row >= 0 && row < 8 && col >= 0 && col < 8) {
                // A first tap only records and animates the cell; the second tap goes to
                // gameManager, and handleSwap runs only when trySwap accepts the pair. The
                // selection resets to -1 whether or not the swap is accepted, so the next tap
                // starts a new pair.
                if (selectedRow == -1) {
                    // 第一次选择
                    selectedRow = row;
                    selectedCol = col;
                    // 播放选择动画
                    playSelect(row, col);
                } else {
                    // 第二次选择
                    if (gameManager.trySwap(selectedRow, selectedCol, row, col)) {
                        // 交换有效
                        gameManager.handleSwap();
                    }
                    // 重置选择状态
                    selectedRow = -1;
                    selectedCol = -1;
                }
                // 更新视图
                invalidate();
            }
        }
        // Touches outside an animation are reported as handled, so the view keeps receiving the
        // rest of the gesture.
        return true;
    }

    /**
     * drawBoard paints only the background until a manager is set here.
     */
    public void setGameManager(GameManager gameManager) {
        this.gameManager = gameManager;
    }

    /**
     * Runs first in onDraw so the board is painted over a light grey fill covering the whole view.
     */
    private void drawBackground(Canvas canvas) {
        // 绘制背景色
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    private void drawBoard(Canvas canvas) {
        // 判空
        if (gameManager == null) {
            return;
        }
        // 获取游戏板和符号板
        int[][] board = gameManager.getBoard();
        int[][] symbol = gameManager.getSymbols();
        // 遍历每个格子
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                // 获取格子的值
                int value = board[i][j];
                // 判断是否有效
                if (value <= 0) {
                    continue;
                }
                // 获取格子的矩形
                RectF cell = cells[i][j];
                // 获取格子的缩放和透明度
                float scale = scales[i][j];
                float alpha = alphas[i][j];
                // 绘制格子的背景
                canvas.save();
                // Scaling about the cell centre grows or shrinks the cell in place; save and
                // restore keep the scale from carrying into the next cell.
                canvas.scale(scale, scale, cell.centerX(), cell.centerY());
                if (i == selectedRow && j == selectedCol) {
                    // 选中的格子
                    paint.setColor(Color.YELLOW);
                } else {
                    // 普通的格子
                    paint.setColor(colorOf(value));
                }
                // Alpha is set after the colour because setColor also replaces the paint's alpha;
                // 1.0 maps to 255 and 0.5 to 127 after truncation.
                paint.setAlpha((int) (alpha * 255));
                canvas.drawRoundRect(cell, 10.0f, 10.0f, paint);
                // 绘制格子的符号
                if (symbol[i][j] != 0) {
                    // Drawn inside the same save, so the symbol scales with its cell.
                    drawSymbol(canvas, cell, symbol[i][j]);
                }
                canvas.restore();
            }
        }
    }

    /**
     * Draws one of three overlays centred in the cell; other symbol values draw nothing. With
     * cellSize 100 the cell is 80 wide, giving a radius of 32, and the lines stop 10 pixels inside
     * each edge.
     */
    private void drawSymbol(Canvas canvas, RectF cell, int symbol) {
        // 获取格子的中心坐标
        float x = cell.centerX();
        float y = cell.centerY();
        // 获取格子的半径
        float radius = cell.width() * 0.4f;
        // 根据符号类型绘制不同的图形
        switch (symbol) {
            case 1:
                // 横线加圆圈
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4);
                canvas.drawLine(cell.left + 10, y, cell.right - 10, y, paint);
                canvas.drawCircle(x, y, radius, paint);
                break;
            case 2:
                // 竖线加圆圈
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4);
                canvas.drawLine(x, cell.top + 10, x, cell.bottom - 10, paint);
                canvas.drawCircle(x, y, radius, paint);
                break;
            case 3:
                // 彩色渐变圆
                paint.setStyle(Paint.Style.FILL);
                int[] colors = {Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.MAGENTA};
                float[] positions = {0, 0.25f, 0.5f, 0.75f, 1};
                // The sweep runs red to magenta round the centre at evenly spaced stops; the
                // shader is cleared straight after drawing so later cells use their plain colour.
                SweepGradient gradient = new SweepGradient(x, y, colors, positions);
                paint.setShader(gradient);
                canvas.drawCircle(x, y, radius, paint);
                paint.setShader(null);
                break;
        }
        // The paint is left filling, so later cells and the next frame's background are filled.
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Called from every constructor so the paint, grids and animator list exist before any layout,
     * drawing or animation; the rectangles themselves are only created in onSizeChanged.
     */
    private void initCells() {
        // 初始化画笔
        paint = new Paint();
        paint.setAntiAlias(true);
        // 初始化格子
        cells = new RectF[8][8];
        // 初始化缩放和透明度
        scales = new float[8][8];
        alphas = new float[8][8];
        // 初始化动画
        animators = new ArrayList<>();
        // 初始化值
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                // 1.0 means full size and fully opaque, the resting state the animations return
                // to.
                scales[i][j] = 1.0f;
                alphas[i][j] = 1.0f;
            }
        }
    }

    /**
     * Values 1 to 5 get fixed colours; any other positive value is drawn grey.
     */
    private int colorOf(int value) {
        switch (value) {
            case 1:
                return Color.RED;
            case 2:
                return Color.BLUE;
            case 3:
                return Color.GREEN;
            case 4:
                return Color.MAGENTA;
            case 5:
                return Color.CYAN;
            default:
                return Color.GRAY;
        }
    }

    /**
     * Copies one animated value into all 64 scales, so a pulse grows and shrinks the whole board
     * together.
     */
    private void applyScale(ValueAnimator animation) {
        // 获取动画的当前值
        float value = (float) animation.getAnimatedValue();
        // 应用到所有的格子
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                scales[i][j] = value;
            }
        }
        // 更新视图
        invalidate();
    }

    /**
     * Bounces the tapped cell from 1.0 to 1.2 and back over 200 ms; it does not set animating, so
     * taps stay accepted while it plays.
     */
    private void playSelect(int row, int col) {
        // 创建格子的缩放动画
        ValueAnimator scale = ValueAnimator.ofFloat(1.0f, 1.2f, 1.0f);
        scale.addUpdateListener(animation -> {
            scales[row][col] = (float) animation.getAnimatedValue();
            invalidate();
        });
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scale);
        set.setDuration(200);
        set.setInterpolator(new DecelerateInterpolator());
        // 添加到动画列表
        animators.add(set);
        // 播放动画
        set.start();
    }

    /**
     * Combos of 1 or less give no pulse; any larger combo runs the same 1.0 to 1.5 to 1.0 board
     * pulse over 500 ms.
     */
    public void playPulse(int combo) {
        // 判断连击数
        if (combo <= 1) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 1.5f, 1.0f);
        animator.setDuration(500);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(this::applyScale);
        animators.add(animator);
        animator.start();
    }

    /**
     * Works from the board and symbol grids passed in, not from the manager's, to decide which
     * rectangles slide down.
     */
    public void playFall(int[][] board, int[][] symbol) {
        // 判断是否正在动画
        if (animating){
            return;
        }
        animating = true;
        // 创建集合动画
        AnimatorSet set = new AnimatorSet();
        List<Animator> animatorList = new ArrayList<>();
        // 遍历每列
        for (int j = 0; j < 8; j++) {
            // 从下往上遍历每个空格
            for (int i = 7; i >= 0; i--) {
                // Only cells that are empty on board but still carry a symbol are fall targets.
                if (board[i][j] == 0 && symbol[i][j] != 0) {
                    // 找到上面第一个非空格
                    int k = i;
                    // Walks up from the target to the first non-empty row, stopping at row 0; e.g.
                    // with rows 7 and 6 empty and row 5 filled in a column, i=7 gives k=5 and
                    // cells[5][j] slides to row 7's top.
                    while (k > 0 && board[k][j] == 0) {
                        k--;
                    }
                    // If everything above is empty, k ends at row 0 on an empty cell and no
                    // animation is made.
                    if (k >= 0 && board[k][j] != 0) {
                        // 创建格子的移动动画
                        RectF cell = cells[k][j];
                        // The start is the rectangle's top when the fall is built; offsetTo moves
                        // it vertically while keeping its left edge and size.
                        ValueAnimator translateY = ValueAnimator.ofFloat(cell.top, cells[i][j].top);
                        translateY.addUpdateListener(animation -> {
                            cell.offsetTo(cell.left, (float) animation.getAnimatedValue());
                            invalidate();
                        });
                        translateY.setDuration(300);
                        translateY.setInterpolator(new AccelerateInterpolator());
                        // 添加到动画列表
                        animatorList.add(translateY);
                    }
                }
            }
        }
        //由于所有的动画要同时执行，所以把所有的动画添加到集合中
        set.playTogether(animatorList);
        // This listener is what clears animating; without it later taps, falls and clears would
        // stay refused.
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The fall moved the cell rectangles themselves, so they are laid out again.
                onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
                // 结束动画
                animating = false;
                // 更新视图
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Kept in animators so a later playClear can cancel it.
        animators.add(set);
        // 播放动画
        set.start();
    }

    /**
     * Each Point is read as x = row and y = column into scales and alphas.
     */
    public void playClear(List<Point> coords) {
        // 判断是否正在动画
        if (animating) {
            return;
        }
        animating = true;
        // 停止所有的动画
        for (Animator animator : animators) {
            // Cancelling stops any select, pulse or earlier set so none keeps writing scales while
            // cells vanish; the list is emptied afterwards.
            animator.cancel();
        }
        animators.clear();
        // A cancelled pulse or select leaves scales part-way, so every cell goes back to full size.
        for (float[] row : scales) {
            Arrays.fill(row, 1.0f);
        }
        // 创建集合动画
        AnimatorSet set = new AnimatorSet();
        List<Animator> animatorList = new ArrayList<>();
        // 遍历每个坐标
        for (Point p : coords) {
            // 创建格子的消失动画
            ValueAnimator scale = ValueAnimator.ofFloat(1.0f, 1.2f, 0.0f);
            // Each cleared cell swells to 1.2 then shrinks to nothing while fading from opaque to
            // clear, both over 300 ms.
            scale.addUpdateListener(animation -> scales[p.x][p.y] = (float) animation.getAnimatedValue());
            ValueAnimator alpha = ValueAnimator.ofFloat(1.0f, 0.0f);
            // Only the alpha listener invalidates; both animators run on the same frames, so the
            // scale change is drawn with it.
            alpha.addUpdateListener(animation -> {
                alphas[p.x][p.y] = (float) animation.getAnimatedValue();
                invalidate();
            });
            AnimatorSet s = new AnimatorSet();
            s.playTogether(scale, alpha);
            s.setDuration(300);
            s.setInterpolator(new AccelerateInterpolator());
            animatorList.add(s);
        }
        //由于所有的动画要同时执行，所以把所有的动画添加到集合中
        set.playTogether(animatorList);
        // Once all cells finish, their scale and alpha return to 1.0, so whether they show again
        // depends on what the board holds at the next draw.
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // 重置格子的状态
                for (Point p : coords) {
                    scales[p.x][p.y] = 1.0f;
                    alphas[p.x][p.y] = 1.0f;
                }
                // 结束动画
                animating = false;
                // 更新视图
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animators.add(set);
        // 播放动画
        set.start();
    }
}

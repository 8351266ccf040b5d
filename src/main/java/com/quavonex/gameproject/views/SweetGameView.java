/*
 * Renders a match-three board owned by GameManager as a square 8x8 grid, and turns presses into
 * cell selections, swaps or bomb uses that it forwards to the manager. Each frame, drawing reads
 * the manager's board and special-block arrays. It then applies per-cell position, scale and alpha
 * values from three maps keyed by "row,col", with "_x" and "_y" suffixes for values that act on
 * one axis. Animations write those maps through the public setters on every frame and clear them
 * when they end. setGameManager hands this view to the manager, and the public animate and show
 * methods take their board data as arguments. A shared animating flag blocks touches and
 * overlapping board animations, and a successful swap calls the manager's resolveBoard once its
 * motion ends.
 */
package com.quavonex.gameproject.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.quavonex.gameproject.R;

import game.sweet.match.logic.GameManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws the 8x8 board held by GameManager, turns presses into selections and swaps, and
 * animates cells through per-cell scale, alpha and offset values keyed "row,col".
 */
public class SweetGameView extends View {
    /**
     * Used for the grid, tile bitmaps, special overlays and the selection border; drawGrid and
     * drawBlocks change its colour, alpha and style as they go, and the next drawing step sees
     * whatever the previous one left.
     */
    private Paint fillPaint;
    /**
     * Used only by the combo text drawable, which overwrites its colour, size and alpha on every
     * draw.
     */
    private Paint textPaint;
    private Paint strokePaint;
    /**
     * Yellow 6-pixel outline for the two cells that drawSelection takes from the manager.
     */
    private Paint highlightPaint;
    /**
     * Indexed directly by the board value, so slot 0 stays null and only values 1 to 5 have an
     * image.
     */
    private Bitmap[] tileBitmaps = new Bitmap[6];
    private Bitmap rocketHorizontalBitmap;
    private Bitmap rocketVerticalBitmap;
    private Bitmap bombBitmap;
    private Bitmap rainbowBitmap;
    private GameManager gameManager;
    /**
     * cellSize, boardSize, boardLeft and boardTop are in pixels and stay 0 until onSizeChanged
     * runs computeLayout.
     */
    private int cellSize;
    private int boardSize;
    private int boardLeft;
    private int boardTop;
    /**
     * -1 in both means no cell is selected; the swap and rejected-swap end listeners reset them to
     * that.
     */
    private int selectedRow = -1;
    private int selectedCol = -1;
    /**
     * True while a swap, rejected swap, fall, removal or special clear runs; touches are ignored
     * while it is set, and the fall, removal and clear methods return without animating.
     */
    private boolean animating = false;
    /**
     * When set, a press applies the bomb to the pressed cell instead of selecting it.
     */
    private boolean bombItemActive = false;
    /**
     * Holds the sets started by animateFall, animateRemoveMatches and animateSpecialClear so that
     * cancelAnimations can stop them; swap, pulse, hint and combo animations are not recorded
     * here.
     */
    private List<Animator> runningAnimators = new ArrayList<>();
    /**
     * Holds the absolute pixel left ("row,col_x") and top ("row,col_y") of a cell's drawn image,
     * not distances from its home cell.
     */
    private Map<String, Float> positionOffsets = new HashMap<>();
    /**
     * Opacity from 0 to 1 per cell key, which drawBlocks scales to the paint's 0 to 255 alpha.
     */
    private Map<String, Float> alphaMap = new HashMap<>();
    /**
     * Uniform scale under the plain key and per-axis scale under the "_x" and "_y" keys;
     * drawBlocks multiplies the uniform value into each axis.
     */
    private Map<String, Float> scaleMap = new HashMap<>();

    /**
     * Each constructor prepares paints and bitmaps right away, before any GameManager is attached.
     */
    public SweetGameView(Context context) {
        super(context);
        initPaints(context);
    }

    public SweetGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public SweetGameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context) {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.WHITE);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(40);
        textPaint.setTextAlign(Paint.Align.CENTER);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(8);

        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setColor(Color.YELLOW);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(6);

        // Bitmaps are rasterised once, at construction, and reused on every frame.
        loadBitmaps(context);
    }

    /**
     * Slot 0 is left empty because tile values start at 1.
     */
    private void loadBitmaps(Context context) {
        tileBitmaps[1] = loadBitmap(context, R.drawable.sweet_block_1);
        tileBitmaps[2] = loadBitmap(context, R.drawable.sweet_block_2);
        tileBitmaps[3] = loadBitmap(context, R.drawable.sweet_block_3);
        tileBitmaps[4] = loadBitmap(context, R.drawable.sweet_block_4);
        tileBitmaps[5] = loadBitmap(context, R.drawable.sweet_block_5);
        rocketHorizontalBitmap = loadBitmap(context, R.drawable.sweet_block_horizontal_rocket);
        rocketVerticalBitmap = loadBitmap(context, R.drawable.sweet_block_vertical_rocket);
        bombBitmap = loadBitmap(context, R.drawable.sweet_block_bomb);
        rainbowBitmap = loadBitmap(context, R.drawable.sweet_block_rainbow);
    }

    /**
     * Rasterises the drawable at its intrinsic size into an ARGB bitmap so that any drawable
     * resource can be drawn with drawBitmap; a missing resource yields null.
     */
    private Bitmap loadBitmap(Context context, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Without bounds the drawable covers an empty area and the bitmap would stay blank.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The manager receives this view in return, and the redraw shows the new board at once.
     */
    public void setGameManager(GameManager manager) {
        this.gameManager = manager;
        manager.setGameView(this);
        invalidate();
    }

    /**
     * Only switches the touch mode and redraws; the flag stays set until this is called again with
     * false.
     */
    public void setBombItemActive(boolean active) {
        this.bombItemActive = active;
        invalidate();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Layout is recomputed on every size change, including the first one after the view is
        // laid out.
        computeLayout(w, h);
    }

    /**
     * Example on a 1080 by 1920 view: boardSize = 972, cellSize = 121, boardLeft = 54, boardTop =
     * 474.
     */
    private void computeLayout(int viewWidth, int viewHeight) {
        // The board is a centered square covering 90% of the smaller side, split into 8x8 cells
        boardSize = (int) (Math.min(viewWidth, viewHeight) * 0.9f);
        cellSize = boardSize / 8;
        boardLeft = (viewWidth - boardSize) / 2;
        boardTop = (viewHeight - boardSize) / 2;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until setGameManager has supplied the board.
        if (gameManager == null) {
            return;
        }
        // The order matters: blocks cover the grid, and the highlight outlines go on top of the
        // blocks.
        drawGrid(canvas);
        drawBlocks(canvas);
        drawSelection(canvas);
    }

    /**
     * Paints the board background, then 9 lines in each direction, so the outer border is drawn
     * along with the 7 inner dividers.
     */
    private void drawGrid(Canvas canvas) {
        fillPaint.setColor(Color.parseColor("#F8E6FF"));
        canvas.drawRect(boardLeft, boardTop, boardLeft + boardSize, boardTop + boardSize, fillPaint);
        fillPaint.setColor(Color.parseColor("#E6C6F0"));
        // drawLine uses the stroke width even under fill style, so 2 pixels here sets the line
        // thickness.
        fillPaint.setStrokeWidth(2);
        for (int i = 0; i <= 8; i++) {
            canvas.drawLine(boardLeft, boardTop + i * cellSize, boardLeft + boardSize, boardTop + i * cellSize, fillPaint);
            canvas.drawLine(boardLeft + i * cellSize, boardTop, boardLeft + i * cellSize, boardTop + boardSize, fillPaint);
        }
    }

    /**
     * Draws every non-empty cell of the manager's board; the board value picks the tile bitmap,
     * and a non-zero special-blocks entry adds an overlay in the same square.
     */
    private void drawBlocks(Canvas canvas) {
        int[][] board = gameManager.getBoard();
        int[][] specialBlocks = gameManager.getSpecialBlocks();
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                int value = board[row][col];
                if (value > 0) {
                    // The "row,col" key must match the keys written by the setBlock setters. A cell
                    // without an entry draws in its own place at full size and opacity.
                    String key = row + "," + col;
                    // A stored position replaces the home position, so a falling or swapping block
                    // is drawn wherever its animator last put it; with cellSize 121 and boardLeft
                    // 54, cell (3,2) with no entry draws at left 296.
                    float left = positionOffsets.containsKey(key + "_x") ? positionOffsets.get(key + "_x") : boardLeft + col * cellSize;
                    float top = positionOffsets.containsKey(key + "_y") ? positionOffsets.get(key + "_y") : boardTop + row * cellSize;
                    float alpha = alphaMap.containsKey(key) ? alphaMap.get(key) : 1f;
                    float scale = scaleMap.containsKey(key) ? scaleMap.get(key) : 1f;
                    // A rocket stretches its line along one axis only.
                    float scaleX = scaleMap.containsKey(key + "_x") ? scaleMap.get(key + "_x") : 1f;
                    float scaleY = scaleMap.containsKey(key + "_y") ? scaleMap.get(key + "_y") : 1f;
                    // Translating to the cell centre before scaling makes the image grow and
                    // shrink about its middle; save and restoreToCount keep the transform from
                    // carrying over to the next cell.
                    int saveCount = canvas.save();
                    canvas.translate(left + cellSize / 2, top + cellSize / 2);
                    canvas.scale(scale * scaleX, scale * scaleY);
                    Rect src = new Rect(0, 0, tileBitmaps[value].getWidth(), tileBitmaps[value].getHeight());
                    // After the translate, dst is centred on the origin; with cellSize 121 it
                    // spans -60 to 60, because the halves are integer divisions.
                    RectF dst = new RectF(-cellSize / 2, -cellSize / 2, cellSize / 2, cellSize / 2);
                    // An alpha of 0.5 becomes 127 after truncation; the reset to 255 right after
                    // keeps the overlay and later cells from inheriting it.
                    fillPaint.setAlpha((int) (alpha * 255));
                    canvas.drawBitmap(tileBitmaps[value], src, dst, fillPaint);
                    fillPaint.setAlpha(255);
                    int special = specialBlocks[row][col];
                    // 0 means the cell holds no special block
                    if (special != 0) {
                        drawSpecialBlock(canvas, special, dst);
                    }
                    // Drawn inside the transformed canvas, so the border pulses and moves with the
                    // selected block.
                    if (row == selectedRow && col == selectedCol) {
                        fillPaint.setColor(Color.YELLOW);
                        fillPaint.setStyle(Paint.Style.STROKE);
                        fillPaint.setStrokeWidth(6);
                        canvas.drawRect(dst, fillPaint);
                        // Restoring FILL keeps the next frame's drawGrid background from being
                        // drawn as an outline only.
                        fillPaint.setStyle(Paint.Style.FILL);
                    }
                    canvas.restoreToCount(saveCount);
                }
            }
        }
    }

    // Special block types: 1 horizontal rocket, 2 vertical rocket, 3 bomb, 4 rainbow
    private void drawSpecialBlock(Canvas canvas, int special, RectF bounds) {
        // The overlay shares the tile's translated and scaled square; any other code draws
        // nothing.
        switch (special) {
            case 1:
                Rect horizontalSrc = new Rect(0, 0, rocketHorizontalBitmap.getWidth(), rocketHorizontalBitmap.getHeight());
                canvas.drawBitmap(rocketHorizontalBitmap, horizontalSrc, bounds, fillPaint);
                break;
            case 2:
                Rect verticalSrc = new Rect(0, 0, rocketVerticalBitmap.getWidth(), rocketVerticalBitmap.getHeight());
                canvas.drawBitmap(rocketVerticalBitmap, verticalSrc, bounds, fillPaint);
                break;
            case 3:
                Rect bombSrc = new Rect(0, 0, bombBitmap.getWidth(), bombBitmap.getHeight());
                canvas.drawBitmap(bombBitmap, bombSrc, bounds, fillPaint);
                break;
            case 4:
                Rect rainbowSrc = new Rect(0, 0, rainbowBitmap.getWidth(), rainbowBitmap.getHeight());
                canvas.drawBitmap(rainbowBitmap, rainbowSrc, bounds, fillPaint);
                break;
        }
    }

    /**
     * Outlines the manager's highlighted pair only when both points exist, using home cell
     * positions and ignoring animated positions. Point.x is the row and Point.y the column, so
     * with cellSize 121, boardLeft 54 and boardTop 474, the point (2,5) gives left 659 and top
     * 716.
     */
    private void drawSelection(Canvas canvas) {
        Point selected = gameManager.getHighlightFirst();
        Point swap = gameManager.getHighlightSecond();
        if (selected != null && swap != null) {
            RectF selectedRect = new RectF(boardLeft + selected.y * cellSize, boardTop + selected.x * cellSize,
                    boardLeft + selected.y * cellSize + cellSize, boardTop + selected.x * cellSize + cellSize);
            RectF swapRect = new RectF(boardLeft + swap.y * cellSize, boardTop + swap.x * cellSize,
                    boardLeft + swap.y * cellSize + cellSize, boardTop + swap.x * cellSize + cellSize);
            canvas.drawRect(selectedRect, highlightPaint);
            canvas.drawRect(swapRect, highlightPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true so the view keeps receiving the rest of each gesture; before a
        // manager is set or during an animation, presses are swallowed without effect.
        if (gameManager == null || animating) {
            return true;
        }
        int touchX = (int) event.getX();
        int touchY = (int) event.getY();
        // floor, so a touch just left of or above the board gives -1 rather than 0
        int col = (int) Math.floor((touchX - boardLeft) / (float) cellSize);
        int row = (int) Math.floor((touchY - boardTop) / (float) cellSize);
        if (row < 0 || row >= 8 || col < 0 || col >= 8) {
            return true;
        }
        // Only presses act; move and up events inside the board just cause a redraw.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (bombItemActive) {
                // Bomb use bypasses selection entirely and returns before the redraw below.
                gameManager.useBomb(row, col);
                return true;
            }
            // The first press selects and pulses the cell.
            if (selectedRow == -1 && selectedCol == -1) {
                selectedRow = row;
                selectedCol = col;
                animateBlockPulse(row, col);
            } else if ((Math.abs(selectedRow - row) == 1 && selectedCol == col)
                    || (Math.abs(selectedCol - col) == 1 && selectedRow == row)) {
                // Reached only for a horizontal or vertical neighbour of the selection. If the
                // manager accepts the swap, the motion plays and resolveBoard follows it;
                // otherwise both blocks bounce back. In either case the end listener clears the
                // selection.
                if (gameManager.trySwap(selectedRow, selectedCol, row, col)) {
                    animateSwap(selectedRow, selectedCol, row, col, this::resolveBoard);
                } else {
                    animateRejectedSwap(selectedRow, selectedCol, row, col);
                }
            } else {
                // A diagonal or distant cell, or the selected cell pressed again, becomes the new
                // selection.
                selectedRow = row;
                selectedCol = col;
                animateBlockPulse(row, col);
            }
        }
        invalidate();
        return true;
    }

    /**
     * Grows the cell to 1.2 and back in 300 ms; it neither sets animating nor is recorded in
     * runningAnimators, so presses stay live while it runs.
     */
    private void animateBlockPulse(int row, int col) {
        String key = row + "," + col;
        ValueAnimator pulse = animateCell(this::setBlockScale, key, 1f, 1.2f, 1f);
        pulse.setDuration(300);
        pulse.setInterpolator(new AccelerateDecelerateInterpolator());
        pulse.start();
    }

    /**
     * Each setter stores one animated value and requests a redraw, so every animator frame is
     * shown; keys must be "row,col" exactly as drawBlocks builds them.
     */
    public void setBlockScale(String key, float scale) {
        scaleMap.put(key, scale);
        invalidate();
    }

    /**
     * Stored under key + "_x"; drawBlocks multiplies it into the horizontal scale only.
     */
    public void setBlockScaleX(String key, float scale) {
        scaleMap.put(key + "_x", scale);
        invalidate();
    }

    public void setBlockScaleY(String key, float scale) {
        scaleMap.put(key + "_y", scale);
        invalidate();
    }

    /**
     * Stores an absolute pixel left edge, not a distance from the cell's home position.
     */
    public void setBlockPositionX(String key, float x) {
        positionOffsets.put(key + "_x", x);
        invalidate();
    }

    public void setBlockPositionY(String key, float y) {
        positionOffsets.put(key + "_y", y);
        invalidate();
    }

    public void setBlockAlpha(String key, float alpha) {
        alphaMap.put(key, alpha);
        invalidate();
    }

    /** One of the setters above, which take the cell's "row,col" key as well as the value. */
    private interface CellSetter {
        void set(String key, float value);
    }

    /**
     * Animates one cell's value through its keyed setter; ObjectAnimator finds only setters that
     * take the value alone.
     */
    private ValueAnimator animateCell(CellSetter setter, String key, float... values) {
        // The values are spread evenly over the duration, so 1, 1.2, 1 peaks at the halfway point.
        ValueAnimator animator = ValueAnimator.ofFloat(values);
        // Each frame passes the current value together with the captured key, so one setter serves
        // every cell.
        animator.addUpdateListener(animation -> setter.set(key, (float) animation.getAnimatedValue()));
        return animator;
    }

    /**
     * Animates blocks settling by comparing the passed board with fillSources cell by cell; only
     * vertical positions move. A call made while another board animation runs is dropped.
     */
    public void animateFall(int[][] board, int[][] fillSources) {
        if (animating) {
            return;
        }
        animating = true;
        // Stops a running removal or special clear; their end listeners drop their alpha and
        // scale entries.
        cancelAnimations();
        List<Animator> animators = new ArrayList<>();
        // Columns are walked left to right and rows bottom up; each matching cell gets its own 500
        // ms bouncing fall, and all of them play together.
        for (int col = 0; col < 8; col++) {
            for (int row = 7; row >= 0; row--) {
                // An empty cell with a fill source drops from one cell above the board's top edge
                // into its row; with boardTop 474 and cellSize 121, row 2 falls from 353 to 716.
                if (board[row][col] == 0 && fillSources[row][col] != 0) {
                    String key = row + "," + col;
                    ValueAnimator fall = animateCell(this::setBlockPositionY, key, boardTop - cellSize, boardTop + row * cellSize);
                    fall.setDuration(500);
                    fall.setInterpolator(new BounceInterpolator());
                    animators.add(fall);
                } else if (board[row][col] != 0 && fillSources[row][col] != 0 && board[row][col] != fillSources[row][col]) {
                    // For an occupied cell whose value differs from its fill source, the topmost
                    // row above it holding the source value is the start. Example:
                    // fillSources[5][2] = 3 and board[1][2] = 3 make the block fall from row 1's
                    // top to row 5's. If no such row exists, no animator is added and the block
                    // just appears.
                    String key = row + "," + col;
                    int sourceRow = -1;
                    for (int searchRow = 0; searchRow < row; searchRow++) {
                        if (board[searchRow][col] == fillSources[row][col]) {
                            sourceRow = searchRow;
                            break;
                        }
                    }
                    if (sourceRow != -1) {
                        ValueAnimator fall = animateCell(this::setBlockPositionY, key, boardTop + sourceRow * cellSize, boardTop + row * cellSize);
                        fall.setDuration(500);
                        fall.setInterpolator(new BounceInterpolator());
                        animators.add(fall);
                    }
                }
            }
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        // When all falls finish, the stored tops are dropped so blocks return to their home
        // positions, and touches are accepted again.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                positionOffsets.clear();
                invalidate();
            }
        });
        // Recorded so a later removal or special clear can cancel it.
        runningAnimators.add(set);
        set.start();
    }

    public void animateRemoveMatches(List<Point> matches) {
        if (animating) {
            return;
        }
        animating = true;
        // Stops any recorded fall, removal or clear and wipes the alpha and scale values before
        // new ones are written.
        cancelAnimations();
        List<Animator> animators = new ArrayList<>();
        for (Point point : matches) {
            String key = point.x + "," + point.y;
            // Point.x is the row and Point.y the column. Each cell swells to 1.2 and then shrinks
            // to 0 while fading over 500 ms. The board under it is already refilled, so its alpha
            // and scale entries are dropped when the set ends.
            ValueAnimator shrink = animateCell(this::setBlockScale, key, 1f, 1.2f, 0f);
            shrink.setDuration(500);
            shrink.setInterpolator(new AccelerateDecelerateInterpolator());
            animators.add(shrink);
            ValueAnimator fade = animateCell(this::setBlockAlpha, key, 1f, 0f);
            fade.setDuration(500);
            fade.setInterpolator(new DecelerateInterpolator());
            animators.add(fade);
        }
        // All pairs play together, so the whole match disappears in a single 500 ms step.
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                alphaMap.clear();
                scaleMap.clear();
                invalidate();
            }
        });
        runningAnimators.add(set);
        set.start();
    }

    /**
     * Animates the cells a special block clears, with type using the same codes as
     * drawSpecialBlock. Every cell in area also fades from 1 to 0 over 500 ms, and these animators
     * keep ValueAnimator's default easing.
     */
    public void animateSpecialClear(int type, int row, int col, List<Point> area) {
        if (animating) {
            return;
        }
        animating = true;
        cancelAnimations();
        List<Animator> animators = new ArrayList<>();
        switch (type) {
            case 1:
                for (Point point : area) {
                    String key = point.x + "," + point.y;
                    // A horizontal rocket stretches each cell to twice its width at 250 ms, then
                    // flattens it to nothing by 500 ms; the height is untouched.
                    ValueAnimator anim = animateCell(this::setBlockScaleX, key, 1f, 2f, 0f);
                    anim.setDuration(500);
                    animators.add(anim);
                    ValueAnimator fade = animateCell(this::setBlockAlpha, key, 1f, 0f);
                    fade.setDuration(500);
                    animators.add(fade);
                }
                break;
            case 2:
                for (Point point : area) {
                    String key = point.x + "," + point.y;
                    // A vertical rocket does the same along the height.
                    ValueAnimator anim = animateCell(this::setBlockScaleY, key, 1f, 2f, 0f);
                    anim.setDuration(500);
                    animators.add(anim);
                    ValueAnimator fade = animateCell(this::setBlockAlpha, key, 1f, 0f);
                    fade.setDuration(500);
                    animators.add(fade);
                }
                break;
            case 3:
                for (Point point : area) {
                    String key = point.x + "," + point.y;
                    // A bomb grows cells uniformly to 1.5 before shrinking them to 0.
                    ValueAnimator shake = animateCell(this::setBlockScale, key, 1f, 1.5f, 0f);
                    shake.setDuration(500);
                    animators.add(shake);
                    ValueAnimator fade = animateCell(this::setBlockAlpha, key, 1f, 0f);
                    fade.setDuration(500);
                    animators.add(fade);
                }
                break;
            case 4:
                for (Point point : area) {
                    String key = point.x + "," + point.y;
                    // A rainbow uses the same 1.2 swell and shrink as a plain match.
                    ValueAnimator shrink = animateCell(this::setBlockScale, key, 1f, 1.2f, 0f);
                    shrink.setDuration(500);
                    animators.add(shrink);
                    ValueAnimator fade = animateCell(this::setBlockAlpha, key, 1f, 0f);
                    fade.setDuration(500);
                    animators.add(fade);
                }
                break;
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                // Clearing both maps also removes the "_x" and "_y" scale entries that rockets
                // leave.
                alphaMap.clear();
                scaleMap.clear();
                invalidate();
            }
        });
        runningAnimators.add(set);
        set.start();
    }

    /**
     * Floats the combo count, followed by a fixed suffix, upward from the view centre for one
     * second while it doubles in size and fades out; a count of 1 or below shows nothing.
     */
    public void showComboText(int comboCount) {
        if (comboCount <= 1) {
            return;
        }
        String text = comboCount + "连击!";
        // Single-element arrays let the update listeners below change the position, opacity and
        // scale that the drawable reads. textPosition holds x then y and starts at the view
        // centre.
        float[] textPosition = {getWidth() / 2, getHeight() / 2};
        float[] alpha = {1f};
        float[] scale = {1f};
        Drawable comboDrawable = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                textPaint.setColor(Color.YELLOW);
                // The size runs from 60 to 120 as scale goes from 1 to 2.
                textPaint.setTextSize(60 * scale[0]);
                textPaint.setAlpha((int) (alpha[0] * 255));
                canvas.drawText(text, textPosition[0], textPosition[1], textPaint);
            }

            // Overlay alpha and colour filters are not applied; the opacity comes from the
            // animated alpha array instead.
            @Override
            public void setAlpha(int value) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
        // The view's overlay draws the text over the board each time the view is drawn. A cascade
        // reports its rounds at once, so only the newest text is kept there.
        getOverlay().clear();
        getOverlay().add(comboDrawable);
        // The ObjectAnimators target the setComboText* methods by property name, so those methods
        // must keep their names and a single float parameter; the values themselves reach the
        // drawable through the update listeners below. With a height of 1920, the text rises from
        // y 960 to 640.
        ObjectAnimator moveUp = ObjectAnimator.ofFloat(this, "comboTextY", getHeight() / 2, getHeight() / 3);
        moveUp.setDuration(1000);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(this, "comboTextAlpha", 1f, 0f);
        fadeOut.setDuration(1000);
        ObjectAnimator scaleUp = ObjectAnimator.ofFloat(this, "comboTextScale", 1f, 2f);
        scaleUp.setDuration(1000);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(moveUp, fadeOut, scaleUp);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The text leaves the overlay when the set ends, so repeated combos do not pile up
                // drawables.
                getOverlay().remove(comboDrawable);
                invalidate();
            }
        });
        // The listeners are attached before start, so the very first frame already writes the
        // arrays.
        moveUp.addUpdateListener(animation -> applyComboTextY(textPosition, animation));
        fadeOut.addUpdateListener(animation -> applyComboTextAlpha(alpha, animation));
        scaleUp.addUpdateListener(animation -> applyComboTextScale(scale, animation));
        set.start();
    }

    /**
     * Each apply method copies one animated value into its array slot and redraws; the overlay
     * drawable reads that slot on its next draw.
     */
    private void applyComboTextScale(float[] scale, ValueAnimator animation) {
        scale[0] = (float) animation.getAnimatedValue();
        invalidate();
    }

    private void applyComboTextAlpha(float[] alpha, ValueAnimator animation) {
        alpha[0] = (float) animation.getAnimatedValue();
        invalidate();
    }

    private void applyComboTextY(float[] textPosition, ValueAnimator animation) {
        textPosition[1] = (float) animation.getAnimatedValue();
        invalidate();
    }

    /**
     * Pulses the two hinted cells together; each pulse lasts 1 s and repeats 3 times, giving four
     * pulses over 4 s. It neither sets animating nor is recorded, so play continues during the
     * hint and cancelAnimations leaves it running.
     */
    public void playHintAnimation(Point first, Point second) {
        // No hint is shown while a board animation runs.
        if (animating) {
            return;
        }
        String key1 = first.x + "," + first.y;
        String key2 = second.x + "," + second.y;
        ValueAnimator pulse1 = animateCell(this::setBlockScale, key1, 1f, 1.2f, 1f);
        pulse1.setDuration(1000);
        pulse1.setRepeatCount(3);
        pulse1.setInterpolator(new AccelerateDecelerateInterpolator());
        ValueAnimator pulse2 = animateCell(this::setBlockScale, key2, 1f, 1.2f, 1f);
        pulse2.setDuration(1000);
        pulse2.setRepeatCount(3);
        pulse2.setInterpolator(new AccelerateDecelerateInterpolator());
        AnimatorSet set = new AnimatorSet();
        set.playTogether(pulse1, pulse2);
        // The scale entries end at 1, so both cells draw at normal size afterwards.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                invalidate();
            }
        });
        set.start();
    }

    /**
     * Called by the comboTextScale ObjectAnimator on each frame; it only redraws, because the
     * update listener has already stored the value.
     */
    public void setComboTextScale(float scale) {
        invalidate();
    }

    /**
     * Called by the comboTextAlpha ObjectAnimator; the alpha itself is stored by its update
     * listener.
     */
    public void setComboTextAlpha(float alpha) {
        invalidate();
    }

    /**
     * Called by the comboTextY ObjectAnimator; the position itself is stored by its update
     * listener.
     */
    public void setComboTextY(float y) {
        invalidate();
    }

    /**
     * Animates an accepted swap, then clears the selection and stored positions and runs
     * onComplete.
     */
    private void animateSwap(int row1, int col1, int row2, int col2, Runnable onComplete) {
        animating = true;
        String key1 = row1 + "," + col1;
        String key2 = row2 + "," + col2;
        // Example: swapping (3,2) with (3,3) at cellSize 121 and boardLeft 54 gives startX1 = 296
        // and endX1 = 417, so block "3,2" moves from 417 to 296 and block "3,3" from 296 to 417.
        float startX1 = boardLeft + col1 * cellSize;
        float startY1 = boardTop + row1 * cellSize;
        float endX1 = boardLeft + col2 * cellSize;
        float endY1 = boardTop + row2 * cellSize;
        ValueAnimator anim1;
        ValueAnimator anim2;
        // Same row means horizontal neighbours, so positions move along X. Otherwise the blocks
        // are vertical neighbours and move along Y. The manager has already swapped the two, so
        // each block travels from the other's cell into its own.
        if (row1 == row2) {
            anim1 = animateCell(this::setBlockPositionX, key1, endX1, startX1);
            anim2 = animateCell(this::setBlockPositionX, key2, startX1, endX1);
        } else {
            anim1 = animateCell(this::setBlockPositionY, key1, endY1, startY1);
            anim2 = animateCell(this::setBlockPositionY, key2, startY1, endY1);
        }
        List<Animator> animators = new ArrayList<>();
        if (anim1 != null) {
            animators.add(anim1);
        }
        if (anim2 != null) {
            animators.add(anim2);
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        // The set's duration and interpolator are applied to its children, so both moves take 300
        // ms with the same easing.
        set.setDuration(300);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // animating is cleared before onComplete runs, so a fall, removal or clear started
                // during onComplete is not dropped by its animating guard.
                animating = false;
                selectedRow = -1;
                selectedCol = -1;
                positionOffsets.clear();
                invalidate();
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        });
        set.start();
    }

    // Moves both blocks halfway toward each other and back when the swap is not allowed
    private void animateRejectedSwap(int row1, int col1, int row2, int col2) {
        animating = true;
        String key1 = row1 + "," + col1;
        String key2 = row2 + "," + col2;
        float startX1 = boardLeft + col1 * cellSize;
        float startY1 = boardTop + row1 * cellSize;
        float endX1 = boardLeft + col2 * cellSize;
        float endY1 = boardTop + row2 * cellSize;
        ValueAnimator anim1;
        ValueAnimator anim2;
        if (row1 == row2) {
            // Example along a row with startX1 296 and endX1 417: block one goes 296, 356.5, 296
            // and block two goes 417, 356.5, 417, so the two meet at their shared edge and return.
            anim1 = animateCell(this::setBlockPositionX, key1, startX1, startX1 + (endX1 - startX1) / 2, startX1);
            anim2 = animateCell(this::setBlockPositionX, key2, endX1, endX1 + (startX1 - endX1) / 2, endX1);
        } else {
            anim1 = animateCell(this::setBlockPositionY, key1, startY1, startY1 + (endY1 - startY1) / 2, startY1);
            anim2 = animateCell(this::setBlockPositionY, key2, endY1, endY1 + (startY1 - endY1) / 2, endY1);
        }
        List<Animator> animators = new ArrayList<>();
        if (anim1 != null) {
            animators.add(anim1);
        }
        if (anim2 != null) {
            animators.add(anim2);
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(300);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        // Ends like an accepted swap, but with no callback afterwards.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                selectedRow = -1;
                selectedCol = -1;
                positionOffsets.clear();
                invalidate();
            }
        });
        set.start();
    }

    /**
     * Passed as onComplete, so the manager resolves the board only after the swap motion has
     * finished.
     */
    private void resolveBoard() {
        gameManager.resolveBoard();
    }

    /**
     * Animator.cancel also calls onAnimationEnd, so a cancelled set's end listener still runs.
     * Only recorded sets are stopped; alpha and scale are wiped here, while stored positions
     * remain until a fall or swap ends.
     */
    private void cancelAnimations() {
        for (Animator animator : runningAnimators) {
            if (animator.isRunning()) {
                animator.cancel();
            }
        }
        runningAnimators.clear();
        alphaMap.clear();
        scaleMap.clear();
    }
}

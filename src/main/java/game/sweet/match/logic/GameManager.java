/*
 * Runs the sweet match game: it keeps the colour and special grids, accepts swaps and resolves
 * each move as a cascade of clearing rounds, reporting score, moves, combo and the outcome to the
 * listener. A move is trySwap, which records the swapped cells, then resolveBoard, whose first
 * round places made specials on those cells; useBomb clears without spending a move. setLevel
 * fixes moves and target, and startGame resets score and board. The view must be set before any
 * method that animates or redraws, since none checks it.
 */
package game.sweet.match.logic;

import android.content.Context;
import android.graphics.Point;

import com.quavonex.gameproject.views.SweetGameView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Rules of the sweet match game: an 8x8 board of colours 1..5 (0 is an empty cell) with a special
 * block code per cell (1 horizontal rocket, 2 vertical rocket, 3 bomb, 4 rainbow). Everything is
 * resolved at once; the view's animations only decorate. Points mark cells with x = row, y = col.
 */
public class GameManager {

    public interface Listener {
        void onScoreChanged(int score);
        void onMovesChanged(int movesLeft);
        void onTargetScoreChanged(int targetScore);
        void onComboChanged(int combo);
        void onGameOver();
        void onLevelCompleted();
    }

    private static final int SIZE = 8;
    private static final int COLOURS = 5;
    /** Each cleared tile scores this times the cascade round, so a line of three is worth 60 at least. */
    private static final int POINTS_PER_TILE = 20;

    private final Listener listener;
    private final Random random = new Random();
    private final int[][] board = new int[SIZE][SIZE];
    /**
     * Parallel to board: a special moves with its tile in swap and fall, and is zeroed when it
     * fires or its cell empties.
     */
    private final int[][] specials = new int[SIZE][SIZE];
    private SweetGameView gameView;
    private int targetScore;
    /**
     * The level's full move count; startGame restores movesLeft to it, while addMoves changes only
     * movesLeft.
     */
    private int totalMoves;
    private int movesLeft;
    private int score;
    private int combo;
    /**
     * The hint pair from showHint, null when none is shown; a swap, a bomb or startGame clears it.
     */
    private Point highlightFirst;
    private Point highlightSecond;
    /** The two cells of the last swap: a special made from a line that holds one lands there. */
    private List<Point> swapped = new ArrayList<>();

    public GameManager(Context context, Listener listener) {
        // Assigned first, since setLevel already notifies it; score and combo reach the listener
        // only from startGame.
        this.listener = listener;
        setLevel(1);
        deal();
    }

    /**
     * Level n gives 20 + 2(n-1) moves and asks 180 points a move: a plain line of three scores 60,
     * so a level is won with longer lines, specials and cascades, and can be lost.
     */
    public void setLevel(int level) {
        totalMoves = 20 + 2 * (level - 1);
        // Level 1: 20 moves and a target of 3600; level 2: 22 moves and 3960.
        targetScore = 180 * totalMoves;
        movesLeft = totalMoves;
        listener.onTargetScoreChanged(targetScore);
        listener.onMovesChanged(movesLeft);
    }

    public void setGameView(SweetGameView gameView) {
        this.gameView = gameView;
    }

    public void startGame() {
        score = 0;
        combo = 0;
        movesLeft = totalMoves;
        highlightFirst = null;
        highlightSecond = null;
        deal();
        listener.onScoreChanged(score);
        listener.onMovesChanged(movesLeft);
        listener.onComboChanged(combo);
        gameView.invalidate();
    }

    public int getTargetScore() {
        return targetScore;
    }

    public int getTotalMoves() {
        return totalMoves;
    }

    public int getMovesLeft() {
        return movesLeft;
    }

    public int getScore() {
        return score;
    }

    public int getCombo() {
        return combo;
    }

    public int[][] getBoard() {
        return board;
    }

    public int[][] getSpecialBlocks() {
        return specials;
    }

    public Point getHighlightFirst() {
        return highlightFirst;
    }

    public Point getHighlightSecond() {
        return highlightSecond;
    }

    /** Highlights the first swap, scanning row by row, that would make a line; none if there is none. */
    public void showHint() {
        // If no swap makes a line, the old highlight stays and nothing is played.
        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                // d = 0 tries the right neighbour, d = 1 the one below
                for (int d = 0; d < 2; d++) {
                    int row2 = row + d;
                    int col2 = col + 1 - d;
                    if (row2 < SIZE && col2 < SIZE && swapMakesLine(row, col, row2, col2)) {
                        highlightFirst = new Point(row, col);
                        highlightSecond = new Point(row2, col2);
                        gameView.playHintAnimation(highlightFirst, highlightSecond);
                        gameView.invalidate();
                        return;
                    }
                }
            }
        }
    }

    public void activateBombMode() {
        // Only sets the view's bomb flag; the board changes when useBomb is called.
        gameView.setBombItemActive(true);
    }

    /**
     * Clears the 3x3 around the cell without using a move, then lets the board settle. Does nothing
     * once the level is won or lost.
     */
    public void useBomb(int row, int col) {
        if (movesLeft <= 0 || score >= targetScore) {
            return;
        }
        gameView.setBombItemActive(false);
        highlightFirst = null;
        highlightSecond = null;
        // The 3x3 is cut at the edges: 9 cells in the middle, 4 at a corner such as (0, 0).
        List<Point> area = specialArea(3, new Point(row, col));
        gameView.animateSpecialClear(3, row, col, area);
        // No made specials: the bomb creates none, and its cells are scored as round 1, firing any
        // specials among them.
        cascade(new HashSet<>(area), new HashMap<>());
        endTurn();
    }

    public void addMoves(int moves) {
        // This can lift movesLeft above 0 after onGameOver, and trySwap then accepts swaps again.
        movesLeft += moves;
        listener.onMovesChanged(movesLeft);
    }

    /**
     * Swaps two orthogonal neighbours if that makes a line; the view then calls resolveBoard.
     * Refused, and the board left alone, for any other pair and once the level is won or lost.
     */
    public boolean trySwap(int row1, int col1, int row2, int col2) {
        // The cheap checks come first, so a refused pair never reaches the trial swap.
        if (Math.abs(row1 - row2) + Math.abs(col1 - col2) != 1 || movesLeft <= 0 || score >= targetScore
                || !swapMakesLine(row1, col1, row2, col2)) {
            return false;
        }
        swap(row1, col1, row2, col2);
        // Kept for placeFor; replaced on each accepted swap, never changed in place.
        swapped = Arrays.asList(new Point(row1, col1), new Point(row2, col2));
        highlightFirst = null;
        highlightSecond = null;
        return true;
    }

    /** Uses one move and clears lines until none is left. */
    public void resolveBoard() {
        // Expects an accepted trySwap just before; the cascade's first round is the lines that
        // swap made.
        movesLeft--;
        Map<Point, Integer> made = new HashMap<>();
        cascade(collectLines(made), made);
        endTurn();
    }

    private void endTurn() {
        listener.onScoreChanged(score);
        listener.onMovesChanged(movesLeft);
        // The win is checked first, so a last move that reaches the target completes the level
        // rather than ending the game.
        if (score >= targetScore) {
            listener.onLevelCompleted();
        } else if (movesLeft <= 0) {
            listener.onGameOver();
        }
        gameView.invalidate();
    }

    /** Fills the board at random, recolouring one cell of each line until no line is left. */
    private void deal() {
        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                board[row][col] = randomColour();
                specials[row][col] = 0;
            }
        }
        List<List<Point>> lines;
        while (!(lines = findLines()).isEmpty()) {
            for (List<Point> line : lines) {
                // The second cell of each run is recoloured; the new colour may match again or
                // form a line elsewhere, so the search repeats until none is found.
                Point p = line.get(1);
                board[p.x][p.y] = randomColour();
            }
        }
    }

    /** Every horizontal and vertical run of three or more cells of one colour. */
    private List<List<Point>> findLines() {
        List<List<Point>> lines = new ArrayList<>();
        // dir 0 walks along rows, dir 1 along columns; a is the row or column, b the cell within it
        for (int dir = 0; dir < 2; dir++) {
            for (int a = 0; a < SIZE; a++) {
                int start = 0;
                for (int b = 1; b <= SIZE; b++) {
                    // Extends the run while the colour matches; at b == SIZE or a change, cells
                    // start..b-1 are checked as a run.
                    if (b < SIZE && cell(dir, a, b) == cell(dir, a, start)) {
                        continue;
                    }
                    // Runs of empty cells are skipped; a row starting 3 3 3 3 1 gives one line of
                    // four cells, (a, 0) to (a, 3).
                    if (b - start >= 3 && cell(dir, a, start) != 0) {
                        List<Point> line = new ArrayList<>();
                        for (int k = start; k < b; k++) {
                            line.add(dir == 0 ? new Point(a, k) : new Point(k, a));
                        }
                        lines.add(line);
                    }
                    start = b;
                }
            }
        }
        return lines;
    }

    private int cell(int dir, int a, int b) {
        // dir 0 reads board[a][b] and dir 1 reads board[b][a], so one loop scans rows and columns
        // alike.
        return dir == 0 ? board[a][b] : board[b][a];
    }

    private boolean swapMakesLine(int row1, int col1, int row2, int col2) {
        // The trial swap is undone before returning, so showHint and trySwap leave board and
        // specials as they were.
        swap(row1, col1, row2, col2);
        boolean line = !findLines().isEmpty();
        swap(row1, col1, row2, col2);
        return line;
    }

    private void swap(int row1, int col1, int row2, int col2) {
        int colour = board[row1][col1];
        board[row1][col1] = board[row2][col2];
        board[row2][col2] = colour;
        int special = specials[row1][col1];
        specials[row1][col1] = specials[row2][col2];
        specials[row2][col2] = special;
    }

    /**
     * Returns the cells of every line and puts into made the specials the lines create: a rainbow
     * from five in a line, else a bomb where a row line crosses a column line, else a rocket from
     * four along the line's direction.
     */
    private Set<Point> collectLines(Map<Point, Integer> made) {
        List<List<Point>> lines = findLines();
        // A set, so a cell shared by crossing lines is cleared and scored once.
        Set<Point> cells = new HashSet<>();
        for (List<Point> line : lines) {
            cells.addAll(line);
            Point cross = null;
            // cross ends as the last cell of this line that any other line shares.
            for (List<Point> other : lines) {
                for (Point p : line) {
                    if (other != line && other.contains(p)) {
                        cross = p;
                    }
                }
            }
            // A rainbow outranks a bomb, and a bomb outranks a rocket; a line of three with no
            // crossing makes nothing.
            if (line.size() >= 5) {
                made.put(placeFor(line), 4);
            } else if (cross != null) {
                // Two crossing lines of three or four both put a bomb on the shared cell, and the
                // map keeps one entry.
                made.put(cross, 3);
            } else if (line.size() == 4) {
                // Equal rows in the first two cells mean a horizontal line, giving a horizontal
                // rocket (1); otherwise a vertical one (2).
                made.put(placeFor(line), line.get(0).x == line.get(1).x ? 1 : 2);
            }
        }
        return cells;
    }

    private Point placeFor(List<Point> line) {
        for (Point p : swapped) {
            if (line.contains(p)) {
                return p;
            }
        }
        // Otherwise the middle cell: get(2) for both four and five cells.
        return line.get(line.size() / 2);
    }

    /**
     * Clears cells (round 1 of the combo), lets the tiles fall and refill, and repeats for every
     * line that forms, each round scoring POINTS_PER_TILE per tile times the round number.
     */
    private void cascade(Set<Point> cells, Map<Point, Integer> made) {
        // combo counts the rounds of this call only, starting again from 0 on every move or bomb.
        combo = 0;
        while (!cells.isEmpty()) {
            combo++;
            clear(cells, made);
            fallAndRefill();
            listener.onComboChanged(combo);
            gameView.showComboText(combo);
            // made is rebuilt each round, so a special is placed only in the round whose lines
            // created it.
            made = new HashMap<>();
            cells = collectLines(made);
        }
    }

    /** Fires every special among cells (adding what it hits), then empties them but for the made specials. */
    private void clear(Set<Point> cells, Map<Point, Integer> made) {
        Deque<Point> queue = new ArrayDeque<>(cells);
        // Breadth-first: cells grows as specials hit new cells, and Set.add queues each cell at
        // most once.
        while (!queue.isEmpty()) {
            Point p = queue.poll();
            int type = specials[p.x][p.y];
            if (type != 0) {
                // Zeroed first so a special fires only once
                specials[p.x][p.y] = 0;
                // Computed on the board as it stands, so a rainbow hits every tile sharing this
                // cell's colour, itself included.
                List<Point> area = specialArea(type, p);
                gameView.animateSpecialClear(type, p.x, p.y, area);
                for (Point hit : area) {
                    if (cells.add(hit)) {
                        queue.add(hit);
                    }
                }
            }
        }
        gameView.animateRemoveMatches(new ArrayList<>(cells));
        // Made cells count although they stay: a line of four in round 2 scores 4 * 20 * 2 = 160.
        score += cells.size() * POINTS_PER_TILE * combo;
        for (Point p : cells) {
            // A made special keeps the tile's colour
            Integer madeType = made.get(p);
            // A made cell keeps its colour and gets its new special; its old special, if any,
            // already fired and was zeroed.
            board[p.x][p.y] = madeType == null ? 0 : board[p.x][p.y];
            specials[p.x][p.y] = madeType == null ? 0 : madeType;
        }
    }

    /** Rocket: its row or column; bomb: the 3x3 around it; rainbow: every tile of its own colour. */
    private List<Point> specialArea(int type, Point at) {
        List<Point> area = new ArrayList<>();
        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                // Any type past 3 is treated as a rainbow; a bomb at (0, 0) hits (0, 0), (0, 1),
                // (1, 0) and (1, 1).
                boolean hit = type == 1 ? row == at.x
                        : type == 2 ? col == at.y
                        : type == 3 ? Math.abs(row - at.x) <= 1 && Math.abs(col - at.y) <= 1
                        : board[row][col] == board[at.x][at.y];
                if (hit) {
                    area.add(new Point(row, col));
                }
            }
        }
        return area;
    }

    /** Drops tiles (with their specials) into the empty cells below them and fills the top with new colours. */
    private void fallAndRefill() {
        // The snapshot is taken first, so the view can animate from the old board to the new.
        int[][] before = copyBoard();
        for (int col = 0; col < SIZE; col++) {
            int to = SIZE - 1;
            for (int row = SIZE - 1; row >= 0; row--) {
                // to is the lowest row still to fill; copying bottom-up keeps the column's order
                // and each tile's special.
                if (board[row][col] != 0) {
                    board[to][col] = board[row][col];
                    specials[to][col] = specials[row][col];
                    to--;
                }
            }
            // Every cell from to upwards has been moved down or was empty
            for (; to >= 0; to--) {
                board[to][col] = randomColour();
                specials[to][col] = 0;
            }
        }
        gameView.animateFall(before, copyBoard());
    }

    private int[][] copyBoard() {
        int[][] copy = new int[SIZE][];
        for (int row = 0; row < SIZE; row++) {
            // Each row is cloned, since board.clone() alone would share the row arrays.
            copy[row] = board[row].clone();
        }
        return copy;
    }

    private int randomColour() {
        return 1 + random.nextInt(COLOURS);
    }
}

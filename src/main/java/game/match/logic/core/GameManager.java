/*
 * Runs the match game: it holds the board and symbol grids, checks swaps, resolves matches in
 * rounds and reports every change to the listener. A move is trySwap and then, only if that
 * returned true, handleSwap; trySwap records the swapped cells that handleSwap's first round uses
 * to place symbols. setGameView must come before resetLevel, nextLevel or handleSwap, which call
 * the view unchecked. The constructor deals level 1 and notifies the listener at once.
 */
package game.match.logic.core;

import android.content.Context;
import android.graphics.Point;

import com.quavonex.gameproject.views.GameView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Rules of the match game. The 8x8 board holds colours 1 to 5 (0 is an empty cell); the symbol
 * layer marks special tiles: 1 clears its row, 2 its column, 3 (rainbow) every tile of its
 * colour. Every change of score, combo, moves and target goes to the GameListener; gameView only
 * animates.
 */
public class GameManager {

    public interface GameListener {
        void onScoreChanged(int newScore);

        void onTargetChanged(int newTarget);

        void onMovesChanged(int movesLeft);

        void onOutOfMoves();

        void onLevelComplete();

        void onComboChanged(int newCombo);
    }

    private static final int SIZE = 8;
    private static final int COLORS = 5;
    private static final int POINTS_PER_TILE = 10;

    private final GameListener listener;
    private final Random random = new Random();
    /**
     * Indexed [row][col]; the Points in this class hold x = row and y = col.
     */
    private final int[][] board = new int[SIZE][SIZE];
    /**
     * Parallel to board: a symbol travels with its tile in swap and fall, and is reset to 0
     * whenever that tile is cleared or replaced.
     */
    private final int[][] symbols = new int[SIZE][SIZE];
    private GameView gameView;
    private int level = 1;
    private int targetScore;
    private int movesLeft;
    private int score;
    private int combo;
    // The two cells of the last accepted swap: a line of four or five keeps its symbol there.
    private final Point[] swapped = new Point[2];

    /**
     * A run of three or more equal tiles, starting at row, col and going right or down.
     */
    private static class Line {
        final int row;
        final int col;
        final int length;
        final boolean horizontal;

        Line(int row, int col, int length, boolean horizontal) {
            this.row = row;
            this.col = col;
            this.length = length;
            this.horizontal = horizontal;
        }

        Point cell(int i) {
            return horizontal ? new Point(row, col + i) : new Point(row + i, col);
        }

        boolean contains(Point p) {
            // Checks the fixed coordinate, then the offset along the line: a vertical line at (4,
            // 7) of length 3 holds (6, 7) at offset 2 but not (7, 7) at offset 3.
            int along = horizontal ? p.y - col : p.x - row;
            return (horizontal ? p.x == row : p.y == col) && along >= 0 && along < length;
        }
    }

    /**
     * Sets up and deals level 1. The context is not needed by the rules.
     */
    public GameManager(Context context, GameListener listener) {
        // Assigned before startLevel, which already calls the listener.
        this.listener = listener;
        startLevel();
    }

    public void setGameView(GameView gameView) {
        this.gameView = gameView;
    }

    public void resetLevel() {
        // Same level with fresh moves, score and board; gameView must be set.
        startLevel();
        gameView.invalidate();
    }

    public void nextLevel() {
        // Going from level 1 to 2 raises moves from 20 to 22 and the target from 1800 to 1980.
        level++;
        startLevel();
        gameView.invalidate();
    }

    public int getTargetScore() {
        return targetScore;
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
        // The live grid, not a copy: a caller's writes change the game itself.
        return board;
    }

    public int[][] getSymbols() {
        return symbols;
    }

    /**
     * Swaps two orthogonal neighbours if that makes a line; otherwise leaves the board as it was.
     */
    public boolean trySwap(int r1, int c1, int r2, int c2) {
        // A Manhattan distance of 1 rejects the same cell, diagonals and cells two apart.
        if (Math.abs(r1 - r2) + Math.abs(c1 - c2) != 1) {
            return false;
        }
        swap(r1, c1, r2, c2);
        // The whole board is searched; deal and handleSwap leave it with no line, so any line
        // found here comes from the swap.
        if (findLines().isEmpty()) {
            swap(r1, c1, r2, c2);
            return false;
        }
        swapped[0] = new Point(r1, c1);
        swapped[1] = new Point(r2, c2);
        return true;
    }

    /**
     * Uses one move and clears lines, lets tiles fall and refills until no line is left. Each
     * clearing round raises the combo, and a tile scores POINTS_PER_TILE times its round.
     */
    public void handleSwap() {
        movesLeft--;
        combo = 0;
        List<Line> lines = findLines();
        while (!lines.isEmpty()) {
            combo++;
            // A line of three scores 3 * 10 * 1 = 30 in round 1; the same three tiles would score
            // 60 in round 2.
            score += clear(lines) * POINTS_PER_TILE * combo;
            gameView.playPulse(combo);
            listener.onComboChanged(combo);
            fall();
            gameView.playFall(board, symbols);
            // Only the first round's lines come from the swap.
            swapped[0] = null;
            swapped[1] = null;
            lines = findLines();
        }
        listener.onScoreChanged(score);
        listener.onMovesChanged(movesLeft);
        // The win is checked first, so a last move that reaches the target completes the level
        // rather than running out of moves.
        if (score >= targetScore) {
            listener.onLevelComplete();
        } else if (movesLeft <= 0) {
            listener.onOutOfMoves();
        }
    }

    /**
     * Level n gives 20 + 2(n-1) moves and asks 90 points a move: a plain line of three scores 30,
     * so a level is won with longer lines, symbols and cascades, and can be lost.
     */
    private void startLevel() {
        movesLeft = 20 + 2 * (level - 1);
        targetScore = 90 * movesLeft;
        score = 0;
        combo = 0;
        deal();
        listener.onTargetChanged(targetScore);
        listener.onMovesChanged(movesLeft);
        listener.onScoreChanged(score);
        listener.onComboChanged(combo);
    }

    /**
     * Fills the board with plain tiles and redraws one tile of every line until none is left.
     */
    private void deal() {
        for (int i = 0; i < SIZE; i++) {
            for (int j = 0; j < SIZE; j++) {
                board[i][j] = randomColor();
                symbols[i][j] = 0;
            }
        }
        List<Line> lines;
        // Recolouring a line's first cell can break it or form a new line elsewhere, so the search
        // repeats until none is found; the number of passes depends on the random draws.
        while (!(lines = findLines()).isEmpty()) {
            for (Line line : lines) {
                Point p = line.cell(0);
                board[p.x][p.y] = randomColor();
            }
        }
    }

    /**
     * Finds every horizontal and vertical run of three or more equal, non-empty tiles.
     */
    private List<Line> findLines() {
        List<Line> lines = new ArrayList<>();
        // One index serves both directions: a is the row scanned along b, and also the column
        // scanned down b.
        for (int a = 0; a < SIZE; a++) {
            int rowStart = 0;
            int colStart = 0;
            for (int b = 1; b <= SIZE; b++) {
                // A run closes at the edge or where the colour changes: a row starting 5 5 5 2
                // closes its first run at b = 3 with length 3.
                if (b == SIZE || board[a][b] != board[a][rowStart]) {
                    // A run of four is reported once with length 4, not as two overlapping runs of
                    // three.
                    addLine(lines, new Line(a, rowStart, b - rowStart, true));
                    rowStart = b;
                }
                if (b == SIZE || board[b][a] != board[colStart][a]) {
                    addLine(lines, new Line(colStart, a, b - colStart, false));
                    colStart = b;
                }
            }
        }
        return lines;
    }

    private void addLine(List<Line> lines, Line line) {
        if (line.length >= 3 && board[line.row][line.col] != 0) {
            lines.add(line);
        }
    }

    /**
     * Clears the lines and every tile their symbols reach. A line of four keeps one tile with a
     * line symbol along it, a line of five or more one with a rainbow. Returns the cleared count.
     */
    private int clear(List<Line> lines) {
        List<Point> cleared = new ArrayList<>();
        for (Line line : lines) {
            // mark compares Points by value, so a cell shared by a row line and a column line is
            // cleared and scored once.
            for (int i = 0; i < line.length; i++) {
                mark(line.cell(i), cleared);
            }
        }
        for (Line line : lines) {
            // Symbols are placed after all marking, so a kept cell's old symbol has already fired
            // before it is replaced.
            if (line.length >= 4) {
                Point keep = keepCell(line);
                // remove(Object) takes the kept cell out of cleared, so it keeps its colour and
                // only its symbol changes.
                cleared.remove(keep);
                // Five or more gives 3; four gives 1 along a row and 2 along a column.
                symbols[keep.x][keep.y] = line.length >= 5 ? 3 : line.horizontal ? 1 : 2;
            }
        }
        gameView.playClear(cleared);
        for (Point p : cleared) {
            board[p.x][p.y] = 0;
            symbols[p.x][p.y] = 0;
        }
        // The count includes tiles reached by symbols, so they score like line tiles.
        return cleared.size();
    }

    /**
     * Adds p to cleared, then whatever its symbol clears with it.
     */
    private void mark(Point p, List<Point> cleared) {
        // This check ends the recursion: a row symbol marks its own cell again, and two symbols
        // that reach each other would otherwise loop.
        if (cleared.contains(p)) {
            return;
        }
        cleared.add(p);
        int symbol = symbols[p.x][p.y];
        // Read before any cell is emptied, since board changes only after clear has marked
        // everything.
        int color = board[p.x][p.y];
        for (int i = 0; i < SIZE; i++) {
            for (int j = 0; j < SIZE; j++) {
                // A rainbow compares with p's own colour, so it clears every tile of that colour,
                // itself included.
                if (symbol == 1 && i == p.x || symbol == 2 && j == p.y
                        || symbol == 3 && board[i][j] == color) {
                    mark(new Point(i, j), cleared);
                }
            }
        }
    }

    /**
     * The swapped cell that lies in the line (only one can); else the line's middle cell.
     */
    private Point keepCell(Line line) {
        for (Point p : swapped) {
            if (p != null && line.contains(p)) {
                return p;
            }
        }
        // Otherwise the middle cell: a line of four at columns 0..3 keeps column 2, and a line of
        // five at 0..4 keeps column 2 too.
        return line.cell(line.length / 2);
    }

    /**
     * Drops the tiles of every column onto the empty cells below and fills the top with new ones.
     */
    private void fall() {
        for (int j = 0; j < SIZE; j++) {
            // to is the lowest row not yet filled; copying from the bottom up keeps the column's
            // order and each tile's symbol.
            int to = SIZE - 1;
            for (int i = SIZE - 1; i >= 0; i--) {
                if (board[i][j] != 0) {
                    board[to][j] = board[i][j];
                    symbols[to][j] = symbols[i][j];
                    to--;
                }
            }
            // Whatever is left above to is refilled: with two cells cleared in a column, rows 0
            // and 1 get new colours and no symbol.
            for (; to >= 0; to--) {
                board[to][j] = randomColor();
                symbols[to][j] = 0;
            }
        }
    }

    private void swap(int r1, int c1, int r2, int c2) {
        int tile = board[r1][c1];
        board[r1][c1] = board[r2][c2];
        board[r2][c2] = tile;
        int symbol = symbols[r1][c1];
        symbols[r1][c1] = symbols[r2][c2];
        symbols[r2][c2] = symbol;
    }

    private int randomColor() {
        return random.nextInt(COLORS) + 1;
    }
}

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static Random random = new Random();

    public static Image backImage;

    public static Graphics bufferGraphics;

    public static Image layerImage;

    public static Graphics layerGraphics;

    public static Image overlayImage;

    public static Graphics overlayGraphics;

    public static Sprite[] sprites;

    public static byte[][] levelData;

    public static int gms;

    public static boolean sounds;

    public static byte gameScreen;

    public static boolean pressArrows;

    public static boolean keyFirePressed;

    public static int[] animPositions;

    public static int bloqueios;

    public static int sacrificios;

    public static int[] scoreValues;

    public static String[] frasesMenu;

    public static int tamFrasesTextBox1;

    public static int inicioFrasesTextBox;

    public static int kdifficult;

    public static int louEsp;

    public static int louPaleta;

    public static int louEnr;

    public static int pEsp;

    public static int pPw;

    public static long lastTickTime;

    public static byte nivel;

    public static int state;

    public static boolean animateSprites;

    public static int[] bestScores;

    public static int paletteIndex;

    public static int[] flagMaskTable;

    public static Graphics canvasGraphics;

    public static int keyPressed;

    public static boolean needsRepaint;

    public static int[] state2;

    /**
     * determina o ângulo de reflexão da bola
     */
    public static final void updateAngle(int index) {
        // The incoming angle is kept so it can be restored at the end for the segment types 2 to
        // 5.
        int actAngle = state2[3];
        // Several segments hit in the same step send the ball straight back.
        if (bitCount((long) state2[37]) > 1) {
            // a bola acertou em mais de um segmento
            state2[3] = (state2[3] + 180) % 360;
        } else if (index == 0 && bitCount((long) state2[38]) == 1) {
            // The angle comes from where the ball struck along the segment, spread over state2[29]
            // degrees and centred on 90. For example, width 60 on x 0..100 with the ball at x 25
            // gives 60 + 75 * 60 / 100 = 105.
            state2[3] =
                    (180 - state2[29]) / 2
                            + (state2[70 + index + 282] - state2[9])
                            * state2[29] / (state2[70 + index + 282] - state2[70 + index + 188]);
        } else {
            int bx;
            int by;
            // Endpoints are stored as x0 at +188, y0 at +235, x1 at +282 and y1 at +329. The
            // endpoint on the side the ball is heading toward becomes (bx, by).
            if (state2[70 + index + 188] != state2[70 + index + 282]) {
                // ou seja, se não for uma barra vertical
                if (state2[9] > state2[7] >> 8) {
                    bx =
                            state2[70 + index + 188] > state2[70 + index + 282] ? state2[70
                                    + index + 188]
                                    : state2[70 + index + 282];
                } else {
                    bx =
                            state2[70 + index + 188] < state2[70 + index + 282] ? state2[70
                                    + index + 188]
                                    : state2[70 + index + 282];
                }
                by = bx == state2[70 + index + 188] ? state2[70 + index
                        + 235] : state2[70 + index + 329];
            } else { // se for uma barra vertical
                if (state2[10] > state2[8] >> 8) {
                    by =
                            state2[70 + index + 235] > state2[70 + index + 329] ? state2[70
                                    + index + 235]
                                    : state2[70 + index + 329];
                } else {
                    by =
                            state2[70 + index + 235] < state2[70 + index + 329] ? state2[70
                                    + index + 235]
                                    : state2[70 + index + 329];
                }
                bx = by == state2[70 + index + 235] ? state2[70 + index + 188]
                        : state2[70 + index + 282];
            }
            // (x0, y0) is the other endpoint, so the surface direction always points toward the
            // chosen endpoint.
            int x0, y0;
            if (bx == state2[70 + index + 188]
                    && by == state2[70 + index + 235]) {
                x0 = state2[70 + index + 282];
                y0 = state2[70 + index + 329];
            } else {
                x0 = state2[70 + index + 188];
                y0 = state2[70 + index + 235];
            }
            // determinar o angulo de reflexão
            int angle = angleBetween(x0, y0, bx, by);
            // This is a mirror about the surface direction: new = 2 * surface - old. For example,
            // surface 0 and incoming 30 give -30, which the next lines turn into 330.
            state2[3] = (angle + (angle - state2[3])) % 360;
        }
        // Java's % keeps the sign of the dividend, so a negative angle has to be lifted by 360
        // afterwards.
        state2[3] %= 360;
        if (state2[3] < 0) {
            state2[3] += 360;
        }

        // These two nudges run in order, so the final angle never lies in 85–94 or 265–274. For
        // example, 90 becomes 95 and 88 becomes 83, which keeps travel away from the vertical.
        if ((state2[3] >= 90 && state2[3] < 100)
                || (state2[3] >= 270 && state2[3] < 280)) {
            state2[3] += 5;
        }
        if ((state2[3] > 80 && state2[3] < 90)
                || (state2[3] > 260 && state2[3] < 270)) {
            state2[3] -= 5;
        }
        if (state2[18] == 3
                && bitCount((long) state2[38]) == 1
                && (state2[70 + state2[36] + 47] == 2
                || state2[70 + state2[36] + 47] == 3
                || state2[70 + state2[36] + 47] == 4
                || state2[70 + state2[36] + 47] == 5)) {
            state2[3] = actAngle;
        }
    }

    /**
     * Both points must differ, because dist is the divisor. The x distance is scaled by 4096
     * before the table search, and the quadrant is chosen from the signs of dx and dy.
     */
    public static final int angleBetween(int x0, int y0, int x1, int y1) {
        int angle;
        int dist = approxDistance(x0, y0, x1, y1);
        int ang8192;

        if (x1 >= x0) {
            ang8192 = ((x1 - x0) << 12) / dist;
            if (y1 >= y0) {
                angle = findAngleIndex(ang8192);
            } else {
                angle = 360 - findAngleIndex(ang8192);
            }
        } else {
            ang8192 = ((x0 - x1) << 12) / dist;
            if (y0 >= y1) {
                angle = 180 + findAngleIndex(ang8192);
            } else {
                angle = 180 - findAngleIndex(ang8192);
            }
        }

        return angle;
    }

    /**
     * Returns the first cnt in 0..89 whose table pair brackets the value. It returns 0 when none
     * does.
     */
    public static final int findAngleIndex(int value8192) {
        int index = 0;
        for (int cnt = 0; cnt < 90; cnt++) {
            if (value8192 <= lookupTrig(cnt) && value8192 >= lookupTrig(cnt + 1)) {
                index = cnt;
                break;
            }
        }
        return index;
    }

    public static final boolean isPointOnSegment(final int px, final int py,
            final int x0, final int y0, final int x1, final int y1) {
        // determina se o ponto P está num segmento de reta definido por [P0,P1]
        boolean p = false;

        // A zero cross product means the point is collinear with the segment, and the box test
        // keeps it between the endpoints. The test is exact in integers: (2,1) lies on
        // (0,0)-(4,2), but (2,2) does not.
        if ((((px - x0) * (y1 - y0) - (x1 - x0) * (py - y0)) == 0)
                && ((x0 < x1 ? x0 : x1) <= (px)) && ((px) <= (x0 > x1 ? x0 : x1))
                && ((y0 < y1 ? y0 : y1) <= py) && (py <= (y0 > y1 ? y0 : y1))) {
            p = true;
        }
        return p;
    }

    public static final boolean boundsOverlap(final int i) {
        // Compares the segment's bounding box with the box spanned by the ball's two positions.
        // Those positions are held with 8 fractional bits, so they are shifted down to pixels
        // first.
        return rectsOverlap((state2[70 + i + 188] < state2[70 + i + 282]
                        ? state2[70 + i + 188] : state2[70 + i + 282]),
                (state2[70 + i + 235] < state2[70 + i + 329]
                        ? state2[70 + i + 235] : state2[70 + i + 329]),
                (state2[70 + i + 188] > state2[70 + i + 282]
                        ? state2[70 + i + 188] : state2[70 + i + 282]),
                (state2[70 + i + 235] > state2[70 + i + 329]
                        ? state2[70 + i + 235] : state2[70 + i + 329]),
                (state2[7] >> 8 < state2[12] >> 8
                        ? state2[7] >> 8 : state2[12] >> 8),
                (state2[8] >> 8 < state2[13] >> 8
                        ? state2[8] >> 8 : state2[13] >> 8),
                (state2[7] >> 8 > state2[12] >> 8
                        ? state2[7] >> 8 : state2[12] >> 8),
                (state2[8] >> 8 > state2[13] >> 8
                        ? state2[8] >> 8 : state2[13] >> 8));
    }

    /**
     * Any nonzero value closer to zero than 1048576 is pushed out to ±1048576, keeping its sign.
     * Zero and larger magnitudes pass through unchanged: 5 gives 1048576, and -3 gives -1048576.
     */
    public static final int clampFixed(final int x) {
        if ((x > 0) && (x < 1048576)) {
            return 1048576;
        } else if ((x < 0) && (x > -1048576)) {
            return -1048576;
        } else {
            return x;
        }
    }

    /**
     * Intersects the infinite lines AB and CD, not the segments. The point goes to state2[34] and
     * state2[35], and (0,0) is written when both lines are vertical. Integer division truncates
     * the coordinates.
     */
    public static final boolean computeIntersection(int ax, int ay, final int bx,
            final int by, final int cx, final int cy, final int dx, final int dy) {
        boolean p = false;
        int p_x = (0);
        int p_y = (0);
        if (ax == bx) {
            // reta [AB] é vertical
            if (cx != dx) {
                // reta [CD] não é vertical ==> existe um cruzamento
                p = true;
                p_x = ax;
                p_y = ((dy - cy) * p_x + (dx * cy - cx * dy)) / (dx - cx);
            }
        } else if (cx != dx) {
            // nenhuma das retas é vertical
            p = true;
            p_x =
                    ((dx * cy - cx * dy) * (bx - ax) - (bx * ay - ax * by)
                            * (dx - cx))
                            / ((by - ay) * (dx - cx) - (dy - cy)
                            * (bx - ax));
            p_y = ((by - ay) * (p_x) + (bx * ay - ax * by)) / (bx - ax);
        } else {
            // reta [CD] é vertical
            p = true;
            p_x = cx;
            p_y = ((by - ay) * p_x + (bx * ay - ax * by)) / (bx - ax);
        }

        state2[34] = p_x;
        state2[35] = p_y;

        return p;
    }

    /**
     * determina com que segmentos a bola está a colidir
     */
    public static final void updateHitFlags() {
        int botHit = 0;
        state2[33] = 0;
        while (state2[33] < state2[32]) {
            // existe no quadro
            if (state2[70 + state2[33] + 0] == 1
                    && isPointOnSegment(state2[9], state2[10], state2[70
                            + state2[33] + 188], state2[70 + state2[33] + 235],
                            state2[70 + state2[33] + 282], state2[70 + state2[33]
                                    + 329])) {
                // state2[37] only gains segments that were not touched on the previous call. It is
                // never cleared here.
                if ((state2[38] & 1 << state2[33]) == 0) {
                    // não existia antes
                    state2[37] |= 1 << state2[33];
                }
                // Bits come from 1 << index on an int, so only the first 32 segments get distinct
                // bits.
                botHit |= 1 << state2[33];
            }
            state2[33]++;
        }
        // state2[38] is replaced on every call, so it always holds just the segments touched now.
        state2[38] = botHit; // actualizar o conjunto de segmentos com que a bola bateu
    }

    public static final void drawDividers() {
        int[] positions = {29, 130, 29, 140, 29, 153};
        int count = 0;
        for (int i = 0; i < 3; i++) {
            if (i == 0) {
                // This records the segment count before the first divider is added.
                state2[43] = state2[32];
            }
            // adicionar o divisor
            addSegment(6, positions[i * 2] - 9, positions[i * 2 + 1],
                    positions[i * 2] + 9, positions[i * 2 + 1]);
        }
    }

    public static final void resetSlots() {
        int count = 0;
        int maxCol = 0;
        int lin = 0;
        int col = 0;
        for (int i = 0; i < 3; i++) {

            // arma do slot i
            state2[70 + i + 517 + 15 + 0] = 0;

            // linha onde está
            state2[70 + i + 517 + 15 + 3] = lin;

            col++;
            // maxCol starts at 0 and only falls, so every row holds one slot and the rows come out
            // as 0, 1 and 2.
            if (col == (1 + (maxCol > 0 ? 1 : 0))) {
                lin++;
                col = 0;
                maxCol--;
            }
        }
    }

    public static final void shiftHistory(final boolean clear) {
        if (clear) {
            // Copying runs from the highest index down, so each entry is read before it is
            // overwritten. Entry 2 is dropped, and the new entry goes in at index 0.
            for (int i = 2; i > 0; i--) {
                state2[70 + i + 517 + 15 + 0] = state2[70 + i - 1 + 517 + 15 + 0];
                state2[70 + i + 517 + 15 + 6] = state2[70 + i - 1 + 517 + 15 + 6];
                state2[70 + i + 517 + 15 + 9] = state2[70 + i - 1 + 517 + 15 + 9];
                state2[70 + i + 517 + 15 + 12] = state2[70 + i - 1 + 517 + 15 + 12];
            }

            // preencher a última
            state2[602] = 1;
            state2[608] = state2[15];
            state2[611] = state2[16];
            state2[614] = state2[17];
            return;
        }
        // Only the highest-index entry with its flag set is cleared per call.
        for (int i = 2; i >= 0; i--) {
            if (state2[70 + i + 517 + 15 + 0] == 1) {
                state2[70 + i + 517 + 15 + 0] = 0;
                return;
            }
        }
    }

    public static final void updateTargetCycle() {
        if (state2[60] <= 0) {
            if (state2[58] == 0) {
                // cooldown terminado. escolher um novo alvo
                long candiHit = 0L;
                for (int i = 4; i < state2[32]; i++) {
                    if (state2[70 + i + 0] == 1 && state2[70 + i + 47] != 6) {
                        candiHit |= (long) (1 << i);
                    }
                }
                if (candiHit > 0L) {
                    state2[57] = randomSetBit(candiHit);
                    state2[58] = 1;
                    // Masking the sign bit keeps the remainder non-negative, so this gives 0..2.
                    // The target is held for 30 ticks.
                    state2[59] = (random.nextInt() & 0x7FFFFFFF) % 3 + 0;
                    state2[60] = 30;
                }
            } else {
                // cooldown terminado. face pra frente
                state2[58] = 0;
                // The next look-around comes after 10..100 ticks.
                state2[60] = (random.nextInt() & 0x7FFFFFFF) % 91 + 10;
            }
        } else if ((state2[58] == 1) && state2[70 + state2[57] + 0] != 1) {
            // alvo retirado. voltar a olhar em frente
            state2[58] = 0;
            state2[60] = (random.nextInt() & 0x7FFFFFFF) % 91 + 10;
        }
        // This runs on every call, including the one that just reloaded the timer.
        state2[60]--;
    }

    public static final void drawBands(Graphics g, final int[] bandColors) {
        int yBand;
        for (int y = (0); y < 204; y += yBand) {
            // alternar a cor
            int desl = ((random.nextInt() & 0x7FFFFFFF) % 7) - 3;
            desl = desl == 0 ? 1 : desl;
            paletteIndex += desl;
            if (paletteIndex < 0) {
                paletteIndex = 0;
            } else if (paletteIndex > 14) {
                paletteIndex = 14;
            }

            g.setColor(bandColors[paletteIndex < 0 ? 0 : paletteIndex]);
            // Bands are 3..12 pixels tall, and the last one is trimmed to end at row 204.
            yBand = (random.nextInt() & 0x7FFFFFFF) % 10 + 3;
            if (y + yBand > 204) {
                yBand = 204 - y;
            }
            g.fillRect(0, y, 208, yBand);
        }
    }

    /**
     * gere o estágio corrente.
     *
     * @param m
     *            0 - inicia estágio 1 - actualiza estágio 2 - desenha estágio 3 - termina o estágio
     */
    public static final void loadStage(final int m) {
        if (m == 0) {
            state2 = new int[115];

            // Each level has a 25-byte record in levelData[8], read as unsigned bytes. Level 2
            // starts at byte 50.
            state2[35] = 10 * (levelData[8][0 + 25 * nivel] & 0xFF);

            // state2[1] starts at state2[35] and may rise by at most 400 above it.
            state2[36] = state2[35] + 400;

            state2[1] = state2[35];

            state2[17] = levelData[8][1 + 25 * nivel] & 0xFF;

            state2[19] = levelData[8][2 + 25 * nivel] & 0xFF;

            state2[21] = levelData[8][3 + 25 * nivel] & 0xFF;

            state2[22] = levelData[8][4 + 25 * nivel] & 0xFF;

            state2[23] = levelData[8][5 + 25 * nivel] & 0xFF;

            state2[24] = state2[22];

            for (int i = 0; i < 3; i++) {
                state2[43 + i * 3 + 0] = levelData[8][6 + i * 2 + 25 * nivel] & 0xFF;
                state2[43 + i * 3 + 1] = levelData[8][6 + i * 2 + 1 + 25 * nivel] & 0xFF;
                // For example, a first byte of 50 with state2[1] at 100 passes 2 * 12800 / 100 =
                // 256.
                state2[43 + i * 3 + 2] = sqrtLong((long) (2 * (state2[43 + i * 3 + 0] << 8) / state2[1]));
            }
            for (int i = 0; i < 2; i++) {
                state2[39 + i * 2 + 0] = levelData[8][12 + i * 2 + 25 * nivel] & 0xFF;
                state2[39 + i * 2 + 1] = levelData[8][12 + i * 2 + 1 + 25 * nivel] & 0xFF;
            }

            state2[18] = 0;
            state2[38] = 0;

            for (int i = 0; i < 9; i++) {
                if ((levelData[8][16 + i + 25 * nivel] & 0xFF) == 1) {
                    state2[52 + i * 7 + 0] = 2;
                    state2[18] |= 1 << i;
                    state2[38] |= 1 << i;
                    state2[16]++;
                } else {
                    state2[52 + i * 7 + 0] = -1;
                }
                state2[52 + i * 7 + 2] = (random.nextInt() & 0x7FFFFFFF) % 2 + 0 + 1;
                sprites[40].setFrame(8 + i, state2[52 + i * 7 + 2] * 11 * 4 + 7, true);
                state2[52 + i * 7 + 6] = (random.nextInt() & 0x7FFFFFFF) % 2 + 0 == 0 ? -1 : 1;
                // soma ou subtrai do lado por onde o elemento entra
                state2[52 + i * 7 + 3] = 70 + i % 3 * 60 - 20 * (i / 3) - state2[52 + i * 7 + 6] * 10 * 30;
                state2[52 + i * 7 + 4] = 134 + i / 3 * 22 + 7;
                state2[52 + i * 7 + 5] = 0;
            }
            int slot = pickSlot(0);
            state2[52 + slot * 7 + 2] = 0;
            sprites[40].setFrame(8 + slot, 7, true);

            state2[11] = 0;
            state2[12] = -30;
            // The start row is one of 134, 156 or 178.
            state2[13] = 134 + 22 * ((random.nextInt() & 0x7FFFFFFF) % 3 + 0);
            state2[14] = state2[12];
            sprites[41].setFrame(4, 0, true);

            state2[31] = 0;
            state2[20] = 0;
            state2[27] = -1;
            state2[0] = 1;

            sprites[42].setFrame(0, 0, true);
            sprites[42].setFrame(7, 6, true);
            sprites[42].setFrame(1, 1, true);
            sprites[42].setFrame(5, 5, true);

            // backImage is dropped when m is 3, so each stage start rebuilds the background.
            if (backImage == null) {
                backImage = Image.createImage(208, 204);

                bufferGraphics = backImage.getGraphics();

                // desenhar o fundo no buffer
                sprites[42].draw(bufferGraphics, 0, 0, 0, 0, 0, 0);
                sprites[42].animate(0, animateSprites);

                sprites[42].draw(bufferGraphics, 1, 0, 0, 0, 0, 0);
                sprites[42].animate(1, animateSprites);
            }
            playSound(9, -1);

            resetStpnex();

            state = 7;
        }

        if (m == 1) {
            if (state == 9) {
                if (state2[0] == 1) {
                    updateSlots();
                    resetStpnex();

                    if (state2[31] == 1) {
                        state2[0] = 0;
                        resetBall();
                    }
                } else {
                    updateSlots();
                    updateScroll();

                    updateState();
                    pulseAlpha();

                    // Shift binds looser than minus, so this is (state2[4] - state2[5]) >> 8: the
                    // difference is taken in fixed point and only then turned into whole pixels.
                    if (state2[0] == 3 && state2[4] - state2[5] >> 8 < -10) {
                        setTurn(true);
                        for (int i = 0; i < 9; i++) {
                            setSlotState(i, 5, true);
                        }
                    }
                }
            }
            updateGameState();
        }

        if (m == 2) {
            // While state is 17 the scene is only redrawn on request, but renderScreen still runs.
            if (state != 17 || needsRepaint) {
                Graphics g = canvasGraphics;
                g.setClip(0, 0, 208, 204);
                // fundo
                g.drawImage(backImage, 0, 0, 0);

                if (state2[31] == 1) {
                    sprites[42].draw(g, 6, state2[33], 102, state2[34] == 1 ? 1 : 0, 0, 0);
                    sprites[42].animate(6, animateSprites);
                }
                sprites[42].draw(g, 7, 104, 122, 0, 0, 0);
                sprites[42].animate(7, animateSprites);

                if (state2[6] > 0) {
                    sprites[41].drawFrame(g, 14, state2[3] >> 8, state2[4] >> 8, 0, 0, 0);
                }

                drawSlotGrid(g, false);

                sprites[41].draw(g, 4, state2[12], state2[13], state2[15], 0, 0);
                sprites[41].animate(4, animateSprites);

                // The grid is drawn in two passes around sprite 4.
                drawSlotGrid(g, true);
                // finalmente, desenhar a bola
                if (state2[6] > 0) {
                    sprites[41].draw(g, 3, state2[3] >> 8, state2[4] - state2[5] >> 8, 0, 0, 0);
                    sprites[41].animate(3, animateSprites);
                }
                for (int i = 0; i < state2[19]; i++) {
                    sprites[41].drawFrame(g, 15, 15 + 16 * i, 15, 0, 0, 0);
                }
                if (gms == 2) {
                    // In mode 2 the best score is shown instead of the stage target.
                    sprites[1].drawString(canvasGraphics, "~1" + state2[20] + "~" + 0 + "/" + "~" + 2 + bestScores[2], 198, 11, 10);
                } else {
                    sprites[1].drawString(canvasGraphics, "~1" + state2[20] + "~" + 0 + "/" + "~" + 2 + state2[21], 198, 11, 10);
                }
            }

            renderScreen(canvasGraphics);
        }

        if (m == 3) {
            stopCurrentSound();
            state2 = null;
            backImage = null;
        }
    }

    public static final void updateSlots() { // actualiza o estado dos slots

        for (int i = 0; i < 9; i++) {
            if (state2[52 + i * 7 + 0] == 0) { // normal

                int frame;
                if ((frame = sprites[40].getFrame(8 + i)) % 11 == 0) {
                    if (sprites[40].isAnimationDone(8 + i)) {
                        setSlotState(i, 2, true);
                    }
                    // a bola chegou a este slot
                    if (i == state2[25] && state2[9] < 0 && isSlotInTrack(i)) {
                        // primeiro actualizar o sentido de queda do slot
                        state2[52 + i * 7 + 6] = state2[7] > 0 ? -1 : 1;
                        // Each hit raises state2[1] by 40, kept within [state2[35], state2[36]].
                        state2[1] += 40;
                        state2[1] = clamp(state2[1], state2[35], state2[36]);

                        state2[20]++;
                        state2[24]--;
                        state2[27]--;

                        state2[52 + i * 7 + 1]++;
                        // The level is capped at 3 so that level * 11 + state stays inside the
                        // 44-frame block (3 * 11 + 10 = 43).
                        if (state2[52 + i * 7 + 1] > 3) {
                            state2[52 + i * 7 + 1] = 3;
                        }

                        // deve nascer outro slot?
                        if (state2[16] < state2[17] && state2[24] == 0) {
                            state2[16]++;
                            int slotAdd = getLevelValue();
                            state2[38] |= 1 << slotAdd;
                            state2[52 + slotAdd * 7 + 0] = 2;
                            state2[22] -= state2[23];
                            state2[24] = state2[22];
                        }

                        // The hit count ends a stage only outside mode 2.
                        if (gms != 2 && state2[20] == state2[21]) {
                            state2[0] = 3;
                            state2[7] = 0;
                            state2[8] = 0;
                            state2[9] = 8192;
                        } else {
                            launchBall(false);
                        }
                    }
                } else if (frame % 11 != 2) {
                    if (sprites[40].isAnimationDone(8 + i)) {
                        setSlotState(i, 2, true);
                    }
                } else if ((keyPressed & flagMaskTable[i]) != 0) {
                    setSlotState(i, 0, false);
                }
            } else if (state2[52 + i * 7 + 0] == 2) {
                // slot a entrar
                state2[52 + i * 7 + 3] += state2[52 + i * 7 + 6] * 10;
                // The entry position is reached by exact equality. The start offset of dir * 300
                // is a multiple of the step of dir * 10, so the two meet after 30 updates. An
                // offset that is not a multiple of 10 would never stop.
                if (state2[52 + i * 7 + 3] == 70 + i % 3 * 60 - 20 * (i / 3)) {
                    state2[52 + i * 7 + 0] = 3;
                    setSlotState(i, 9, false);
                }
            } else if (state2[52 + i * 7 + 0] == 3) {
                if (sprites[40].isAnimationDone(8 + i)) { // animação terminada
                    state2[18] |= 1 << i;
                    state2[52 + i * 7 + 0] = 0;
                    // The settled slot sits 7 pixels above its entry height.
                    state2[52 + i * 7 + 4] = 134 + i / 3 * 22;
                    state2[52 + i * 7 + 5] = 13;
                    setSlotState(i, 2, true);
                    state2[31] = 1;
                }
            } else if (state2[52 + i * 7 + 0] == 4) {
                if (sprites[40].isAnimationDone(8 + i)) {
                    state2[52 + i * 7 + 0] = 5;
                    setSlotState(i, 8, true);
                    state2[52 + i * 7 + 6] = state2[15] == 0 ? 1 : -1;
                    state2[11] = 5;
                    state2[14] = state2[15] == 0 ? 238 : -30;
                    sprites[41].setFrame(4, 0, true);
                }
            } else if (state2[52 + i * 7 + 0] == 5) {
                // slot a sair
                state2[52 + i * 7 + 3] += state2[52 + i * 7 + 6] * 8 * 2;
            }
        }
    }

    public static final boolean isSlotInTrack(final int index) {

        int af1 = sprites[41].getBoxIndex(3),
                af2 = sprites[40].getBoxIndex(8 + index);

        // Boxes hold four ints per index: x, y, width and height. y is measured upward from the
        // base, so the top is base - (y + height).
        if (rectsOverlap(
                        (state2[3] >> 8) + sprites[41].boxes[af1 * 4 + 0], // x0
                        state2[6]
                                        - (sprites[41].boxes[af1 * 4 + 3] + sprites[41].boxes[af1 * 4 + 1]), // y0
                        (state2[3] >> 8)
                                        + (sprites[41].boxes[af1 * 4 + 2]
                                                        + sprites[41].boxes[af1 * 4 + 0]), // x1
                        state2[6] - sprites[41].boxes[af1 * 4 + 1], // y1
                        state2[52 + index * 7 + 3]
                                        + sprites[40].boxes[af2 * 4 + 0],
                        state2[52 + index * 7 + 5]
                                        - (sprites[40].boxes[af2 * 4 + 3] + sprites[40].boxes[af2 * 4 + 1]),
                        state2[52 + index * 7 + 3]
                                        + (sprites[40].boxes[af2 * 4 + 2]
                                                        + sprites[40].boxes[af2 * 4 + 0]),
                        state2[52 + index * 7 + 5]
                                        - sprites[40].boxes[af2 * 4 + 1]))
        {
            return true;
        }
        return false;
    }

    public static final boolean isSlotArmed(int slotIndex) {
        // A slot is armed when field 2 is at least 2.
        if (state2[52 + slotIndex * 7 + 2] >= 2) {
            return true;
        }
        return false;
    }

    public static final void setSlotState(final int slotIndex, final int newState, final boolean pong) {
        int frame = sprites[40].getFrame(8 + slotIndex);
        // Frames come in blocks of 44: four levels of 11 states each. For example, frame 57 with
        // level 2 and state 5 becomes 44 + 22 + 5 = 71. The block is kept, and the level and state
        // are replaced.
        int newFrame =
                (frame / 44) * 44 + state2[52 + slotIndex * 7 + 1] * 11
                                + newState;
        sprites[40].setFrame(8 + slotIndex, newFrame, pong);
    }
}

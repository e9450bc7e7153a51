import java.io.EOFException;

import javax.microedition.lcdui.Graphics;

public class MapScreen {

    private static ChallengeScreen gameCanvas;
    private static boolean[] flags = new boolean[25];

    private static int[] slotIds = { -1, -1 };
    private static int pendingCode;
    public static final int[] titleKeys = { 191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202 };
    private static String[] titles;
    public static final int[] subtitleKeys = { 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214 };
    private static String[] subtitles;
    private static TileCursor[] sprites;
    public static final int[] spriteIds = { 262204, 262201, 262177, 262180, 262184, 262196, 262185, 262188, 262199,
            262193, 262179, 262195, 262182, 262197, 262176, 262202, 262206, 262203, 262189, 262178, 262191, 262207,
            262194, 262187, 262181 };

    public static final int[] fallbackSpriteIds = { 262204, 262204, 262204, 262194, 262194, 262194, 262194, 262194, 262187,
            262181, 262194, 262187, 262181, 262194, 262187, 262181, 262194, 262187, 262181, 262194, 262187, 262181,
            262194, 262187, 262181 };

    private static boolean exitRequested;
    private static TileCursor overlay;
    private static TileCursor mapLayer;
    private static TileCursor leftPanel;
    private static TileCursor rightPanel;
    private static int[][] positions;
    private static int overlayOffset;
    private static int overlayWidth;
    private static ScrollMenu inputHandler;
    private static GameFont font;
    public static int state = 0;
    private static int viewX;
    private static int viewY;
    private static String[] lines;
    private static int titleX;
    private static int titleY;
    private static int titleAlign;
    private static int textY;
    private static int margin;
    private static int textStartY;
    private static int textMaxWidth;
    private static int textBlockHeight;
    private static int tickCounter;

 
    public static boolean[] getFlags() {
        return flags;
    }

 
    public static int[] getSlotIds() {
        return slotIds;
    }

 
    public static void setSlot(int i, int i2) {
        slotIds[i] = i2;
    }

 
    public static int getPendingCode() {
        return pendingCode;
    }

 
    public static void resetState() {
        state = 0;
    }


 
 
 
    public static final int getStateCount() {
        return 12 + spriteIds.length;
    }

    // Loads one resource step per call; step 0 allocates the sprite table.
    public static final void initStage(int i, GameFont gameFont, ChallengeScreen challengeScreen) {
        Object object = null;
        int i2 = 0;
        SoundManager soundManager = SoundManager.getInstance();
        int length = spriteIds.length;
        if (i == 0) {
            sprites = new TileCursor[length];
        } else if (i >= 1 && i <= length) {
            int i3 = i - 1;
            sprites[i3] = soundManager.fetchSound(spriteIds[i3]);
        } else if (i == length + 1) {
            font = gameFont;
        } else if (i == length + 2) {
            leftPanel = soundManager.fetchSound(196731);
        } else if (i == length + 3) {
            rightPanel = soundManager.fetchSound(196815);
        } else if (i == length + 4) {
            mapLayer = soundManager.fetchSound(262200);
        }else if(i==length + 5){
        }else if(i==length + 6){
            loadOverlay(196855);
        }else if(i==length + 7){
            Tile[] bounds = mapLayer.getTiles();
            positions = new int[bounds.length][2];
            while (i2 < bounds.length) {
                positions[i2][0] = bounds[i2].getX();
                positions[i2][1] = bounds[i2].getY();
                i2++;
            }
        }else if(i==length + 8){
            new TileCursor();
            TileCursor gameSprite = new TileCursor(ImageCache.getSprite(262209, false), false);
            overlayWidth = gameSprite.getTiles()[0].getWidth();
            overlayOffset = gameSprite.getHeight();
        }else if(i==length + 9){
            inputHandler = new ScrollMenu();
            inputHandler.addItem(0, 5, 3);
            inputHandler.addCommand(5, 1);
            inputHandler.setStyle(2);
            inputHandler.setViewport(0, 0, GameCanvas.getCanvasWidth(), GameCanvas.getCanvasHeight() - GameCanvas.getLineHeight());
        }else if(i==length + 10){
        }else if(i==length + 11){
            gameCanvas = challengeScreen;
        }
    }

    private static void clearGroupOne() {
        flags[3] = true;
        flags[7] = false;
        flags[8] = false;
        flags[9] = false;
    }

    private static void clearGroupTwo() {
        flags[4] = false;
        flags[10] = false;
        flags[11] = false;
        flags[12] = false;
    }

    private static void clearGroupThree() {
        flags[5] = false;
        flags[13] = false;
        flags[14] = false;
        flags[15] = false;
    }

    private static void clearGroupFour() {
        flags[6] = false;
        flags[16] = false;
        flags[17] = false;
        flags[18] = false;
    }

    private static void resetFlags() {
        clearGroupOne();
        clearGroupTwo();
        clearGroupThree();
        clearGroupFour();
        flags[0] = true;
        flags[1] = true;
        flags[2] = true;
        flags[19] = false;
        flags[20] = false;
        flags[21] = false;
        slotIds[0] = -1;
        slotIds[1] = -1;
    }

    private static void setGroupOneLevel(int i) {
        if (i == 1) {
            flags[9] = true;
            flags[8] = true;
            flags[7] = true;
            state = 1;
        } else if (i == 2) {
            flags[9] = false;
            flags[8] = true;
            flags[7] = true;
            state = 1;
        } else if (i == 3) {
            flags[9] = false;
            flags[8] = false;
            flags[7] = true;
            state = 1;
        }
    }

    private static void setGroupTwoLevel(int i) {
        if (i == 1) {
            flags[12] = true;
            flags[11] = true;
            flags[10] = true;
            state = 3;
        } else if (i == 2) {
            flags[12] = false;
            flags[11] = true;
            flags[10] = true;
            state = 3;
        } else if (i == 3) {
            flags[12] = false;
            flags[11] = false;
            flags[10] = true;
            state = 3;
        }
    }

    private static void setGroupThreeLevel(int i) {
        if (i == 1) {
            flags[15] = true;
            flags[14] = true;
            flags[13] = true;
            state = 5;
        } else if (i == 2) {
            flags[15] = false;
            flags[14] = true;
            flags[13] = true;
            state = 5;
        } else if (i == 3) {
            flags[15] = false;
            flags[14] = false;
            flags[13] = true;
            state = 5;
        }
    }

    private static void setGroupFourLevel(int i) {
        if (i == 1) {
            flags[18] = true;
            flags[17] = true;
            flags[16] = true;
            state = 7;
        } else if (i == 2) {
            flags[18] = false;
            flags[17] = true;
            flags[16] = true;
            state = 7;
        } else if (i == 3) {
            flags[18] = false;
            flags[17] = false;
            flags[16] = true;
            state = 7;
        }
    }

    public static void triggerAction(int i) {
        pendingCode = -1;
        if (i == 0) {
            if (!flags[22]) {
                pendingCode = spriteIds[22];
                flags[22] = true;
                state = 8;
            }
        } else if (i == 1) {
            if (!flags[23]) {
                pendingCode = spriteIds[23];
                flags[23] = true;
                state = 9;
            }
        } else if (i == 2 && !flags[24]) {
            pendingCode = spriteIds[24];
            flags[24] = true;
            state = 10;
        }
    }

    public static void updateSlots(int[] iArr, int[] iArr2, int[] iArr3, int[] iArr4, int i) {
        int i2 = -1;
        int i3 = -1;
        slotIds[0] = -1;
        slotIds[1] = -1;
        int checkThresholds = checkThresholds(i);
        if (checkThresholds != -1) {
            if (slotIds[0] == -1) {
                slotIds[0] = checkThresholds;
            } else {
                slotIds[1] = checkThresholds;
            }
        }
        int detectPatternOne = detectPatternOne(iArr);
        if (detectPatternOne != -1) {
            if (slotIds[0] == -1) {
                slotIds[0] = detectPatternOne;
            } else {
                slotIds[1] = detectPatternOne;
            }
        }
        int detectPatternTwo = detectPatternTwo(iArr2);
        if (detectPatternTwo != -1) {
            if (slotIds[0] == -1) {
                slotIds[0] = detectPatternTwo;
            } else {
                slotIds[1] = detectPatternTwo;
            }
        }
        int detectPatternThree = detectPatternThree(iArr3);
        if (detectPatternThree != -1) {
            if (slotIds[0] == -1) {
                slotIds[0] = detectPatternThree;
            } else {
                slotIds[1] = detectPatternThree;
            }
        }
        int detectPatternFour = detectPatternFour(iArr4);
        if (detectPatternFour != -1) {
            if (slotIds[0] == -1) {
                slotIds[0] = detectPatternFour;
            } else {
                slotIds[1] = detectPatternFour;
            }
        }
        int checkCombinations = checkCombinations();
        if (checkCombinations != -1) {
            if (slotIds[0] == -1) {
                slotIds[0] = checkCombinations;
            } else {
                slotIds[1] = checkCombinations;
            }
        }
    }

    private static int checkThresholds(int i) {
        int i2 = -1;
        if (i >= 0) {
            if (!flags[3]) {
                flags[3] = true;
                i2 = spriteIds[3];
                state = 0;
            }
        } else {
            flags[3] = false;
        }
        if (i >= 10) {
            if (!flags[4]) {
                flags[4] = true;
                i2 = spriteIds[4];
                state = 2;
            }
        } else {
            flags[4] = false;
        }
        if (i >= 30) {
            if (!flags[5]) {
                flags[5] = true;
                i2 = spriteIds[5];
                state = 4;
            }
        } else {
            flags[5] = false;
        }
        if (i >= 50) {
            if (!flags[6]) {
                flags[6] = true;
                i2 = spriteIds[6];
                state = 6;
            }
        } else {
            flags[6] = false;
        }
        return i2;
    }

    private static int detectPatternOne(int[] iArr) {
        int i = -1;
        if (iArr != null) {
            for (int i2 = 0; i2 < iArr.length; i2++) {
                if (!flags[9] && iArr[i2] == 5) {
                    int i3 = i2 + 1;
                    while (true) {
                        if (i3 >= iArr.length) {
                            break;
                        } else if (iArr[i3] != 5) {
                            i2 = i3;
                            break;
                        } else if (i3 == iArr.length - 1) {
                            setGroupOneLevel(1);
                            return spriteIds[9];
                        } else {
                            i3++;
                        }
                    }
                }
                if (!flags[8] && (iArr[i2] == 3 || iArr[i2] == 4)) {
                    int i4 = i2;
                    while (true) {
                        if (i4 >= iArr.length) {
                            break;
                        } else if (iArr[i4] == 3 || iArr[i4] == 4 || iArr[i4] == 5) {
                            if (i4 == iArr.length - 1) {
                                setGroupOneLevel(2);
                                return spriteIds[8];
                            }
                            i4++;
                        } else {
                            i2 = i4;
                            break;
                        }
                    }
                }
                if (flags[7]) {
                    break;
                } else if (iArr[i2] == 1 || iArr[i2] == 2) {
                    for (int i5 = i2; i5 < iArr.length; i5++) {
                        if (iArr[i5] != 0) {
                            if (i5 == iArr.length - 1) {
                                setGroupOneLevel(3);
                                return spriteIds[7];
                            }
                        } else {
                            return -1;
                        }
                    }
                    continue;
                } else {
                    return -1;
                }
            }
        } else {
            clearGroupOne();
        }
        return i;
    }

    private static int detectPatternTwo(int[] iArr) {
        int i = -1;
        if (iArr != null) {
            for (int i2 = 0; i2 < iArr.length; i2++) {
                if (!flags[12] && iArr[i2] == 5) {
                    int i3 = i2 + 1;
                    while (true) {
                        if (i3 >= iArr.length) {
                            break;
                        } else if (iArr[i3] != 5) {
                            i2 = i3;
                            break;
                        } else if (i3 == iArr.length - 1) {
                            setGroupTwoLevel(1);
                            return spriteIds[12];
                        } else {
                            i3++;
                        }
                    }
                }
                if (!flags[11] && (iArr[i2] == 3 || iArr[i2] == 4)) {
                    int i4 = i2;
                    while (true) {
                        if (i4 >= iArr.length) {
                            break;
                        } else if (iArr[i4] == 3 || iArr[i4] == 4 || iArr[i4] == 5) {
                            if (i4 == iArr.length - 1) {
                                setGroupTwoLevel(2);
                                return spriteIds[11];
                            }
                            i4++;
                        } else {
                            i2 = i4;
                            break;
                        }
                    }
                }
                if (flags[10]) {
                    break;
                } else if (iArr[i2] == 1 || iArr[i2] == 2) {
                    for (int i5 = i2; i5 < iArr.length; i5++) {
                        if (iArr[i5] != 0) {
                            if (i5 == iArr.length - 1) {
                                setGroupTwoLevel(3);
                                return spriteIds[10];
                            }
                        } else {
                            return -1;
                        }
                    }
                    continue;
                } else {
                    return -1;
                }
            }
        } else {
            clearGroupTwo();
        }
        return i;
    }

    private static int detectPatternThree(int[] iArr) {
        int i = -1;
        if (iArr != null) {
            for (int i2 = 0; i2 < iArr.length; i2++) {
                if (!flags[15] && iArr[i2] == 5) {
                    int i3 = i2 + 1;
                    while (true) {
                        if (i3 >= iArr.length) {
                            break;
                        } else if (iArr[i3] != 5) {
                            i2 = i3;
                            break;
                        } else if (i3 == iArr.length - 1) {
                            setGroupThreeLevel(1);
                            return spriteIds[15];
                        } else {
                            i3++;
                        }
                    }
                }
                if (!flags[14] && (iArr[i2] == 3 || iArr[i2] == 4)) {
                    int i4 = i2;
                    while (true) {
                        if (i4 >= iArr.length) {
                            break;
                        } else if (iArr[i4] == 3 || iArr[i4] == 4 || iArr[i4] == 5) {
                            if (i4 == iArr.length - 1) {
                                setGroupThreeLevel(2);
                                return spriteIds[14];
                            }
                            i4++;
                        } else {
                            i2 = i4;
                            break;
                        }
                    }
                }
                if (flags[13]) {
                    break;
                } else if (iArr[i2] == 1 || iArr[i2] == 2) {
                    for (int i5 = i2; i5 < iArr.length; i5++) {
                        if (iArr[i5] != 0) {
                            if (i5 == iArr.length - 1) {
                                setGroupThreeLevel(3);
                                return spriteIds[13];
                            }
                        } else {
                            return -1;
                        }
                    }
                    continue;
                } else {
                    return -1;
                }
            }
        } else {
            clearGroupThree();
        }
        return i;
    }

    private static int detectPatternFour(int[] iArr) {
        int i = -1;
        if (iArr != null) {
            for (int i2 = 0; i2 < iArr.length; i2++) {
                if (!flags[18] && iArr[i2] == 5) {
                    int i3 = i2 + 1;
                    while (true) {
                        if (i3 >= iArr.length) {
                            break;
                        } else if (iArr[i3] != 5) {
                            i2 = i3;
                            break;
                        } else if (i3 == iArr.length - 1) {
                            setGroupFourLevel(1);
                            return spriteIds[18];
                        } else {
                            i3++;
                        }
                    }
                }
                if (!flags[17] && (iArr[i2] == 3 || iArr[i2] == 4)) {
                    int i4 = i2;
                    while (true) {
                        if (i4 >= iArr.length) {
                            break;
                        } else if (iArr[i4] == 3 || iArr[i4] == 4 || iArr[i4] == 5) {
                            if (i4 == iArr.length - 1) {
                                setGroupFourLevel(2);
                                return spriteIds[17];
                            }
                            i4++;
                        } else {
                            i2 = i4;
                            break;
                        }
                    }
                }
                if (flags[16]) {
                    break;
                } else if (iArr[i2] == 1 || iArr[i2] == 2) {
                    for (int i5 = i2; i5 < iArr.length; i5++) {
                        if (iArr[i5] != 0) {
                            if (i5 == iArr.length - 1) {
                                setGroupFourLevel(3);
                                return spriteIds[16];
                            }
                        } else {
                            return -1;
                        }
                    }
                    continue;
                } else {
                    return -1;
                }
            }
        } else {
            clearGroupFour();
        }
        return i;
    }

    private static int checkCombinations() {
        int i = -1;
        if (flags[7] && flags[10] && flags[13] && flags[16] && !flags[19]) {
            flags[19] = true;
            flags[20] = false;
            flags[21] = false;
            state = 11;
            i = spriteIds[19];
        }
        if (flags[8] && flags[11] && flags[14] && flags[17] && !flags[20]) {
            flags[19] = true;
            flags[20] = true;
            flags[21] = false;
            state = 11;
            i = spriteIds[20];
        }
        if (flags[9] && flags[12] && flags[15] && flags[18] && !flags[21]) {
            flags[19] = true;
            flags[20] = true;
            flags[21] = true;
            state = 11;
            return spriteIds[21];
        }
        return i;
    }

    private static boolean anyFlagSet() {
        boolean z = false;
        int i = 4;
        while (true) {
            if (i >= flags.length) {
                break;
            } else if (flags[i]) {
                z = true;
                break;
            } else {
                i++;
            }
        }
        return z;
    }

    private static int classifyTile(TileCursor tileSprite) {
        if (tileSprite == sprites[3] || tileSprite == sprites[4] || tileSprite == sprites[5] || tileSprite == sprites[6] || tileSprite == sprites[22] || tileSprite == sprites[23] || tileSprite == sprites[24]) {
            return 1;
        }
        if (tileSprite == sprites[7] || tileSprite == sprites[8] || tileSprite == sprites[9] || tileSprite == sprites[10] || tileSprite == sprites[11] || tileSprite == sprites[12] || tileSprite == sprites[13] || tileSprite == sprites[14] || tileSprite == sprites[15] || tileSprite == sprites[16] || tileSprite == sprites[17] || tileSprite == sprites[18]) {
            return 2;
        }
        if (tileSprite == sprites[19] || tileSprite == sprites[20] || tileSprite == sprites[21]) {
            return 3;
        }
        return 0;
    }

    public static final void startLevel(int i) {
        exitRequested = false;
        state = i;
        inputHandler.show();
        viewX = positions[0][0];
        viewY = positions[0][1];
        recalcLayout();
    }

    private static final void recalcLayout() {
        int canvasWidth = GameCanvas.getCanvasWidth();
        int centerX = canvasWidth >> 1;
        int canvasHeight = GameCanvas.getCanvasHeight();
        int lineHeight = font.getLineHeight();
        margin = canvasWidth >> 5;
        textMaxWidth = canvasWidth;
        lines = ScrollMenu.splitText(new StringBuffer().append(getTitle(state)).append("\\n").append(getSubtitle(state)).toString(), font, textMaxWidth);
        int i = 0;
        for (int i2 = 0; i2 < lines.length; i2++) {
            int stringWidth = font.getStringWidth(lines[i2]) + lineHeight + lineHeight;
            if (stringWidth > i) {
                i = stringWidth;
            }
        }
        if (i < textMaxWidth) {
            textMaxWidth = i;
        }
        margin = (canvasWidth - textMaxWidth) >> 1;
        textBlockHeight = lines.length * lineHeight;
        int spacing = ((canvasHeight - overlayWidth) - textBlockHeight) / 3;
        textStartY = overlayWidth + spacing + spacing;
        if (lines.length == 4) {
            textStartY -= lineHeight >> 1;
        }
        titleX = centerX;
        textY = textStartY;
        titleAlign = centerX;
        titleY = overlayOffset + spacing;
    }

    private static final boolean isFlagSet(int i) {
        return flags[i];
    }

    public static final int update(int i) {
        sprites[state].advance(i);
        leftPanel.advance(i);
        rightPanel.advance(i);
        moveView(i);
        inputHandler.getItemBounds(i);
        if (exitRequested) {
            OverlayManager.reset();
            if (ChallengeScreen.isHomeFlag() || gameCanvas.getSelectedIndex() == 0) {
                return -3;
            }
            ChallengeScreen.setHomeFlag(true);
            gameCanvas.saveChallenge();
            if (ChallengeScreen.isPhoneMode()) {
                return 38;
            }
            return 39;
        }
        return -1;
    }

    private static final void moveView(int i) {
        tickCounter += i;
        if (tickCounter >= 33) {
            int i2 = tickCounter;
            tickCounter = 0;
            int i3 = positions[state][0];
            int i4 = positions[state][1];
            int i5 = i3 - viewX;
            int i6 = i4 - viewY;
            int i7 = (i5 * i2) >> 8;
            int i8 = (i6 * i2) >> 8;
            if (i7 > 1 || i7 < -1) {
                viewX += i7;
            } else if (i5 > 0) {
                viewX++;
            } else if (i5 < 0) {
                viewX--;
            }
            if (i8 > 1 || i8 < -1) {
                viewY += i8;
            } else if (i6 > 0) {
                viewY++;
            } else if (i6 < 0) {
                viewY--;
            }
        }
    }

    public static final void onInput(int i, int i2) {
        int mapKeyCode = GameCanvas.mapKeyCode(i);
        inputHandler.pointerPressed(i, i2);
        if (i2 == 3 && i == 5) {
            exitRequested = true;
        }
        if (i2 != 0) {
            return;
        }
        if (mapKeyCode == 52) {
            previousLevel();
        } else if (mapKeyCode == 54) {
            nextLevel();
        }
    }

    private static final void previousLevel() {
        state--;
        if (state < 0) {
            state = titleKeys.length - 1;
        }
        recalcLayout();
    }

    private static final void nextLevel() {
        state++;
        if (state >= titleKeys.length) {
            state = 0;
        }
        recalcLayout();
    }

    public static final void paint(Graphics graphics) {
        int i = titleX - viewX;
        int i2 = titleY - viewY;
        paintBackdrop(graphics, i, i2);
        mapLayer.draw(graphics, i, i2);
        new TileCursor();
        int i3 = 0;
        int i4 = 0;
        for (int i5 = 3; i5 < spriteIds.length; i5++) {
            TileCursor gameSprite;
            int posX;
            int posY;
            if (isFlagSet(i5)) {
                if (i5 == 7 || i5 == 10 || i5 == 13 || i5 == 16 || i5 == 19) {
                    gameSprite = sprites[i5];
                    if (isFlagSet(i5 + 1)) {
                        i5++;
                        gameSprite = sprites[i5];
                        if (isFlagSet(i5 + 1)) {
                            i5++;
                            gameSprite = sprites[i5];
                        } else {
                            i5++;
                        }
                    } else {
                        i5 += 2;
                    }
                } else {
                    gameSprite = sprites[i5];
                }
                posX = getPosX(i5);
                posY = getPosY(i5);
            } else {
                int classifyTile = classifyTile(sprites[i5]);
                gameSprite = sprites[i5];
                posX = getPosX(i5);
                posY = getPosY(i5);
                if (classifyTile == 1) {
                    gameSprite = sprites[0];
                } else if (classifyTile == 2) {
                    gameSprite = sprites[1];
                } else if (classifyTile == 3) {
                    gameSprite = sprites[2];
                }
                if (i5 == 7 || i5 == 10 || i5 == 13 || i5 == 16 || i5 == 19) {
                    i5 += 2;
                }
            }
            gameSprite.draw(graphics, i + posX, i2 + posY - 0);
        }
        leftPanel.draw(graphics, leftPanel.getSpan() * 0, (GameCanvas.getCanvasHeight() >> 1) - (leftPanel.getFlags() >> 1));
        rightPanel.draw(graphics, GameCanvas.getCanvasWidth() - (rightPanel.getSpan() * 1), (GameCanvas.getCanvasHeight() >> 1) - (rightPanel.getFlags() >> 1));
        int lineHeight = font.getLineHeight();
        int i6 = textY;
        for (int i7 = 0; i7 < lines.length; i7++) {
            font.drawString(graphics, lines[i7], titleAlign, i6 - 0, 17);
            i6 += lineHeight;
        }
    }

    private static int getPosX(int i) {
        switch (i) {
            case 3:
                return positions[0][0];
            case 4:
                return positions[2][0];
            case 5:
                return positions[4][0];
            case 6:
                return positions[6][0];
            case 7:
            case 8:
            case 9:
                return positions[1][0];
            case 10:
            case 11:
            case 12:
                return positions[3][0];
            case 13:
            case 14:
            case 15:
                return positions[5][0];
            case 16:
            case 17:
            case 18:
                return positions[7][0];
            case 19:
            case 20:
            case 21:
                return positions[11][0];
            case 22:
                return positions[8][0];
            case 23:
                return positions[9][0];
            case 24:
                return positions[10][0];
            default:
                return 0;
        }
    }

    public static int getPosY(int i) {
        switch (i) {
            case 3:
                return positions[0][1];
            case 4:
                return positions[2][1];
            case 5:
                return positions[4][1];
            case 6:
                return positions[6][1];
            case 7:
            case 8:
            case 9:
                return positions[1][1];
            case 10:
            case 11:
            case 12:
                return positions[3][1];
            case 13:
            case 14:
            case 15:
                return positions[5][1];
            case 16:
            case 17:
            case 18:
                return positions[7][1];
            case 19:
            case 20:
            case 21:
                return positions[11][1];
            case 22:
                return positions[8][1];
            case 23:
                return positions[9][1];
            case 24:
                return positions[10][1];
            default:
                return 0;
        }
    }

    public static final void loadOverlay(int i) {
        if (i != -1) {
            overlay = new TileCursor(i);
        }
    }

    public static final void paintBackdrop(Graphics graphics, int i, int i2) {
        if (overlay != null) {
            int canvasWidth = GameCanvas.getCanvasWidth();
            int canvasHeight = GameCanvas.getCanvasHeight();
            int span = overlay.getSpan();
            int flags = overlay.getFlags();
            int width = overlay.getWidth();
            int height = overlay.getHeight();
            int i3 = i % span;
            int i4 = i2 % flags;
            if (i3 > 0) {
                i3 -= span;
            }
            if (i4 > 0) {
                i4 -= flags;
            }
            for (int i5 = i4; i5 < canvasHeight; i5 += flags) {
                for (int i6 = i3; i6 < canvasWidth; i6 += span) {
                    overlay.draw(graphics, i6 + width, i5 + height);
                }
            }
        }
    }

    public static final void releaseOverlay(boolean z) {
        if (overlay != null) {
            if (z) {
                overlay.dispose();
            }
            overlay = null;
        }
    }

    private static final String getTitle(int i) {
        if (titles == null) {
            titles = new String[titleKeys.length];
        }
        if (titles[i] == null) {
            titles[i] = GameCanvas.getText(titleKeys[i]);
        }
        return titles[i];
    }

    private static final String getSubtitle(int i) {
        if (subtitles == null) {
            subtitles = new String[subtitleKeys.length];
        }
        if (subtitles[i] == null) {
            subtitles[i] = GameCanvas.getText(subtitleKeys[i]);
        }
        return subtitles[i];
    }

    public static ByteStream saveFlags(ByteStream byteStream) {
        byteStream.writeBoolean(flags[0]);
        byteStream.writeBoolean(flags[1]);
        byteStream.writeBoolean(flags[2]);
        byteStream.writeBoolean(flags[3]);
        byteStream.writeBoolean(flags[4]);
        byteStream.writeBoolean(flags[5]);
        byteStream.writeBoolean(flags[6]);
        byteStream.writeBoolean(flags[7]);
        byteStream.writeBoolean(flags[10]);
        byteStream.writeBoolean(flags[13]);
        byteStream.writeBoolean(flags[16]);
        byteStream.writeBoolean(flags[8]);
        byteStream.writeBoolean(flags[11]);
        byteStream.writeBoolean(flags[14]);
        byteStream.writeBoolean(flags[17]);
        byteStream.writeBoolean(flags[9]);
        byteStream.writeBoolean(flags[12]);
        byteStream.writeBoolean(flags[15]);
        byteStream.writeBoolean(flags[18]);
        byteStream.writeBoolean(flags[19]);
        byteStream.writeBoolean(flags[20]);
        byteStream.writeBoolean(flags[21]);
        byteStream.writeBoolean(flags[22]);
        byteStream.writeBoolean(flags[23]);
        byteStream.writeBoolean(flags[24]);
        return byteStream;
    }

    public static ByteStream loadFlags(ByteStream byteStream) throws EOFException {
        flags[0] = byteStream.readBoolean();
        flags[1] = byteStream.readBoolean();
        flags[2] = byteStream.readBoolean();
        flags[3] = byteStream.readBoolean();
        flags[4] = byteStream.readBoolean();
        flags[5] = byteStream.readBoolean();
        flags[6] = byteStream.readBoolean();
        flags[7] = byteStream.readBoolean();
        flags[10] = byteStream.readBoolean();
        flags[13] = byteStream.readBoolean();
        flags[16] = byteStream.readBoolean();
        flags[8] = byteStream.readBoolean();
        flags[11] = byteStream.readBoolean();
        flags[14] = byteStream.readBoolean();
        flags[17] = byteStream.readBoolean();
        flags[9] = byteStream.readBoolean();
        flags[12] = byteStream.readBoolean();
        flags[15] = byteStream.readBoolean();
        flags[18] = byteStream.readBoolean();
        flags[19] = byteStream.readBoolean();
        flags[20] = byteStream.readBoolean();
        flags[21] = byteStream.readBoolean();
        flags[22] = byteStream.readBoolean();
        flags[23] = byteStream.readBoolean();
        flags[24] = byteStream.readBoolean();
        return byteStream;
    }

    public static ByteStream saveState(ByteStream byteStream, boolean z, boolean z2) {
        if (z) {
            clearActions();
        }
        if (z2) {
            resetFlags();
        }
        ByteStream saveFlags = saveFlags(byteStream);
        if (!anyFlagSet()) {
            ChallengeScreen.setHomeFlag(false);
        }
        return saveFlags;
    }

    public static void clearActions() {
        flags[22] = false;
        flags[23] = false;
        flags[24] = false;
    }
}

import javax.microedition.lcdui.Graphics;

public final class MenuCarousel {
    public static int[] items;
    public static int selected;
    public static int baseY;
    public static AnimatedSprite[] sprites;
    public static AnimatedSprite selectorSprite;

    public static void showMenuScreen() {
        Assets.loadImage(5);
    }

    public static void initCursor() {
        Assets.loadImage(15);
        selectorSprite = new AnimatedSprite(Assets.images[15], SpriteData.boardRegions, SpriteData.pieceMoves, SpriteData.pieceSprites);
        selectorSprite.play(0, 0, 0);
    }

    public static int getSelectedY() {
        // Derives the cursor's Y position from a 30-pixel row pitch. For example, with baseY 119
        // and selected 2 it gives 119 + 60 - 21 = 158.
        return baseY + selected * 30 - 14 - 7;
    }

    /**
     * Animation 0 is the highlight, played once; 1 is the normal state; 2 follows when the
     * highlight ends. The baseY offset of 19 must stay consistent with the 14 + 7 used in
     * getSelectedY.
     */
    public static void setItems(int[] nArray, int n, int n2) {
        MenuCarousel.items = nArray;
        selected = n;
        sprites = new AnimatedSprite[items.length];
        int n3 = nArray.length - 1;
        while (n3 >= 0) {
            sprites[n3] = new AnimatedSprite(Assets.images[5], SpriteData.labelRegions, SpriteData.moveSteps, SpriteData.pieceFrames);
            if (selected == n3) {
                sprites[n3].play(0, 0, 1);
            } else {
                sprites[n3].play(1, 0, 0);
            }
            --n3;
        }
        baseY = n2 + 19;
        Assets.fullClip = true;
    }

    public static boolean handleInput() {
        int n = items.length - 1;
        while (n >= 0) {
            sprites[n].advanceFrame();
            // Switches a finished highlight over to its looping follow-up animation.
            if (sprites[n].currentAnimation == 0 && sprites[n].finished) {
                sprites[n].play(2, 0, 0);
            }
            --n;
        }
        if (Assets.isKeyHeld(8448)) {
            Assets.fullClip = true;
            if (Assets.screenState == 1) {
                Assets.selectedLevel = (byte)selected;
            }
            Assets.soundPlayer.requestTrack(2);
            n = selected;
            // The selection wraps at both ends of the list.
            selected = selected < items.length - 1 ? selected + 1 : 0;
            sprites[selected].play(0, 0, 1);
            sprites[n].play(1, 0, 0);
        } else if (Assets.isKeyHeld(4100)) {
            Assets.fullClip = true;
            if (Assets.screenState == 1) {
                Assets.selectedLevel = (byte)selected;
            }
            Assets.soundPlayer.requestTrack(2);
            n = selected;
            selected = selected > 0 ? selected - 1 : items.length - 1;
            sprites[selected].play(0, 0, 1);
            sprites[n].play(1, 0, 0);
        } else if (Assets.isKeyHeld(196640)) {
            if (Assets.screenState != 2) {
                Assets.soundPlayer.requestTrack(13);
            }
            return true;
        }
        return false;
    }

    public static void drawItems(Graphics graphics) {
        int n = baseY;
        int n2 = 0;
        while (n2 < items.length) {
            // When the menu is hidden, only the selected row is drawn, but every row still
            // advances y, so the selected row keeps its position.
            if (!Assets.fullClip && n2 != selected) {
                n += 30;
            } else {
                sprites[n2].draw(graphics, Assets.centerX, n);
                TextRenderer.setHighlight(n2 == selected ? 1 : 0);
                TextRenderer.drawText(graphics, Assets.texts[items[n2]], Assets.centerX, n - 2, 3);
                n += 30;
            }
            ++n2;
        }
    }
}

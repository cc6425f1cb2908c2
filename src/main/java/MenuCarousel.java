/*
 * Keeps a vertical menu in static state. setRows() builds one sprite per row, updateSelection() is
 * called each tick to advance those sprites and handle keys, and drawItems() draws the rows 30
 * pixels apart with their texts. The selected row plays a one-pass animation and then a looping
 * one, while the other rows loop a third animation.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuCarousel {
    public static int[] rowTexts;
    public static int selected;
    public static int baseY;
    public static AnimatedSprite[] sprites;
    public static AnimatedSprite selectorSprite;

    public static void loadRowImage() {
        Assets.loadImage(5);
    }

    public static void initSelector() {
        Assets.loadImage(15);
        selectorSprite = new AnimatedSprite(Assets.images[15], SpriteData.selectorRegions, SpriteData.selectorParts, SpriteData.selectorFrames);
        selectorSprite.play(0, 0, 0);
    }

    public static int getSelectedY() {
        // With top 40 and selected 2, baseY is 59 and this returns 59 + 60 - 21 = 98.
        return baseY + selected * 30 - 14 - 7;
    }

    public static void setRows(int[] rows, int selection, int top) {
        MenuCarousel.rowTexts = rows;
        selected = selection;
        // The sprites use Assets.images[5], so loadRowImage() must run first; a null image leaves
        // each sprite invalid, and it draws nothing.
        sprites = new AnimatedSprite[rowTexts.length];
        int row = rows.length - 1;
        while (row >= 0) {
            sprites[row] = new AnimatedSprite(Assets.images[5], SpriteData.menuRowRegions, SpriteData.menuRowParts, SpriteData.menuRowFrames);
            if (selected == row) {
                sprites[row].play(0, 0, 1);
            } else {
                sprites[row].play(1, 0, 0);
            }
            --row;
        }
        baseY = top + 19;
        // Makes drawItems() redraw every row, not only the selected one.
        Assets.fullClip = true;
    }

    public static boolean updateSelection() {
        int row = rowTexts.length - 1;
        while (row >= 0) {
            sprites[row].advanceFrame();
            // Once the selected row's single pass ends, it switches to looping animation 2.
            if (sprites[row].currentAnimation == 0 && sprites[row].finished) {
                sprites[row].play(2, 0, 0);
            }
            --row;
        }
        if (Assets.isKeyPressed(8448)) {
            Assets.fullClip = true;
            // The index stored is the selection before this key moves it.
            if (Assets.screenState == 1) {
                Assets.languageIndex = (byte)selected;
            }
            Assets.soundPlayer.requestTrack(2);
            row = selected;
            // Moving past the last row wraps to 0, and moving up from 0 wraps to the last row.
            selected = selected < rowTexts.length - 1 ? selected + 1 : 0;
            sprites[selected].play(0, 0, 1);
            sprites[row].play(1, 0, 0);
        } else if (Assets.isKeyPressed(4100)) {
            Assets.fullClip = true;
            if (Assets.screenState == 1) {
                Assets.languageIndex = (byte)selected;
            }
            Assets.soundPlayer.requestTrack(2);
            row = selected;
            selected = selected > 0 ? selected - 1 : rowTexts.length - 1;
            sprites[selected].play(0, 0, 1);
            sprites[row].play(1, 0, 0);
        } else if (Assets.isKeyPressed(196640)) {
            if (Assets.screenState != 2) {
                Assets.soundPlayer.requestTrack(13);
            }
            // Only the third key mask returns true; moves return false.
            return true;
        }
        return false;
    }

    public static void drawItems(Graphics graphics) {
        int y = baseY;
        int row = 0;
        while (row < rowTexts.length) {
            // Without a full redraw only the selected row is drawn, but y still advances so rows
            // keep their positions.
            if (!Assets.fullClip && row != selected) {
                y += 30;
            } else {
                sprites[row].draw(graphics, Assets.centerX, y);
                TextRenderer.setHighlight(row == selected ? 1 : 0);
                TextRenderer.drawText(graphics, Assets.texts[rowTexts[row]], Assets.centerX, y - 2, Graphics.HCENTER | Graphics.VCENTER);
                y += 30;
            }
            ++row;
        }
    }
}

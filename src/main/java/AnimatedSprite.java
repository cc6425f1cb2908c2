import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame-based sprite. frames[anim][i] holds {part set, ticks to hold, dx, dy, transform index};
 * parts[set][j] holds {region, x, y, transform index}; regions[r] holds {x, y, w, h} in the image.
 */
public final class AnimatedSprite {
    public int[][] regions;
    public int[][][] parts;
    public int[][][] frames;
    private boolean invalid = true;
    public Image image;
    public int currentAnimation;
    private int currentFrame;
    private int loops;
    private int loopCount;
    private int frameTime;
    public boolean finished;
    /**
     * Maps the internal 0..7 transform bit code to the Sprite transform constants. Bit 4 here
     * appears to mark axis-swapping transforms, since values above 3 swap width and height in
     * drawParts.
     */
    public static final int[] TRANSFORM_ORDER = new int[]{0, 2, 1, 3, 5, 7, 4, 6};

    public AnimatedSprite(Image image, int[][] nArray, int[][][] nArray2, int[][][] nArray3) {
        this.setup(image, nArray, nArray2, nArray3);
    }

    private void setup(Image image, int[][] nArray, int[][][] nArray2, int[][][] nArray3) {
        // If any argument is null, the sprite is marked invalid and every method becomes a no-op.
        if ((image != null) & (nArray != null) & (nArray2 != null) & (nArray3 != null)) {
            this.image = image;
            this.invalid = false;
            this.regions = nArray;
            this.parts = nArray2;
            this.frames = nArray3;
        } else {
            this.invalid = true;
        }
    }

    /**
     * Indexes out of range fall back to 0. A loop count of 0 means the animation repeats forever.
     */
    public final void play(int n, int n2, int n3) {
        if (this.invalid) {
            return;
        }
        this.currentAnimation = n >= this.frames.length ? 0 : n;
        this.currentFrame = n2 >= this.frames[this.currentAnimation].length ? 0 : n2;
        this.loops = n3;
        this.frameTime = 0;
        this.loopCount = 0;
        this.finished = false;
    }

    public final void advanceFrame() {
        if (this.invalid) {
            return;
        }
        // A frame whose hold value is h is shown for h+1 ticks. For example, with h = 2 the frame
        // advances on the third call.
        if (this.frames[this.currentAnimation][this.currentFrame][1] < ++this.frameTime) {
            this.frameTime = 0;
            if (++this.currentFrame > this.frames[this.currentAnimation].length - 1) {
                // When the last loop ends, the sprite stays on the final frame with finished set,
                // and it stops advancing.
                if (this.loops != 0 && ++this.loopCount >= this.loops) {
                    --this.currentFrame;
                    this.finished = true;
                } else {
                    this.currentFrame = 0;
                    this.finished = false;
                }
            }
        }
    }

    public final void draw(Graphics graphics, int n, int n2) {
        if (this.invalid) {
            return;
        }
        this.drawParts(graphics, this.frames[this.currentAnimation][this.currentFrame][0], n + this.frames[this.currentAnimation][this.currentFrame][2], n2 + this.frames[this.currentAnimation][this.currentFrame][3], this.frames[this.currentAnimation][this.currentFrame][4]);
    }

    // Combines a part's own transform with the transform of the frame it belongs to.
    private static int combineTransform(int n, int n2) {
        int n3;
        int n4 = n2;
        if ((n & 4) != 0 && (n2 & 4) == 0) {
            if ((n2 & 1) != 0 && (n2 & 2) == 0) {
                n4 = ~n2 & 7;
            }
            if ((n2 & 2) != 0 && (n2 & 1) == 0) {
                n4 = ~n2 & 7;
            }
        }
        if ((n & 4) != 0 && (n2 & 4) != 0) {
            n3 = ~n2 & ~n & 7;
            int n5 = n3;
            return n5;
        }
        n3 = n4 ^ n | ((n & 4) != 0 && (n2 & 4) == 0 ? 4 : 0);
        int n6 = n3;
        return n6;
    }

    private void drawParts(Graphics graphics, int n, int n2, int n3, int n4) {
        if (this.invalid) {
            return;
        }
        int n5 = 0;
        while (n5 < this.parts[n].length) {
            // The part's own transform is combined with the frame transform before drawing, and
            // the frame transform alone decides how the part offset is mirrored.
            int n6 = TRANSFORM_ORDER[AnimatedSprite.combineTransform(this.parts[n][n5][3], n4)];
            int n7 = TRANSFORM_ORDER[n4];
            int n8 = 0;
            int n9 = 0;
            if (n7 <= 3) {
                if (n7 <= 1) {
                    n8 = n2 + this.parts[n][n5][1];
                } else {
                    // When mirroring, the offset is negated and the region's extent is subtracted,
                    // so the part's far edge lands at the mirrored position. Width and height swap
                    // when the combined transform rotates.
                    int n10 = -this.parts[n][n5][1] - (n6 <= 3 ? this.regions[this.parts[n][n5][0]][2] : this.regions[this.parts[n][n5][0]][3]);
                    n8 = n2 + n10;
                }
                if (n7 % 2 == 0) {
                    n9 = n3 + this.parts[n][n5][2];
                } else {
                    int n11 = -this.parts[n][n5][2] - (n6 <= 3 ? this.regions[this.parts[n][n5][0]][3] : this.regions[this.parts[n][n5][0]][2]);
                    n9 = n3 + n11;
                }
            } else {
                if (n7 <= 5) {
                    n9 = n3 + this.parts[n][n5][1];
                } else {
                    int n12 = -this.parts[n][n5][1] - (n6 <= 3 ? this.regions[this.parts[n][n5][0]][3] : this.regions[this.parts[n][n5][0]][2]);
                    n9 = n3 + n12;
                }
                if (n7 % 2 == 0) {
                    n8 = n2 + this.parts[n][n5][2];
                } else {
                    int n13 = -this.parts[n][n5][2] - (n6 <= 3 ? this.regions[this.parts[n][n5][0]][2] : this.regions[this.parts[n][n5][0]][3]);
                    n8 = n2 + n13;
                }
            }
            this.drawRegion(graphics, this.parts[n][n5][0], n8, n9, n6);
            ++n5;
        }
    }

    private void drawRegion(Graphics graphics, int n, int n2, int n3, int n4) {
        if (this.invalid) {
            return;
        }
        // The anchor is 0, meaning top-left, so the coordinates computed above are the region's
        // top-left corner after the transform is applied.
        graphics.drawRegion(this.image, this.regions[n][0], this.regions[n][1], this.regions[n][2], this.regions[n][3], n4, n2, n3, 0);
    }
}

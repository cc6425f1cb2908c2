/*
 * Draws frame-based animations cut from one image. Regions are rectangles in the image, parts
 * place a region with an offset and transform, and frames pick a part set with a duration, offset
 * and transform. play() selects an animation and resets timing, advanceFrame() is called once per
 * tick to step through frames and count loops, and draw() renders the current frame by combining
 * each part's transform with the frame's. If any data is missing at construction, the sprite is
 * marked invalid and every method then returns without effect.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
    /**
     * Each entry is {x, y, width, height} of a rectangle in image, in the order drawRegion reads
     * them.
     */
    public int[][] regions;
    /**
     * parts[set][i] is {region index, x offset, y offset, transform index}.
     */
    public int[][][] parts;
    /**
     * frames[animation][frame] is {part set, duration in ticks, x offset, y offset, transform
     * index}.
     */
    public int[][][] frames;
    private boolean invalid = true;
    public Image image;
    public int currentAnimation;
    private int currentFrame;
    /**
     * Number of full passes before stopping; 0 means the animation repeats forever.
     */
    private int loopLimit;
    private int loopCount;
    private int frameTicks;
    public boolean finished;
    /**
     * Maps the 3-bit transform index stored in parts and frames to the value passed to
     * Graphics.drawRegion. Results 0 to 3 keep the region's width along x, and larger results swap
     * width and height, which drawParts relies on.
     */
    public static final int[] SPRITE_TRANSFORMS = new int[]{0, 2, 1, 3, 5, 7, 4, 6};

    public AnimatedSprite(Image image, int[][] regions, int[][][] parts, int[][][] frames) {
        this.setup(image, regions, parts, frames);
    }

    private void setup(Image image, int[][] regions, int[][][] parts, int[][][] frames) {
        // The non-short-circuit & evaluates all four checks; any null leaves the sprite invalid,
        // so it never draws.
        if ((image != null) & (regions != null) & (parts != null) & (frames != null)) {
            this.image = image;
            this.invalid = false;
            this.regions = regions;
            this.parts = parts;
            this.frames = frames;
        } else {
            this.invalid = true;
        }
    }

    public final void play(int animation, int frame, int loops) {
        if (this.invalid) {
            return;
        }
        // An animation or frame index past the end falls back to 0 instead of throwing.
        this.currentAnimation = animation >= this.frames.length ? 0 : animation;
        this.currentFrame = frame >= this.frames[this.currentAnimation].length ? 0 : frame;
        this.loopLimit = loops;
        this.frameTicks = 0;
        this.loopCount = 0;
        this.finished = false;
    }

    public final void advanceFrame() {
        if (this.invalid) {
            return;
        }
        // A frame with duration d stays for d+1 calls: with d=2, ticks 1 and 2 fail the test and
        // tick 3 advances.
        if (this.frames[this.currentAnimation][this.currentFrame][1] < ++this.frameTicks) {
            this.frameTicks = 0;
            if (++this.currentFrame > this.frames[this.currentAnimation].length - 1) {
                // With loopLimit 1, the first pass beyond the last frame steps back onto it and
                // sets finished. Later calls keep landing here, so the sprite holds its last
                // frame.
                if (this.loopLimit != 0 && ++this.loopCount >= this.loopLimit) {
                    --this.currentFrame;
                    this.finished = true;
                } else {
                    this.currentFrame = 0;
                    this.finished = false;
                }
            }
        }
    }

    public final void draw(Graphics graphics, int x, int y) {
        if (this.invalid) {
            return;
        }
        this.drawParts(graphics, this.frames[this.currentAnimation][this.currentFrame][0], x + this.frames[this.currentAnimation][this.currentFrame][2], y + this.frames[this.currentAnimation][this.currentFrame][3], this.frames[this.currentAnimation][this.currentFrame][4]);
    }

    // Combines a part's own transform with the transform of the frame it belongs to.
    private static int combineTransform(int partTransform, int frameTransform) {
        int combined;
        // When only the part has bit 4 set, a frame with exactly one of bits 1 and 2 has its low
        // bits inverted. For example, frame 1 becomes 6, and then 6 ^ 4 | 4 gives 6.
        int adjustedTransform = frameTransform;
        if ((partTransform & 4) != 0 && (frameTransform & 4) == 0) {
            if ((frameTransform & 1) != 0 && (frameTransform & 2) == 0) {
                adjustedTransform = ~frameTransform & 7;
            }
            if ((frameTransform & 2) != 0 && (frameTransform & 1) == 0) {
                adjustedTransform = ~frameTransform & 7;
            }
        }
        // With bit 4 set on both, part 4 and frame 4 give ~4 & ~4 & 7 = 3.
        if ((partTransform & 4) != 0 && (frameTransform & 4) != 0) {
            combined = ~frameTransform & ~partTransform & 7;
            return combined;
        }
        combined = adjustedTransform ^ partTransform | ((partTransform & 4) != 0 && (frameTransform & 4) == 0 ? 4 : 0);
        return combined;
    }

    private void drawParts(Graphics graphics, int partSet, int x, int y, int frameTransform) {
        if (this.invalid) {
            return;
        }
        int part = 0;
        while (part < this.parts[partSet].length) {
            // The combined transform sets how the part's image is drawn. The frame's transform
            // alone decides below how the part's offsets are mirrored or swapped.
            int partTransform = SPRITE_TRANSFORMS[AnimatedSprite.combineTransform(this.parts[partSet][part][3], frameTransform)];
            int frameSpriteTransform = SPRITE_TRANSFORMS[frameTransform];
            int partX = 0;
            int partY = 0;
            if (frameSpriteTransform <= 3) {
                if (frameSpriteTransform <= 1) {
                    partX = x + this.parts[partSet][part][1];
                } else {
                    // A mirrored frame puts the part on the other side of x. With x offset 5 and
                    // width 10, partX is x - 15, so the part spans x-15 to x-5. The on-screen
                    // width is the region's height when the part's own transform swaps axes.
                    int offset = -this.parts[partSet][part][1] - (partTransform <= 3 ? this.regions[this.parts[partSet][part][0]][2] : this.regions[this.parts[partSet][part][0]][3]);
                    partX = x + offset;
                }
                if (frameSpriteTransform % 2 == 0) {
                    partY = y + this.parts[partSet][part][2];
                } else {
                    int offset = -this.parts[partSet][part][2] - (partTransform <= 3 ? this.regions[this.parts[partSet][part][0]][3] : this.regions[this.parts[partSet][part][0]][2]);
                    partY = y + offset;
                }
            } else {
                // Transforms above 3 swap axes, so the part's x offset moves it along y and its y
                // offset moves it along x.
                if (frameSpriteTransform <= 5) {
                    partY = y + this.parts[partSet][part][1];
                } else {
                    int offset = -this.parts[partSet][part][1] - (partTransform <= 3 ? this.regions[this.parts[partSet][part][0]][3] : this.regions[this.parts[partSet][part][0]][2]);
                    partY = y + offset;
                }
                if (frameSpriteTransform % 2 == 0) {
                    partX = x + this.parts[partSet][part][2];
                } else {
                    int offset = -this.parts[partSet][part][2] - (partTransform <= 3 ? this.regions[this.parts[partSet][part][0]][2] : this.regions[this.parts[partSet][part][0]][3]);
                    partX = x + offset;
                }
            }
            this.drawRegion(graphics, this.parts[partSet][part][0], partX, partY, partTransform);
            ++part;
        }
    }

    private void drawRegion(Graphics graphics, int region, int x, int y, int transform) {
        if (this.invalid) {
            return;
        }
        // Anchor 0 places the top-left corner of the transformed region at x, y.
        graphics.drawRegion(this.image, this.regions[region][0], this.regions[region][1], this.regions[region][2], this.regions[region][3], transform, x, y, 0);
    }
}

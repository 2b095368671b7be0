/*
 * Holds a list of sprites drawn relative to one position, each with its own offset and either a
 * fixed frame or an animation period. It moves that position along a straight line over a time
 * window. Callers set the endpoints with setPosition, moveTo or setPath, start the window with
 * setTiming, and call updatePosition each tick before paint. HG.ticks drives both the motion and
 * the animation.
 */
package unnamed;

import hg.HG;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SpriteGroup {
    private int startX = 0, startY = 0, endX = 0, endY = 0;
    public int x = 0, y = 0;
    private int easing = 1;
    /**
     * Four parallel vectors indexed together; they are created on the first add and emptied but
     * kept by clear, so paint draws nothing until a sprite has been added.
     */
    private Vector spriteIds;
    private Vector periods, offsetsX, offsetsY;
    public int timeOffset;
    private int startTime, duration;

    public void paint(Graphics g) {
        if (this.spriteIds != null) {
            for (int i = 0; i < this.spriteIds.size(); i++) {
                int spriteId = ((Integer) this.spriteIds.elementAt(i)).intValue();
                int period = ((Integer) this.periods.elementAt(i)).intValue();
                int offsetX = ((Integer) this.offsetsX.elementAt(i)).intValue();
                int offsetY = ((Integer) this.offsetsY.elementAt(i)).intValue();

                // A negative period animates the sprite: single-frame sprites blink, others cycle their frames
                if (period < 0) {
                    int frameCount = Utils.imageInfo(spriteId, 2);

                    if (frameCount <= 1) {
                        // With period -80, a single-frame sprite is drawn for 80 ticks and hidden
                        // for the next 80; timeOffset shifts that phase for the whole group.
                        if (((HG.ticks + this.timeOffset) / Math.abs(period)) % 2 == 0) {
                            Utils.drawSprite(g, this.x + offsetX, this.y + offsetY, spriteId, 0);
                        }

                        continue;
                    }

                    // For a multi-frame sprite, the frame advances every |period| ticks and wraps
                    // at frameCount; with period -200 and 4 frames, frame 1 shows from tick 200.
                    period = ((HG.ticks + this.timeOffset) / Math.abs(period)) % frameCount;
                }

                Utils.drawSprite(g, this.x + offsetX, this.y + offsetY, spriteId, period);
            }
        }
    }

    public void updatePosition() {
        // Elapsed time is HG.ticks minus startTime, which is negative while a setTiming delay is
        // still running; easing is always 1 here.
        this.x = Utils.interpolate(this.easing, this.startX, this.endX, HG.ticks - this.startTime, this.duration);
        this.y = Utils.interpolate(this.easing, this.startY, this.endY, HG.ticks - this.startTime, this.duration);
    }

    public final void addSprite(int spriteId, int period) {
        addSpriteWithOffset(spriteId, period, 0, 0);
    }

    public final void addSpriteWithOffset(int spriteId, int period, int offsetX, int offsetY) {
        if (this.spriteIds == null) {
            this.spriteIds = new Vector(4);
            this.periods = new Vector(4);
            this.offsetsX = new Vector(4);
            this.offsetsY = new Vector(4);
        }

        this.spriteIds.addElement(new Integer(spriteId));
        this.periods.addElement(new Integer(period));
        this.offsetsX.addElement(new Integer(offsetX));
        this.offsetsY.addElement(new Integer(offsetY));
    }

    public final void addSpriteSimple(int spriteId) {
        addSpriteWithOffset(spriteId, 0, 0, 0);
    }

    public final void clear() {
        if (this.spriteIds != null) {
            this.spriteIds.removeAllElements();
            this.periods.removeAllElements();
            this.offsetsX.removeAllElements();
            this.offsetsY.removeAllElements();
        }
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.startX = x;
        this.endX = x;
        this.y = y;
        this.startY = y;
        this.endY = y;
    }

    public final void moveTo(int endX, int endY) {
        // The new path starts from the current interpolated position, so this should run after
        // updatePosition for the latest tick. It does not restart the timer, so setTiming normally
        // follows it.
        this.startX = this.x;
        this.startY = this.y;
        this.x = this.startX;
        this.y = this.startY;
        this.endX = endX;
        this.endY = endY;
    }

    public final void setPath(int startX, int startY, int endX, int endY) {
        this.x = startX;
        this.startX = startX;
        this.y = startY;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    public final void setTiming(int delay, int duration) {
        // The window starts delay ticks from now, and duration is passed to Utils.interpolate as
        // the length of the move.
        this.startTime = HG.ticks + delay;
        this.duration = duration;
    }
}

package unnamed;

import hg.HG;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A group of animated sprite frames drawn at an interpolated position.
 */
public class SpriteBatch {
	protected int			startX		= 0,
							startY 		= 0,
							targetX 	= 0,
							targetY 	= 0;
	public int				posX 		= 0,
							posY	 	= 0;
	protected int			easing 		= 1;
							
    /**
     * Parallel lists: entry j of each describes one sprite. addSprite and clear keep them equal in
     * length.
     */
    private Vector 			frameIds,
    						frameDelays,
							offsetsX,
							offsetsY;
    
    public int 				baseTime;
    private int 			timerStart, timerLength;

    public void paint(Graphics g) {
    	if (frameIds == null) {
            return;
        }
    	int frameId = 0;
        int j = 0;
        while (j < frameIds.size()) {
            frameId = ((Integer)frameIds.elementAt(j)).intValue();
            int spriteFrame = ((Integer)frameDelays.elementAt(j)).intValue();
            int spriteX = ((Integer)offsetsX.elementAt(j)).intValue();
            int spriteY = ((Integer)offsetsY.elementAt(j)).intValue();
            // A negative value animates with a period of -value ticks. Zero or more is a fixed
            // frame.
            if (spriteFrame < 0) {
                // Animate loop
                int spriteFrames = Utils.imageInfo(frameId, 0x2);
                if (spriteFrames > 0x1) {
                    // Play frame sequence
                    spriteFrame = ((HG.ticks + baseTime)
                               / Math.abs(spriteFrame)) % spriteFrames;
                    Utils.drawSprite(g, posX + spriteX,
                                    posY + spriteY, frameId, spriteFrame);
                } else {
                    // Simple blink
                    spriteFrame = ((HG.ticks + baseTime)
                               / Math.abs(spriteFrame)) % 0x2;
                    if (spriteFrame == 0x0) {
                        Utils.drawSprite(g, posX + spriteX,
                                        posY + spriteY, frameId, 0x0);
                    }
                }
            } else {
                // Draw frame
                Utils.drawSprite(g, posX + spriteX,
                                posY + spriteY, frameId, spriteFrame);
            }
            j++;
        }
	}

    /** Updates the X/Y location using interpolation. */
    public void updatePositions() {
        // Elapsed time stays negative until the delay given to setTimer has passed.
        posX = Utils.interpolate(easing, startX, targetX,
                               HG.ticks - timerStart, timerLength);
        posY = Utils.interpolate(easing, startY, targetY,
                               HG.ticks - timerStart, timerLength);
    }

    /** Convenience method to add a sprite without offset. */
    public final void addSpriteAt(int frameId, int spriteFrame) {
        addSprite(frameId, spriteFrame, 0x0, 0x0);
    }

    /** Appends the specified frame to the set. */
    public final void addSprite(int frameId, int spriteFrame,
                                int offsetX, int offsetY) {
        int bufferSize = 0x4;
        if (this.frameIds == null) {
            frameIds = new Vector(bufferSize);
            frameDelays = new Vector(bufferSize);
            offsetsX = new Vector(bufferSize);
            offsetsY = new Vector(bufferSize);
        }
        frameIds.addElement(new Integer(frameId));
        frameDelays.addElement(new Integer(spriteFrame));
        offsetsX.addElement(new Integer(offsetX));
        offsetsY.addElement(new Integer(offsetY));
    }

    /** Convenience method to add a sprite without offset. */
	public final void addSpriteFrame(int frameId) {
        addSprite(frameId, 0x0, 0x0, 0x0);
    }

    /** Removes all sprite frames. */
	public final void clear() {
        if (frameIds != null) {
            frameIds.removeAllElements();
            frameDelays.removeAllElements();
            offsetsX.removeAllElements();
            offsetsY.removeAllElements();
        }
    }

    /** Sets constant position with no interpolation. */
    public final void setPosition(int x, int y) {
        posX = x;
        startX = x;
        targetX = x;
        posY = y;
        startY = y;
        targetY = y;
    }

    /** Sets a new target position and makes the current position the new start. */
    public final void moveTo(int x, int y) {
        // The new move starts from where the sprite is now. Call setTimer to restart the clock.
        startX = posX;
        startY = posY;
        posX = startX;
        posY = startY;
        targetX = x;
        targetY = y;
    }

    /** Sets the start position and the target. */
    public final void setPositionAndTarget(int x, int y, int x2, int y2) {
        posX = x;
        startX = x;
        posY = y;
        startY = y;
        targetX = x2;
        targetY = y2;
    }

    /** Sets a delayed, interpolated movement sequence. */
    public final void setTimer(int delay, int duration) {
        // Delay and duration are in HG.ticks units.
        timerStart = HG.ticks + delay;
        timerLength = duration;
	}
}

/*
 * Simulates and draws a set of sliding pieces on a tilting screen in 16.16 fixed point, where
 * dividing a position by 65536 gives its pixel. A caller sets the walls with initBounds, starts
 * motion with scatter, then calls simulate once per step. simulate shuffles the array, moves each
 * puck and settles wall and pair overlaps over several passes. It then applies bounces, friction
 * and the tilt or shake pushes read from TiltSensor's static fields, and finally zeroes slow or
 * wall-blocked velocities and picks each puck's sprite state. Painting reads the state left by the
 * last step, and the static bounds, thresholds and scratch arrays are shared by all pucks.
 */
package unnamed;

import hg.HG;

import javax.microedition.lcdui.Graphics;

public final class Puck
{
	//Position
    public int posX;
    public int posY;
    
    //Velocity
    private int velX;
    private int velY;
    
    /**
     * Extra velocity added in applyForces; clearContacts zeroes it at the start of every step.
     */
    private int bumpX;
    private int bumpY;
    
    /**
     * Set when the puck touches that wall this step, either directly in collideWalls or by leaning
     * on a puck that does. stopAtWalls then blocks motion toward that side, and isMajorityMoving
     * counts the puck as not moving.
     */
    private boolean leftWall;
    private boolean rightWall;
    private boolean topWall;
    private boolean bottomWall;
    
    /**
     * Set only when the puck meets a wall while moving into it or standing still; applyForces
     * reverses the matching velocity component once per step.
     */
    private boolean leftBounce;
    private boolean rightBounce;
    private boolean topBounce;
    private boolean bottomBounce;
    
    /**
     * Sum of absolute velocity components accumulated by updateState; once it passes 1000*65536 at
     * mid speed or more, it restarts at 0.
     */
    private int travel;
    
    /**
     * The case value chosen in the constructor; it also bounds the random face, as in
     * Utils.random(kind).
     */
    private int kind;
    /**
     * Face index: paint shows frame + 1, kind 6 uses it to choose a pip layout, and sortByDepth
     * orders inactive pucks by it. It is re-rolled on scatter and whenever updateState picks a mid
     * or fast state.
     */
    public int frame;
    
    /**
     * Kept within 0..Integer.MAX_VALUE by the wrapping in updateState, so the modulo that yields
     * frameOffset is never negative.
     */
    private int animIndex;
    private int frameOffset;
    /**
     * Sprite id currently drawn, one of idleState, midState or fastState.
     */
    private int state;
    public boolean removed;
    public boolean finished;
    /**
     * Written by scatter, TiltSensor.reset and the tilt handlers; Integer.MAX_VALUE marks no
     * recent hit.
     */
    public static int lastHitTick;
    /**
     * Tick of the last wall-hit vibration, shared by all pucks so applyForces vibrates at most
     * once per 40 ticks across the whole set. scatter sets it to the current tick, which holds off
     * vibration right after a throw.
     */
    static int lastVibrateTick;
    
    /**
     * Sprite ids per speed band, set in the constructor from kind; for every listed kind the mid
     * and fast ids are equal.
     */
    private int idleState;
    private int midState;
    private int fastState;
    /**
     * Pixel midpoint of the last hard collision, where paintEffect plays sprite 17.
     */
    private int effectX;
    private int effectY;
    /**
     * Frame counter of the collision effect: collideWith resets it to 0 and paintEffect advances
     * it, while Integer.MAX_VALUE keeps the effect hidden.
     */
    private int timer = Integer.MAX_VALUE;
    private int labelIndex;
    /**
     * The six-step blink phase at which paint swaps the number for the label; -1 never matches,
     * and kinds from the default branch keep 0.
     */
    private int blinkOffset;
    
    /**
     * Playfield edges in fixed point; initBounds and scatter set the maxima to the screen size
     * times 65536.
     */
    public static int minX = 0;
    public static int minY = 0;
    public static int maxX;
    public static int maxY;
    /**
     * Velocity multipliers as fractions of 65536: 62259 is about 0.95, 29491 about 0.45 and 49152
     * exactly 0.75. A bounce keeps a random share between minSpeed and maxSpeed.
     */
    public static int frictionActive  = 62259;
    public static int frictionRest    = 29491;
    public static int maxSpeed        = 62259;
    public static int minSpeed        = 49152;
    /**
     * Fixed-point speeds: 26214400 is 400*65536, the wall-hit speed needed to vibrate, and 1966080
     * is 30*65536, below which a component snaps to zero.
     */
    public static int vibrateThreshold = 26214400;
    public static int stopThreshold    = 1966080;
    /**
     * Look-ahead distance for probeCollisions, one pixel in fixed point.
     */
    public static int lookAheadScale = 65536;

    /**
     * Scratch vectors shared by every puck's collision code; their contents hold only within one
     * check, so collision calls must not run concurrently.
     */
    static int[] collisionAxis = new int[2];
    static int[] relativeVel = new int[2];
    /**
     * Puck radius in fixed point, half the height of sprite 13; it stays 0 until initBounds runs.
     */
    public static int radius;

    private Puck()
    {
    }

    /**
     * Places the puck at a random point on the screen with no velocity, maps kind to sprite states
     * and a label string, then rolls a face and an animation index. It runs updateState so that
     * state and frameOffset are valid before the first paint. For an unlisted kind the label index
     * comes from Utils.parseInt on the kind's decimal text, and blinkOffset stays 0.
     */
    public Puck(int kind)
    {
        this.kind = kind;
        this.removed = false;
        this.finished = false;
        this.posX = Utils.randomRange(0, Utils.screenWidth * 65536);
        this.posY = Utils.randomRange(0, Utils.screenHeight * 65536);
        
        switch (kind)
        {
            case 4:
                this.idleState = 18;
                this.midState = 19;
                this.fastState = 19;
                this.labelIndex = 62;
                this.blinkOffset = 1;
                break;

            case 6:
                this.idleState = 13;
                this.midState = 15;
                this.fastState = 15;
                this.labelIndex = 63;
                this.blinkOffset = -1;
                break;

            case 8:
                this.idleState = 20;
                this.midState = 21;
                this.fastState = 21;
                this.labelIndex = 64;
                this.blinkOffset = 1;
                break;

            case 10:
                this.idleState = 22;
                this.midState = 23;
                this.fastState = 23;
                this.labelIndex = 57;
                this.blinkOffset = 1;
                break;

            case 12:
                this.idleState = 24;
                this.midState = 25;
                this.fastState = 25;
                this.labelIndex = 59;
                this.blinkOffset = 1;
                break;

            case 20:
                this.idleState = 26;
                this.midState = 27;
                this.fastState = 27;
                this.labelIndex = 60;
                this.blinkOffset = 1;
                break;

            case 30:
                this.idleState = 28;
                this.midState = 29;
                this.fastState = 29;
                this.labelIndex = 61;
                this.blinkOffset = 1;
                break;

            case 100:
                this.idleState = 30;
                this.midState = 31;
                this.fastState = 31;
                this.labelIndex = 58;
                this.blinkOffset = 1;
                break;

            default:
                this.idleState = 30;
                this.midState = 31;
                this.fastState = 31;
                this.labelIndex = Utils.parseInt(String.valueOf(kind), false);
                break;
        }

        this.frame = Utils.random(kind);
        this.animIndex = Utils.random(Integer.MAX_VALUE);
        this.updateState();
    }

    /**
     * Draws the sprite at the puck's pixel centre; only the idle state gets the face overlaid, as
     * pips for kind 6 or as the number frame + 1 otherwise, because the faster states return
     * early.
     */
    public final void paint(Graphics g)
    {
        int x, y, k;

        if (this.removed)
            return;

        x = this.posX / 65536;
        y = this.posY / 65536;
        Utils.drawSprite(g, x, y, this.state, this.frameOffset);

        if (this.state != this.idleState)
            return;

        // Moves x and y to the sprite's top-left corner, which the pip offsets are measured from.
        x -= Utils.imageWidth(this.state) / 2;
        y -= Utils.imageHeight(this.state) / 2;
        
        switch (this.kind)
        {
            case 6:
                int[] unitIndex;
                // The layout of pips comes from the face, while frameOffset picks the offset
                // tables so the pips follow the current sprite frame.
                unitIndex = Layouts.pipSlots[this.frame];

                for (k = 0; k < unitIndex.length; ++k)
                {
                    Utils.drawSprite(g,
                            x + Layouts.pipX[this.frameOffset][unitIndex[k]],
                            y + Layouts.pipY[this.frameOffset][unitIndex[k]], 16);
                }
                break;

            default:
                // (HG.ticks / 500) % 6 cycles through six phases, and in the one equal to
                // blinkOffset the label replaces the number. For example, ticks 2600 gives 5 % 6 =
                // 5, which no listed kind uses.
                if ((HG.ticks / 500) % 6 != this.blinkOffset)
                    Utils.drawNumber(g, this.posX / 65536, this.posY / 65536, this.frame + 1, 3, 52);
                else
                {
                    g.setFont(Utils.getFont(0));
                    g.setColor(0x404040);
                    // The label is anchored top-centre and lifted by half a line height, so it
                    // sits vertically centred on the puck.
                    g.drawString(Utils.getString(this.labelIndex),
                            this.posX / 65536,
                            this.posY / 65536 - Utils.lineHeight(0) / 2,
                            Graphics.TOP | Graphics.HCENTER);
                }
                break;
        }
    }

    public final void paintShadow(Graphics g)
    {
        if (this.removed)
            return;

        // Removed pucks cast no shadow; otherwise HG.shadowSpriteId is drawn at the pixel centre.
        Utils.drawSprite(g, this.posX / 65536, this.posY / 65536, HG.shadowSpriteId);
    }

    /**
     * Each frame of sprite 17 shows for two calls, so the effect lasts twice imageInfo(17, 2)
     * calls after collideWith sets timer to 0. While HG.paused is set, the current frame is
     * redrawn without advancing.
     */
    public final void paintEffect(Graphics g)
    {
        if (timer < Utils.imageInfo(17, 2) * 2)
        {
            if (!HG.paused)
                Utils.drawSprite(g, effectX, effectY, 17, timer++ / 2);
            else
                Utils.drawSprite(g, effectX, effectY, 17, timer / 2);
        }
    }

    /**
     * Must run before simulate. For example, a 20-pixel-high sprite 13 gives radius 10*65536.
     */
    public static void initBounds()
    {
        minY = 0;
        minX = 0;
        maxX = Utils.screenWidth * 65536;
        maxY = Utils.screenHeight * 65536;

        radius = Utils.imageHeight(13) * 65536 / 2;
    }

    /**
     * Counts pucks that are removed or finished, which are exactly the ones nextAlive skips.
     */
    public static int countKept(Puck[] pucks)
    {
        int i;
        int count = 0;
        for(i = 0; i < pucks.length; i++)
        {
            if(pucks[i].removed || pucks[i].finished) count++;
        }
        return count;
    }

    /**
     * Counts finished pucks only; removed ones are not included.
     */
    public static int countFinished(Puck[] pucks)
    {
        int i;
        int count = 0;
        for(i = 0; i < pucks.length; i++)
        {
            if(pucks[i].finished) count++;
        }
        return count;
    }

    /**
     * Runs stopAtWalls on each puck first, so slow or wall-blocked components are zeroed as a side
     * effect. It then returns false at the first puck with a component above stopThreshold; an
     * empty array counts as at rest.
     */
    public static boolean allAtRest(Puck[] pucks)
    {
        int i;
        for(i = 0; i < pucks.length; i++)
        {
            pucks[i].stopAtWalls();

            if(Math.abs(pucks[i].velX) <= stopThreshold)
            {
                if(Math.abs(pucks[i].velY) <= stopThreshold)
                {
                    //Keep checking
                }
                else return false;
            }
            else return false;
        }
        return true;
    }

    /**
     * Both counts start at the array length. Removed or finished pucks drop out of both, and live
     * pucks that are idle or touching a wall drop out of movingCount only. Example: five pucks
     * with one removed, three moving and one idle give activeCount 4 and movingCount 3, and 3 > 4
     * / 2 returns true.
     */
    public static boolean isMajorityMoving(Puck[] pucks)
    {
        int movingCount = pucks.length;
        int activeCount = pucks.length;

        for (int i = 0; i < pucks.length; ++i)
        {
            if (pucks[i].removed || pucks[i].finished)
                --activeCount;
            else if (pucks[i].state != pucks[i].idleState && !(pucks[i].rightWall || pucks[i].leftWall || pucks[i].bottomWall || pucks[i].topWall))
                continue;

            --movingCount;
        }

        if (movingCount > (activeCount / 2))
            return true;

        return false;
    }

    /**
     * Throws every live puck: clears finished and any running effect on all pucks, rolls a new
     * face and gives each axis a random speed of 300 to 500 pixels' worth with a random sign. It
     * then runs one simulate step; removed pucks change only finished and timer.
     */
    public static void scatter(Puck[] pucks)
    {
        Puck.lastVibrateTick = HG.ticks;
        Puck.lastHitTick = Integer.MAX_VALUE;
        // The bounds are refreshed here too, but radius is set only by initBounds.
        Puck.maxX = Utils.screenWidth * 65536;
        Puck.maxY = Utils.screenHeight * 65536;

        for (int i = 0; i < pucks.length; ++i)
        {
            pucks[i].finished = false;
            pucks[i].timer = Integer.MAX_VALUE;

            if (pucks[i].removed)
                continue;

            pucks[i].frame = Utils.random(pucks[i].kind);

            if (Utils.randomBool())
                pucks[i].velX = Utils.randomRange(300 * 65536, 500 * 65536);
            else
                pucks[i].velX = Utils.randomRange(-500 * 65536, -300 * 65536);

            if (Utils.randomBool())
                pucks[i].velY = Utils.randomRange(300 * 65536, 500 * 65536);
            else
                pucks[i].velY = Utils.randomRange(-500 * 65536, -300 * 65536);
        }
        Puck.simulate(pucks);
    }

    /**
     * Picks the sprite state from speed, changes the animation index with distance travelled and
     * derives frameOffset; simulate calls it last, after velocities are final.
     */
    private void updateState()
    {
        int speed;

        // The chance of the fast state grows with total speed. speed keeps the exact sum for the
        // mid check at 150.
        if (Utils.random(speed = (Math.abs(this.velX) + Math.abs(this.velY))) > 350 * 65536)
        {
            this.frame = Utils.random(this.kind);
            this.state = this.fastState;
        }
        else
        {
            // Example: velX 100*65536 and velY -80*65536 give speed 180*65536, which is above the
            // mid limit, so unless the random draw exceeds 350*65536 the puck shows midState with
            // a fresh face.
            if (speed > 150 * 65536)
            {
                this.frame = Utils.random(this.kind);
                this.state = this.midState;
            }
            else this.state = this.idleState;
        }

        this.travel += Math.abs(this.velX);
        this.travel += Math.abs(this.velY);

        // The animation index changes only after more than 1000*65536 of accumulated travel and
        // only while speed is above 150*65536, and travel then restarts from 0.
        if (this.travel > 1000 * 65536 && speed > 150 * 65536)
        {
            this.travel = 0;

            if (this.state != this.idleState)
                this.animIndex = Utils.random(Integer.MAX_VALUE);
            else
            {
                if (Utils.mulFixed(this.velX, this.velY) > 0)
                {
                    if (this.animIndex < Integer.MAX_VALUE)
                        ++this.animIndex;
                    else 
                        this.animIndex = 0;
                }
                else
                {
                    if (Utils.mulFixed(this.velX, this.velY) < 0)
                    {
                        if (this.animIndex > 0)
                            --this.animIndex;
                        else
                            this.animIndex = Integer.MAX_VALUE;
                    }
                }
            }
        }

        // At a wall while idle, kind 6 rounds animIndex down to a multiple of 4 before frameOffset
        // is computed from it.
        if ((this.topWall || this.bottomWall || this.leftWall || this.rightWall)
                && this.state == this.idleState)
        {
            switch (this.kind)
            {
                case 6:
                    this.frameOffset = 0;
                    this.animIndex -= (this.animIndex % 4);
                    break;

                default:
                    break;
            }
        }

        // The frame within the current sprite is animIndex modulo imageInfo(state, 2), the same
        // quantity paintEffect uses to bound sprite 17's frames.
        this.frameOffset = this.animIndex % Utils.imageInfo(this.state, 2);
    }

    /**
     * Bubble sort by ascending depth key that repeats passes until one makes no swap. Live pucks
     * use posX + 2*posY, so lower pucks sort later. Removed or finished pucks use -frame, which is
     * never above an on-screen key, so they come first, with higher faces ahead.
     */
    public static void sortByDepth(Puck[] pucks)
    {
        int swapped;

        do
        {
            swapped = 0;
            for (int j = 0; j < pucks.length - 1; ++j)
            {
                Puck current = pucks[j];
                Puck next = pucks[j + 1];
                int cDepth = (current.removed || current.finished) ? -current.frame : current.posX + current.posY * 2;
                int nDepth = (next.removed || next.finished) ? -next.frame : next.posX + next.posY * 2;

                if (cDepth > nDepth)
                {
                    pucks[j] = next;
                    pucks[j + 1] = current;
                    swapped = 1;
                }
            }
        }
        while (swapped != 0);
    }

    /**
     * Searches forward with wrap-around from the puck after current, or from index 0 if current is
     * null or absent, for one that is neither removed nor finished. The scan covers the array
     * once, so current itself is returned if it is the only live puck, and null if none is live.
     * Expects a non-empty array.
     */
    public static Puck nextAlive(Puck[] pucks, Puck current)
    {
        int j = 0;

        if (current != null)
        {
            for (int i = 0; i < pucks.length; ++i)
            {
                if (pucks[i] == current)
                {
                    j = (i + 1) % pucks.length;
                    break;
                }
            }
        }
        int start = j;
        do
        {
            if (!pucks[j].removed && !pucks[j].finished)
                return pucks[j];

            j = (j + 1) % pucks.length;
        }
        while (j != start);

        return null;
    }

    /**
     * Mirror of nextAlive moving backwards from the puck before current; if current is not in the
     * array, the scan starts at index 0.
     */
    public static Puck prevAlive(Puck[] pucks, Puck current)
    {
        int j = 0;

        for (int i = 0; i < pucks.length; ++i)
        {
            if (pucks[i] == current)
            {
                if ((j = i - 1) < 0)
                    j = pucks.length - 1;
                break;
            }
        }
        int start = j;
        do
        {
            if (!pucks[j].removed && !pucks[j].finished)
                return pucks[j];

            if (--j < 0)
                j = pucks.length - 1;
        }
        while (j != start);

        return null;
    }

    public static void simulate(Puck[] pucks)
    {
        Puck swap;

        // Random swaps reorder the array each step, so no puck is always resolved first in the
        // order-dependent passes below.
        for (int i = 0; i < pucks.length; ++i)
        {
            swap = pucks[i];
            int k = Utils.random(pucks.length);
            pucks[i] = pucks[k];
            pucks[k] = swap;
        }
        
        // Flags are cleared before moving, so each step's contacts reflect only this step.
        for (int i = 0; i < pucks.length; ++i)
        {
            pucks[i].clearContacts();
            pucks[i].integrate();
        }

        // Four relaxation passes of wall clamping and pair separation. The factor passed to
        // collideWith falls through 65536, 49152, 32768 and 16384, so later passes transfer less
        // velocity.
        for (int j = 0; j < 4; ++j)
        {
            for (int i = 0; i < pucks.length; ++i)
                pucks[i].collideWalls();
            
            for (int i = 0; i < pucks.length; ++i)
                pucks[i].collideWith(pucks, (65536 * (4 - j)) / 4);
        }

        // Walls are clamped once more after the last pair pass, and only then are bounces,
        // friction and tilt applied to velocity.
        for (int i = 0; i < pucks.length; ++i)
        {
            pucks[i].collideWalls();
            pucks[i].applyForces();
        }

        // Four look-ahead passes let wall contact spread along a chain of touching pucks, at least
        // one link per pass.
        for (int j = 0; j < 4; ++j)
        {
            for (int i = 0; i < pucks.length; ++i)
                pucks[i].probeCollisions(pucks);
        }

        // stopAtWalls runs before updateState, so the state is chosen from the final clamped
        // velocity.
        for (int i = 0; i < pucks.length; ++i)
        {
            pucks[i].stopAtWalls();
            pucks[i].updateState();
        }
    }

    private void clearContacts()
    {
        this.rightWall = false;
        this.leftWall = false;
        this.bottomWall = false;
        this.topWall = false;
        
        this.rightBounce = false;
        this.leftBounce = false;
        this.bottomBounce = false;
        this.topBounce = false;

        this.bumpY = 0;
        this.bumpX = 0;
    }

    /**
     * Moves by velocity times 1310, about 0.02 of 65536, so a velocity of 400*65536 advances
     * roughly 8 pixels per step.
     */
    private void integrate()
    {
        if (this.removed)
            return;

        this.posX += Utils.mulFixed(this.velX, 1310);
        this.posY += Utils.mulFixed(this.velY, 1310);
    }

    /**
     * Game kinds 3 and 4 use sound 12; all others use 11.
     */
    private static void vibrate()
    {
        switch (HG.gameKind)
        {
            case 3:
            case 4:
                Utils.playSound(12);
            	break;
            default:
            	Utils.playSound(11);
        }
    }

    /**
     * Turns this step's wall hits into reversed velocity, then applies friction, raw tilt and
     * bump, followed by either a shake or the filtered tilt push.
     */
    private void applyForces()
    {
        int dmp;
        if(this.removed) return;

        // A side bounce reverses velX and keeps a random 0.75 to 0.95 of it, so velX 500*65536
        // comes back as about -375 to -475 pixels' worth. Vibration needs the hit to exceed
        // vibrateThreshold and 40 ticks since the last one, so simultaneous hits buzz only once.
        if(this.leftBounce || this.rightBounce)
        {
            if(Math.abs(this.velX) > Puck.vibrateThreshold
            && HG.ticks - lastVibrateTick >= 40)
            {
                Puck.lastVibrateTick = HG.ticks;
                Utils.vibrate(50);
                Puck.vibrate();
            }
            this.velX = -Utils.mulFixed(this.velX, Utils.randomRange(Puck.minSpeed, Puck.maxSpeed));
        }

        if(this.topBounce || this.bottomBounce)
        {
            if(Math.abs(this.velY) > Puck.vibrateThreshold
            && HG.ticks - lastVibrateTick >= 40)
            {
                Puck.lastVibrateTick = HG.ticks;
                Utils.vibrate(50);
                Puck.vibrate();
            }
            this.velY = -Utils.mulFixed(this.velY, Utils.randomRange(Puck.minSpeed, Puck.maxSpeed));
        }

        dmp = Math.max(0, 1);

        int frc;
        // Idle pucks lose more speed per step than moving ones. For moving pucks, frc is
        // frictionActive split into quarters: 46694 + 15564 = 62258, with dmp at 1.
        if(this.state == this.idleState)
        {
            frc = frictionRest;
        }
        else
        {
            frc = (frictionActive * 3) / 4 + (frictionActive / 4) / dmp;
        }

        this.velX = Utils.mulFixed(this.velX, frc);
        this.velY = Utils.mulFixed(this.velY, frc);

        // Raw scaled tilt gives a steady push every step of 1310 per unit of TiltSensor.tiltX or
        // tiltY.
        this.velX += TiltSensor.tiltX * 1310;
        this.velY += TiltSensor.tiltY * 1310;

        this.velX += this.bumpX;
        this.velY += this.bumpY;

        // A shake pushes the puck in a random direction and skips the tilt pushes
        if(TiltSensor.accel != 0)
        {
	    	// Each axis gets its own random sign and a size between half and all of |accel|, times
	    	// 65536; accel 600, for example, adds 300*65536 to 600*65536 either way.
	    	this.velX += (Utils.randomBool() ? 1 : -1) * Utils.randomRange(Math.abs(TiltSensor.accel)/2, Math.abs(TiltSensor.accel)) * 65536;
	    	this.velY += (Utils.randomBool() ? 1 : -1) * Utils.randomRange(Math.abs(TiltSensor.accel)/2, Math.abs(TiltSensor.accel)) * 65536;
	    	
        	return; 
        }
        
        // Filtered tilt pushes along its own axis at full size and along the other at one third,
        // both with the tilt's sign, and both axes can apply in one step.
        if(TiltSensor.fltTiltX != 0)
        {
	    	this.velX += Utils.sign(TiltSensor.fltTiltX) * Utils.randomRange(Math.abs(TiltSensor.fltTiltX)/2, Math.abs(TiltSensor.fltTiltX)) * 65536;
	    	this.velY += Utils.sign(TiltSensor.fltTiltX) * Utils.randomRange(Math.abs(TiltSensor.fltTiltX)/2, Math.abs(TiltSensor.fltTiltX)) * 65536/3;
        }
        if(TiltSensor.fltTiltY != 0)
        {
	    	this.velX += Utils.sign(TiltSensor.fltTiltY) * Utils.randomRange(Math.abs(TiltSensor.fltTiltY)/2, Math.abs(TiltSensor.fltTiltY)) * 65536/3;
	    	this.velY += Utils.sign(TiltSensor.fltTiltY) * Utils.randomRange(Math.abs(TiltSensor.fltTiltY)/2, Math.abs(TiltSensor.fltTiltY)) * 65536;
        }
    }
    
    /**
     * Clamps the centre to stay one radius inside the bounds. The wall flag is set on any contact,
     * but the bounce flag only when velocity points into the wall or is zero, so a puck already
     * leaving is not reversed again. Left and right, like top and bottom, exclude each other in
     * one call.
     */
    private void collideWalls()
    {
        if (this.removed)
            return;

        if (this.posX <= Puck.minX + Puck.radius)
        {
            this.posX = Puck.minX + Puck.radius;

            if (this.velX <= 0)
                this.leftBounce = true;

            this.leftWall = true;
        }
        else
        {
            if (this.posX >= Puck.maxX - Puck.radius)
            {
                this.posX = Puck.maxX - Puck.radius;

                if (this.velX >= 0)
                    this.rightBounce = true;

                this.rightWall = true;
            }
        }

        if (this.posY <= Puck.minY + Puck.radius)
        {
            this.posY = Puck.minY + Puck.radius;

            if (this.velY <= 0)
                this.topBounce = true;

            this.topWall = true;
        }
        else
        {
            if (this.posY >= Puck.maxY - Puck.radius)
            {
                this.posY = Puck.maxY - Puck.radius;

                if (this.velY >= 0)
                    this.bottomBounce = true;

                this.bottomWall = true;
            }
        }
    }

    /**
     * Separates this puck from each overlapping live puck and exchanges velocity along the line
     * between their centres. The transfer is scaled by 65536 + factor, so the first pass at factor
     * 65536 applies twice dot / 2.
     */
    private void collideWith(Puck[] others, int factor)
    {
        int contactDist;

        if (this.removed)
            return;

        if (others == null)
            return;

        for (int i = 0; i < others.length; ++i)
        {
            if (others[i] == this || others[i].removed)
                continue;

            int dx = others[i].posX - this.posX;
            int dy = others[i].posY - this.posY;
            // A cheap box test comes first, then the squared-distance test, both against twice the
            // radius.
            contactDist = Puck.radius * 2;

            if (Math.abs(dx) < contactDist && Math.abs(dy) < contactDist)
            {
                if ((Utils.mulFixed(dx, dx) + Utils.mulFixed(dy, dy)) < (Utils.mulFixed(contactDist, contactDist)))
                {
                    collisionAxis[0] = dx;
                    collisionAxis[1] = dy;

                    int length = Utils.length(collisionAxis);
                    // The push depth contactDist - length is scaled by the axis components as
                    // Utils.length leaves them in collisionAxis.
                    int overlapX = Utils.mulFixed(contactDist - length, collisionAxis[0]);
                    int overlapY = Utils.mulFixed(contactDist - length, collisionAxis[1]);

                    // On the x axis, if neither puck touches a side wall they split the push. If
                    // only the other touches one, this puck takes twice the push and inherits that
                    // wall and bounce flag, and if this one does, the other takes it, so a puck
                    // against a wall acts as part of the wall.
                    if (!(this.leftWall || this.rightWall))
                    {
                        if (!(others[i].leftWall || others[i].rightWall))
                        {
                            this.posX -= overlapX;
                            others[i].posX += overlapX;
                        }
                        else
                        {
                            this.posX -= overlapX * 2;

                            if (others[i].leftWall)
                            {
                                this.leftBounce = true;
                                this.leftWall = true;
                            }
                            else
                            {
                                this.rightBounce = true;
                                this.rightWall = true;
                            }
                        }
                    }
                    else
                    {
                        others[i].posX += overlapX * 2;

                        if (this.leftWall)
                        {
                            others[i].leftBounce = true;
                            others[i].leftWall = true;
                        }
                        else
                        {
                            others[i].rightBounce = true;
                            others[i].rightWall = true;
                        }
                    }

                    // Same rule on the y axis with the top and bottom flags.
                    if (!(this.topWall || this.bottomWall))
                    {
                        if (!(others[i].topWall || others[i].bottomWall))
                        {
                            this.posY -= overlapY;
                            others[i].posY += overlapY;
                        }
                        else
                        {
                            this.posY -= overlapY * 2;
                            if (others[i].topWall)
                            {
                                this.topBounce = true;
                                this.topWall = true;
                            }
                            else
                            {
                                this.bottomBounce = true;
                                this.bottomWall = true;
                            }
                        }
                    }
                    else
                    {
                        others[i].posY += overlapY * 2;
                        if (this.topWall)
                        {
                            others[i].topBounce = true;
                            others[i].topWall = true;
                        }
                        else
                        {
                            others[i].bottomBounce = true;
                            others[i].bottomWall = true;
                        }
                    }

                    relativeVel[0] = this.velX - others[i].velX;
                    relativeVel[1] = this.velY - others[i].velY;

                    // The impulse is the relative velocity's component on collisionAxis, halved
                    // and scaled by 65536 + factor. It is subtracted from this puck and added to
                    // the other, so their velocity sum is unchanged.
                    int dot = Utils.dot(relativeVel, collisionAxis);
                    int force = Utils.mulFixed(dot / 2, 65536 + factor);
                    Utils.scale(force, collisionAxis);

                    this.velX -= collisionAxis[0];
                    this.velY -= collisionAxis[1];

                    // A closing value above 4*stopThreshold, 120*65536, starts the effect at the
                    // pixel midpoint of the two centres.
                    if (Math.abs(dot) > 4 * Puck.stopThreshold)
                    {
                        this.effectX = (this.posX + ((others[i].posX - this.posX) / 2)) / 65536;
                        this.effectY = (this.posY + ((others[i].posY - this.posY) / 2)) / 65536;
                        this.timer = 0;
                    }

                    others[i].velX += collisionAxis[0];
                    others[i].velY += collisionAxis[1];
                }
            }
        }
    }

    /**
     * Tests a point one lookAheadScale ahead in the direction of motion on each axis. If it
     * overlaps a puck that touches a wall and this puck heads toward that same wall, this puck
     * gets the wall flag too, so stopAtWalls halts it as well. Positions and velocities are not
     * changed.
     */
    private void probeCollisions(Puck[] others)
    {
        if (this.removed)
            return;

        if (others == null)
            return;

        for (int i = 0; i < others.length; ++i)
        {
            if (others[i] == this || others[i].removed)
                continue;

            int prX = this.posX + (Utils.sign(this.velX) * Puck.lookAheadScale);
            int prY = this.posY + (Utils.sign(this.velY) * Puck.lookAheadScale);
            
            int dx = others[i].posX - prX;
            int dy = others[i].posY - prY;
            
            int limit = Puck.radius * 2;

            if (Math.abs(dx) < limit && Math.abs(dy) < limit)
            {
                if ((Utils.mulFixed(dx, dx) + Utils.mulFixed(dy, dy)) < (Utils.mulFixed(limit, limit)))
                {
                    collisionAxis[0] = dx;
                    collisionAxis[1] = dy;
                    Utils.length(collisionAxis);

                    if (this.velX < 0 && others[i].leftWall)
                        this.leftWall = true;
                    else if (this.velX > 0 && others[i].rightWall)
                        this.rightWall = true;

                    if (this.velY < 0 && others[i].topWall)
                        this.topWall = true;
                    else if (this.velY > 0 && others[i].bottomWall)
                        this.bottomWall = true;
                    
                }
            }
        }
    }

    /**
     * Removed pucks are frozen. Otherwise components slower than stopThreshold snap to zero, and
     * any component pushing into a touched wall is cleared while motion away from it is kept.
     */
    private void stopAtWalls()
    {
        if (this.removed)
        {
            this.velY = 0;
            this.velX = 0;
            return;
        }

        if (Math.abs(this.velX) < stopThreshold)
            this.velX = 0;

        if (Math.abs(this.velY) < stopThreshold)
            this.velY = 0;

        if (this.bottomWall && this.velY > 0)
            this.velY = 0;

        if (this.topWall && this.velY < 0)
            this.velY = 0;

        if (this.rightWall && this.velX > 0)
            this.velX = 0;

        if (this.leftWall && this.velX < 0)
            this.velX = 0;
    }
}

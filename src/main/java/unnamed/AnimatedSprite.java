package unnamed;

import hg.HG;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Code to represent an animated sprite.
//
public class AnimatedSprite
{	
/////FIELDS/////
	// Animation parameters:
	private int startX = 0, startY = 0;
	private int endX = 0, endY = 0;
	public int positionX = 0, positionY = 0;
	private int moveType = 1;
	public int phase;

	// Time parameters:	
	private int startTime;
	private int duration;
	
	// Frame arrays:
	private Vector frameIds;	
	/**
	 * The four frame vectors are parallel. Entry i of each describes one frame, and only
	 * addOffsetFrame grows them, so they always have the same length.
	 */
	private Vector frameFlags;
	private Vector offsetsX;
	private Vector offsetsY;

/////METHODS/////
	// Methods that draw and move the sprite based on current game time.
	//
	public void draw(Graphics g)
	{
		// Draw sprite over Graphics.
		if (frameIds != null)
		{
			int i;
			
			for (i = 0; i < frameIds.size(); i++)
			{
				int frameId = ((Integer)frameIds.elementAt(i)).intValue();
				int flags = ((Integer)frameFlags.elementAt(i)).intValue();
				int offX = ((Integer)offsetsX.elementAt(i)).intValue();
				int offY = ((Integer)offsetsY.elementAt(i)).intValue();
				
				if (flags < 0)
				{
					// A negative flag animates the image, changing frame every |flag| ms.
					//
					int cycles;
					
					// With more than one cycle, the flag becomes a frame index that advances every
					// |flag| ms. For example, flag -200 with 4 cycles at time+phase 900 gives
					// 900/200 % 4 = 0. With one cycle the image is drawn only in even periods.
					// phase shifts this timing for each sprite.
					if ((cycles = Utils.imageInfo(frameId, 2)) > 1)
						flags = ((HG.ticks + phase)/Math.abs(flags)) % cycles;
					else
					{
						if (((HG.ticks + phase)/Math.abs(flags))%2 == 0)
							Utils.drawSprite(g, positionX + offX, positionY + offY, frameId, 0);
						
						// Skips the draw below, which would otherwise receive the negative flag.
						continue;
					}
				}
				
				Utils.drawSprite(g, positionX + offX, positionY + offY, frameId, flags);
			}
		}
	}

	//
	//	Updates the current position based on start and end positions and movement type.
	//
	public void updatePosition()
	{
		positionX = Utils.interpolate(moveType, startX, endX, HG.ticks - startTime, duration);
		positionY = Utils.interpolate(moveType, startY, endY, HG.ticks - startTime, duration);
	}
	

	// Methods that change fields in sprite.
	//
	public final void addFrame(int frameId, int flag)
	{
		addOffsetFrame(frameId, flag, 0, 0);
	}

	public final void addOffsetFrame(int frameId, int flag, int offX, int offY)
	{
		// All four vectors are created together, so checking frameIds alone covers the rest.
		if (frameIds == null)
		{
			frameIds =			new Vector(4);
			frameFlags =		new Vector(4);
			offsetsX =			new Vector(4);
			offsetsY =			new Vector(4);
		}
		

		frameIds.addElement(		new Integer(frameId));
		frameFlags.addElement(		new Integer(flag));
		offsetsX.addElement(		new Integer(offX));
		offsetsY.addElement(		new Integer(offY));
	}
	
	public final void addSimpleFrame(int frameId)
	{
		addOffsetFrame(frameId, 0, 0, 0);
	}

	public final void clearFrames()
	{
		if (frameIds != null)
		{
			frameIds.removeAllElements();
			frameFlags.removeAllElements();
			offsetsX.removeAllElements();
			offsetsY.removeAllElements();
		}
	}

	public final void setPosition(int x, int y)
	{
		startX = endX = positionX = x;
		startY = endY = positionY = y;
	}

	public final void moveTo(int x, int y)
	{
		startX = positionX;
		startY = positionY;
		positionX = startX;
		positionY = startY;
		endX = x;
		endY = y;
	}

	public final void setMove(int sx, int sy, int ex, int ey)
	{
		startX = positionX = sx;
		startY = positionY = sy;
		endX = ex;
		endY = ey;
	}

	public final void scheduleMove(int delay, int d)
	{
		// The delay counts from now. For example, scheduleMove(500, 800) starts the move half a
		// second from now and ends it 1300 ms from now.
		startTime = (HG.ticks + delay);
		duration = d;
	}
	

	// Methods that test the hit of the sprite.
	//
	public final boolean hitTest(int x, int y)
	{
		int i;
		// The box starts as the anchor point, so it always contains the position. An empty frame
		// list hits only that exact point; a null list never hits.
		int left = positionX;
		int top = positionY;
		int right = positionX;
		int bottom = positionY;

		if (frameIds != null)
		{
			for (i = 0; i < frameIds.size(); i++)
			{
				int frameX = positionX + ((Integer)offsetsX.elementAt(i)).intValue();
				int frameY = positionY + ((Integer)offsetsY.elementAt(i)).intValue();

				int frameId = ((Integer)frameIds.elementAt(i)).intValue();
				int flags = Utils.imageInfo(frameId,  4);
				int w = Utils.imageInfo(frameId, 0);
				int h = Utils.imageInfo(frameId, 1);
				int rx = frameX + Utils.imageInfo(frameId, 5);
				int ry = frameY + Utils.imageInfo(frameId, 6);

				if (flags != 0)
				{
					// Bits 1, 8, 2 and 32 match the Graphics anchors HCENTER, RIGHT, VCENTER and
					// BOTTOM. For example, width 20 with bit 1 moves rx left by 10.
					if ((flags & Graphics.HCENTER) != 0)
						rx -= (w >> 1);
					else if ((flags & Graphics.RIGHT) != 0)
						rx -= w;
					if ((flags & Graphics.VCENTER) != 0)
						ry -= (h >> 1);
					else if ((flags & Graphics.BOTTOM) != 0)
						ry -= h;
				}

				if (rx < left)
					left = rx;
				if (ry < top)
					top = ry;
				if (rx + w > right)
					right = rx + w;
				if (ry + h > bottom)
					bottom = ry + h;
			}

			if (x >= left && x <= right && y >= top && y <= bottom)
				return true;
		}
		return false;
	}
}

/*
 * Draws a screen split into two tiled halves, fills it with pucks and switches between the stage
 * values 0xd02 and 0xd03. enterState(0xd01) builds the shared sprites array from the Integer
 * entries of HG.variables, then scatters the pucks and wraps a text block into labels. exitState
 * runs Puck.simulate on that array for 0xd02 and 0xd03. paint draws in layers: background, all
 * shadows, all pucks, all effects, then intro text or blinking labels, then softkeys. handleKey
 * flips between 0xd02 and 0xd03 and passes other keys to TiltSensor while in 0xd02.
 */
package unnamed;

import hg.HG;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScene {
	/**
	 * Null until enterState(0xd01) fills it. While it is null, paint skips the puck passes.
	 */
	static Puck[]	sprites;
	static String[]	labels;

    private static void drawLabels(Graphics g) {
    	 if (labels == null) {
             return;
         }
         // Places the block of lines flush with the screen bottom. With 3 lines of height 12 on a
         // 320-pixel screen, the lines start at 284, 296 and 308. Anchor 0x11 is TOP|HCENTER, so
         // each line is centered on the middle of the screen.
         int drawY = Utils.screenHeight
                         - Utils.lineHeight(0x1) * labels.length;
         for (int i = 0; i < labels.length; i++) {
             Utils.drawText(g, Utils.screenWidth / 2,
                            drawY, labels[i], 0x1, 0x11, 0x1,
                            Utils.color(23), Utils.color(24));
             drawY += Utils.lineHeight(0x1);
         }
    }
    
    private static void drawBackground(Graphics g) {
        // Each row's height comes from the 0xaf image. Right-half tiles are drawn after the left
        // ones, so they cover any left tile that runs past the middle.
        for (int y = 0; y < Utils.screenHeight; y += Utils.imageHeight(0xaf)) {
            for (int x = 0; x < Utils.screenWidth / 2; x += Utils.imageWidth(0xaf)) {
                Utils.drawSprite(g, x, y, 0xaf);
            }
            for (int x = Utils.screenWidth / 2; x < Utils.screenWidth; x += Utils.imageWidth(0xb0)) {
                Utils.drawSprite(g, x, y, 0xb0);
            }
        }
        // Draw center line
        for (int y = 0; y < Utils.screenHeight; y += Utils.imageHeight(0xb1)) {
            Utils.drawSprite(g, Utils.screenWidth / 2, y, 0xb1);
        }
        // Draw center sprite
        Utils.drawSprite(g, Utils.screenWidth / 2, Utils.screenHeight / 2, 0xb2);
    }

    public static void paint(Graphics g) {
    	drawBackground(g);
        // Three separate passes put every shadow under every puck and every effect above all
        // pucks.
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i].paintShadow(g);
            }
            for (int i = 0; i < sprites.length; i++) {
                sprites[i].paint(g);
            }
            for (int i = 0; i < sprites.length; i++) {
                sprites[i].paintEffect(g);
            }
        }
        // Intro text
        if (HG.getStage() != 0xd03
        	&& !TiltSensor.triggered) {
                HG.paintIntro(g);
           }
        // Blinking labels
        if (HG.getStage() == 0xd03
        	&& HG.ticks - HG.lastCommandTick > 1000
            && (HG.ticks / 200) % 0x2 == 0) {
        	drawLabels(g);
        }
        // Paint softkeys
    	int leftY = Utils.screenHeight;
    	int rightX = Utils.screenWidth - 0x10
    	                 - Utils.imageWidth(0x8);
        int rightY = Utils.screenHeight;
        if (HG.getStage() != 0xd03)
            Utils.drawSprite(g, 0x10, leftY, 0x8, 0x0);
        else
            Utils.drawSprite(g, 0x10, leftY, 0x8, 0x1);
            
        Utils.drawSprite(g, rightX, rightY, 0x8, 0x4);
	}

    public static void enterState(int state) {
        switch (state) {
            case 0xd01:
            	Puck.initBounds();
												
        		Game_reset: {
        		    HG.gameKind = 0;
        		    HG.shadowSpriteId = 0xb3;
        		}

        		// Keys that are not Integer are skipped. Each Integer key id adds as many pucks as
        		// its Integer value, so entries {3→2, 5→1} give three pucks, in the order the
        		// enumeration returns them.
        		Enumeration keys = HG.variables.keys();
        		Vector puckList = new Vector();
        		while (keys.hasMoreElements()) {
        			Object key;
        			if (!((key = keys.nextElement()) instanceof Integer)) continue;
        			int id = (Integer)key, count = (Integer)HG.variables.get(key);
        			for (int j = 0; j < count; j++)
        				puckList.addElement(new Puck(id));
        		}
        		sprites = new Puck[puckList.size()];
        		puckList.copyInto(sprites);
            	
            	// Spread out the pucks
            	Puck.scatter(sprites);
            	// The entries are consumed here, so a later entry into 0xd01 builds only from
            	// newly added ones.
            	HG.variables.clear();
        		labels = Utils.wrapText(Utils.getString(351), Utils.getFont(0x1), (Utils.screenWidth / 2));

				break;

		    case 0xd02:
		    	TiltSensor.reset();
			break;

		    case 0xd03:
		    	TiltSensor.enabled = false;
		    break;
		}

    	}
		
    public static void exitState(int state) {
    	switch (state) {
    		case 0xd01:
    			HG.startTransition(1, 15618);
    			break;
    		case 0xd02:
    			Puck.simulate(sprites);
    			HG.checkTiltReset(sprites, 0xd03);
				break;
			case 0xd03:
				Puck.simulate(sprites);
				break;
		}
	}
    
    /** Key handling events */
    public static boolean handleKey(int key) {
    	// Returning right after setStage keeps the 0xd02 block below from also acting on the same
    	// key press. Without the return, key 7 would switch straight back.
    	if (HG.getStage() == 0xd03) {
    		// Leave stage 0xd03
    		if (key == 7
    			|| (
    				key == 6
    				&& HG.ticks - HG.lastCommandTick > 1000
				)
    		) {
    			HG.setStage(0xd02);
				return true;
    		}
    	}
    	if (HG.getStage() == 0xd02) {
    		if (key == 7) {
    			HG.setStage(0xd03);
				return true;
    		} else {
    			return TiltSensor.handleKey(key);
    		}
    	}
    	return false;
    }
}

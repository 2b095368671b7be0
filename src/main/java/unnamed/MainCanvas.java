/*
 * Forwards every paint, key, pointer and visibility event from a full-screen canvas to static HG
 * members, so the canvas itself holds no state.
 */
package unnamed;

import hg.HG;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas
{
    public MainCanvas()
    {
        // Full-screen mode can change the canvas size, and the resize calls below pass the new
        // size on.
        setFullScreenMode(true);
    }
    
    public void paint(Graphics g)
    {
        HG.render(g);
    }

    /* Key Handling */
    
    protected void keyPressed(int keyCode)
    {
        HG.handleKey(keyCode, true);
    }

    protected void keyReleased(int keyCode)
    {
        HG.handleKey(keyCode, false);
    }

    /* Touch Screen Interaction */
    
    protected void pointerPressed(int x, int y)
    {
        // Press, release and drag each pass their own code: 2, 1 and 3.
        HG.handlePointer(x, y, 2);
    }

    protected void pointerReleased(int x, int y)
    {
        HG.handlePointer(x, y, 1);
    }

    protected void pointerDragged(int x, int y)
    {
        HG.handlePointer(x, y, 3);
    }

    /* Misc Events */
    
    protected void hideNotify()
    {
        HG.app.pauseApp();
    }

    protected void showNotify()
    {
        // Sends the current size each time the canvas is shown, not only when sizeChanged fires.
        HG.resize(getWidth(), getHeight());
    }
    
    protected void sizeChanged(int w, int h)
    {
        HG.resize(w, h);
    }
}

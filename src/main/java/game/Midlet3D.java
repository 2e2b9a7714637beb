/*
 * Creates the AppHost on the first startApp and makes it the current display; later starts only
 * call its showNotify, and destroyApp drops the reference.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet3D extends MIDlet
{
    private AppHost canvas;

    public void startApp()
    {
        if(null == canvas)
        {
            canvas = AppHost.createInstance(this);
            Display.getDisplay(this).setCurrent(canvas);
        }
        else
        {
            canvas.showNotify();
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        canvas = null;
        System.gc();

        // Only an unconditional destroy reports the MIDlet as finished.
        if(unconditional)
            notifyDestroyed();
    }
}

/*
 * Holds an owning MainCanvas, a position, a size and a visible flag. Subclasses must implement
 * handleKey and paint, and onShow does nothing unless overridden.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Base class for drawable elements.
public abstract class Component {
    public MainCanvas owner;
    public int posX;
    public int posY;
    public int width;
    public int height;
    public boolean visible = true;

    public abstract void handleKey(int key);

    public void onShow() {
    }

    public abstract void paint(Graphics graphics);
}

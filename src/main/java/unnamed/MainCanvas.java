/*
 * Runs the frame loop with GameEngine: each paint draws the engine's frame and every visible
 * component, then queues engine.run through callSerially, and run's repaint brings the next paint.
 * Key presses and releases set and clear per-game-action bits in keyStates. A press goes to the
 * focused component when there is one, otherwise to engine.onKey.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 主画布。
 * <p>
 * 内部持有 {@link GameEngine} 引用，所有用户输入统一转发到引擎。
 */
public final class MainCanvas extends GameCanvas {

    /** 所属引擎 */
    public final GameEngine engine;

    /** 键状态位掩码（每个 bit 对应一个 game action） */
    public int keyStates;

    /** 离屏缓冲，用于非双缓冲设备 */
    private Image backBuffer;

    public MainCanvas(GameEngine engine) {
        // Passing false keeps key events coming, so keyPressed and keyReleased are called.
        super(false);
        setFullScreenMode(true);

        if (!isDoubleBuffered()) {
            backBuffer = Image.createImage(getWidth(), getHeight());
        }
        this.engine = engine;
    }

    public final void paint(Graphics realG) {
        // Without platform double buffering, drawing goes to backBuffer and is copied to the
        // screen afterwards.
        Graphics g = (backBuffer == null ? realG : backBuffer.getGraphics());
        if (engine.running) {
            engine.drawFrame(g);
        }
        // Locks the same monitor as run and removeSprite, so the list cannot change while it is
        // enumerated.
        synchronized (engine) {
            for (Enumeration e = engine.sprites.elements();
                 e.hasMoreElements(); ) {
                Component spr = (Component) e.nextElement();
                if (spr.visible) {
                    g.translate(spr.posX, spr.posY);
                    // The clip is set after translating, so it covers exactly the component's own
                    // bounds.
                    g.setClip(0, 0, spr.width, spr.height);
                    spr.paint(g);
                    g.translate(-spr.posX, -spr.posY);
                }
            }
        }
        // Resets the clip, because the last component's clip is still in effect.
        g.setClip(0, 0, getWidth(), getHeight());
        if (backBuffer != null) {
            realG.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        engine.display.callSerially(engine);
    }

    public final void keyRepeated(int keyCode) { }

    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        keyStates &= ~mask;
    }

    public final void keyPressed(int keyCode) {
        int mask = keyToMask(keyCode);
        keyStates |= mask;

        // When a component is focused, route keys to it instead
        if (engine.currentScene != null) {
            engine.currentScene.handleKey(keyCode);
            return;
        }

        // No focused component: dispatch to the game's key handler
        engine.onKey(keyCode);
    }

    /**
     * 将 keyCode 对应的 game action 转换为位掩码（bit N = game action N）。
     */
    private int keyToMask(int keyCode) {
        int ga = getGameAction(keyCode);
        // Game action 1 gives mask 2; a key with no game action gives 0 and leaves keyStates
        // unchanged.
        return ga != 0 ? 1 << ga : 0;
    }

    public final void pointerPressed(int x, int y) { }

    public final int getKeyStates() {
        return keyStates;
    }

    public final void hideNotify() {
        keyStates = 0;
        if (engine.paused) return;
        if (engine.running) engine.screen.onPause();
    }
}

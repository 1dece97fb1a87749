package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * 抽象游戏引擎，封装 MIDP 显示与帧循环。
 * <p>
 * 不依赖具体游戏逻辑，可被任意游戏继承。
 */
public abstract class GameEngine implements Runnable {

    /** J2ME MIDlet 实例 */
    public final MIDlet midlet;

    /** MIDP Display 系统管理器 */
    public final Display display;

    /** 主画布（负责 GameCanvas 渲染） */
    public MainCanvas canvas;

    /** 帧间时间间隔（毫秒），控制游戏速度 */
    public long frameDelay = 50L;

    /** 游戏是否处于运行状态 */
    public boolean running;

    /** 恢复标志：startGame 清除，resume 置位 */
    public boolean active = true;

    /** 当前显示的是否不是主画布 */
    public boolean paused;

    /** 游戏场景的组件列表（普通组件 + TextBox，统一管理） */
    public Vector sprites = new Vector();

    /** 当前获得输入焦点的组件（TextBox 对话框模式，null=普通模式） */
    public Component currentScene;

    /** 上一帧开始的时间（毫秒） */
    private long lastFrame;

    /** 游戏屏幕 */
    public CakeGame screen;

    public String statusText = "";


    /**
     * 游戏构造函数。
     * <p>
     * 获取 Display 引用，创建 MainCanvas 和游戏屏幕。
     *
     * @param midlet MIDlet 实例
     */
    public GameEngine(MIDlet midlet) {
        new Link("http://www.publisher.example", null);
        this.midlet = midlet;
        display = Display.getDisplay(this.midlet);
        canvas = new MainCanvas(this);
        screen = createScreen();
        // The screen is created before startGame and stays paused until startGame calls onResume.
        screen.onPause();
  }

    /**
     * 执行一帧逻辑。
     * <p>
     * 由 {@link MainCanvas#paint} 通过 {@code display.callSerially} 调用。
     * 等待到帧间隔结束后，对所有场景组件调用 onShow，然后请求重绘。
     */
    public final void run() {
        if (lastFrame == 0L)
            lastFrame = System.currentTimeMillis();
        // Busy-waits with yield until frameDelay ms have passed since the last tick; the first
        // call starts timing from now.
        do
            Thread.yield();
        while(System.currentTimeMillis() - lastFrame < frameDelay);
        lastFrame = System.currentTimeMillis();

        // 唯一入口：tick 场景组件
        synchronized (this) {
            for (Enumeration e = sprites.elements(); e.hasMoreElements(); ) {
                Component spr = (Component) e.nextElement();
                spr.onShow();
            }
        }
        canvas.repaint();
    }

    /** 从显示列表中移除 spr（统一方法，TextBox弹窗和普通组件都走这里） */
    public final void removeSprite(Component spr) {
        synchronized (this) {
            // Clearing focus here lets keyPressed route keys back to onKey once a dialog is
            // removed.
            if (currentScene == spr) {
                currentScene = null;
            }
            spr.owner = null;
            sprites.removeElement(spr);
        }
    }


    /**
     * 开始游戏：设置 running=true、active=false，并通知游戏屏幕。
     */
    public final void startGame() {
        running = true;
        active = false;
        screen.onResume();
    }

    /**
     * 恢复：将 active 置为 true。
     */
    public void resume() {
        if (!active) active = true;
    }

    /**
     * 从 RMS 加载保存的游戏状态。
     * <p>
     * 从 Record 1 中读取 UTF 字符串，解析为 QueryParams。
     *
     * @param recordName RMS 记录名称
     * @return 解析后的 QueryParams（读取失败返回空对象）
     */
    public static QueryParams openStore(String recordName) {
        QueryParams save = new QueryParams();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordName, true);
            // Record IDs in RMS start at 1; any failure, including an empty store, returns an
            // empty QueryParams.
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(stream);
            String state = dis.readUTF();
            save.parseQuery(state);
        } catch (Exception e) { }
        closeStore(rs);
        return save;
    }

    /**
     * 将游戏状态保存到 RMS。
     * <p>
     * 将 QueryParams 序列化为 UTF 写入 Record 1。
     *
     * @param recordName RMS 记录名称
     * @param save       要保存的游戏状态
     */
    public static void writeStore(String recordName, QueryParams save) {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(stream);
            dos.writeUTF( save.toString() );
            byte[] data = stream.toByteArray();
            rs = RecordStore.openRecordStore(recordName, true);
            // The first save adds record 1; later saves overwrite it.
            if (rs.getNumRecords() < 1) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) { }
        closeStore(rs);
    }

    /** Closes a store that openRecordStore opened; null, for a store that did not open, is ignored. */
    private static void closeStore(RecordStore rs) {
        try {
            rs.closeRecordStore();
        } catch (Exception e) { }
    }

    /**
     * 解析命令字符串并读取其中的 Cmd 字段；目前不执行任何命令。
     *
     * @param cmd 命令字符串
     */
    public final void handleCommand(String cmd) {
        QueryParams save = new QueryParams(cmd);
        String v = save.getValue("Cmd");
        // The result is unused; a missing Cmd reads as "".
        v.compareTo("NewGame");
    }

    /** 打印异常堆栈 */
    public static void logError(Exception e) {
        e.printStackTrace();
    }

    /**
     * 切换当前 Displayable。
     * <p>
     * 自动更新暂停标志：切换到自己的 canvas 时 paused=false，
     * 其他 Displayable 显示时 paused=true。
     *
     * @param next 要显示的 Displayable
     */
    public final void setDisplay(Displayable next) {
        display.setCurrent(next);
        // Any Displayable other than the canvas marks the engine paused, which
        // MainCanvas.hideNotify checks.
        paused = next != canvas;
    }

    /**
     * 渲染一帧画面。
     * <p>
     * 子类需要实现具体的绘制逻辑。
     *
     * @param g 绘制上下文
     */
    public abstract void drawFrame(Graphics g);

    /**
     * 创建游戏屏幕（子类实现）。
     *
     * @return 游戏屏幕实例
     */
    public abstract CakeGame createScreen();

    /**
     * 处理没有焦点组件时的按键输入。
     * <p>
     * 子类需要实现具体的按键映射逻辑。
     *
     * @param keyCode 按键码
     */
    public abstract void onKey(int keyCode);

}

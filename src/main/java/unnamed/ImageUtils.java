package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图片辅助工具。
 * <p>
 * 负责精灵切片绘制与贴图平铺；按资源 ID 加载的图片会放入缓存，避免重复解码。
 */
public final class ImageUtils {

    private static Image arrowImage;
    private static Image semiImage;

    static {
        try {
            arrowImage = Image.createImage("/arrow.png");
            semiImage = Image.createImage("/semi.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If either createImage above failed, arrowImage is null and this throws during class
        // initialization.
        arrowImage.getWidth();
        arrowImage.getHeight();
    }

    /** 已加载图片的缓存，键为图片资源 ID。 */
    private static final Hashtable imageCache = new Hashtable();

    private ImageUtils() { }

    /**
     * 绘制精灵切片。
     *
     * @param g          Graphics 上下文
     * @param spriteDef  精灵定义字符串，格式为 {@code imageId.x.y.w.h}
     * @param destX      目标绘制 X 坐标
     * @param destY      目标绘制 Y 坐标
     */
    public static void drawSprite(Graphics g, String spriteDef, int destX, int destY) {
        int[] params = parseRect(spriteDef);

        // A failed load is cached as null, so a missing resource is retried never and drawClipped
        // receives null for every later call with that ID.
        Image spriteSheet = loadImage(new Integer(params[0]));
        drawClipped(g, spriteSheet, destX, destY,
                params[1], params[2], params[3], params[4]);
    }

    /**
     * 从缓存或资源文件加载图片。优先命中缓存。
     *
     * @param imageId 图片资源 ID
     * @return 加载成功返回图片，加载失败返回 null
     */
    private static Image loadImage(Integer imageId) {
        Image cached = (Image) imageCache.get(imageId);
        if (cached != null) {
            return cached;
        }

        Image img = null;
        try {
            ResourceLoader loader = new ResourceLoader(imageId.intValue());
            img = Image.createImage(loader.data, 0, loader.data.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The entry is stored even when img is null; Hashtable rejects null values, so a failed
        // load throws NullPointerException here.
        imageCache.put(imageId, img);
        return img;
    }

    /**
     * 解析点分隔字符串中的 5 个整数。
     * <p>
     * 格式: "val1.val2.val3.val4.val5" —— 例如精灵定义 "imageId.x.y.w.h"。
     *
     * @return 包含 5 个整数的数组；点号不足 4 个时返回 null
     */
    public static int[] parseRect(String spec) {
        int[] result = new int[5];
        int dot = -1;

        for (int i = 0; i < 4; i++) {
            int nextDot = spec.indexOf(".", dot + 1);
            if (nextDot == -1) return null;

            result[i] = Integer.parseInt(spec.substring(dot + 1, nextDot));
            dot = nextDot;
        }
        // The last field runs to the end of the string, so "3.0.0.16.16" gives {3, 0, 0, 16, 16};
        // a non-numeric field throws NumberFormatException rather than returning null.
        result[4] = Integer.parseInt(spec.substring(dot + 1, spec.length()));
        return result;
    }

    /**
     * 在裁剪矩形内绘制图片的指定区域。
     *
     * @param g       Graphics 上下文
     * @param image   源图片
     * @param destX   目标 X 坐标
     * @param destY   目标 Y 坐标
     * @param srcX    源区域 X 坐标
     * @param srcY    源区域 Y 坐标
     * @param srcW    源区域宽度
     * @param srcH    源区域高度
     */
    private static void drawClipped(Graphics g, Image image,
                                    int destX, int destY,
                                    int srcX, int srcY,
                                    int srcW, int srcH) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // clipRect intersects with the caller's clip, so the slice is never drawn outside the area
        // the caller allowed.
        g.clipRect(destX, destY, srcW, srcH);
        // Shifting the whole sheet by (srcX, srcY) puts the wanted slice at destX, destY; e.g.
        // slice at 32,0 drawn at 10,10 places the sheet at -22,10.
        g.drawImage(image, destX - srcX, destY - srcY,
                Graphics.TOP | Graphics.LEFT);
        // The saved clip is restored so later drawing is not limited to the slice.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * 用 semi 贴图平铺填充矩形区域（文本框背景用）。
     */
    public static void fillSemi(Graphics g, int x, int y, int w, int h) {
        tileImage(g, semiImage, x, y, w, h);
    }

    /**
     * 在裁剪矩形内重复绘制图片（tile），贴图从目标矩形左上角开始排列。
     */
    private static void tileImage(Graphics g, Image image,
                                  int destX, int destY, int w, int h) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int imgW = image.getWidth();
        int imgH = image.getHeight();

        g.clipRect(destX, destY, w, h);

        // Tiles are drawn from destX, destY; the clip cuts off anything past w and h.
        for (int x = 0; x < w; x += imgW) {
            for (int y = 0; y < h; y += imgH) {
                g.drawImage(image, destX + x, destY + y,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }
}

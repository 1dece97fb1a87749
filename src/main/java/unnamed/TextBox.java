package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Multi-paged, scrollable text display component.
 * <p>
 * Supports inline {@code <img>imageId.x.y.w.h</img>} sprites,
 * {@code <p>} page breaks and {@code <br>} line breaks.
 * <p>
 * Keys: 2/8 scroll within a page, 4/6 switch pages, 5 closes the box.
 * In auto-scroll mode the text scrolls up by itself and moves through
 * the pages, removing the box after the last one.
 */
public final class TextBox extends Component {

    /** Background fill mode: 2 = solid color, 1 = tiled image */
    public int backgroundMode                   = 0;
    /** Whether to draw a border rectangle around the text area */
    public boolean showBorder                   = false;
    /** Internal padding (left, right, top, bottom) in pixels */
    public int paddingLeft                      = 5;
    public int paddingRight                     = 5;
    public int paddingTop                       = 5;
    public int paddingBottom                    = 5;
    /** Color values for text and border */
    public int textColor, borderColor           = 0;
    /** Background fill color (used when backgroundMode == 2) */
    public int backgroundColor                  = 0;

    /** Raw text content */
    private String text;

    /** Wrapped text of each page, lines terminated by '\n' */
    private String[] pages;
    /** Auto-scroll speed in pixels per second */
    private int scrollSpeed;
    /** Current page index (0-based) */
    private int pageIndex                       = 0;

    /** Current vertical scroll offset (pixels, negative = scrolled down) */
    private int scrollOffset;
    /** Game screen providing line height and text drawing */
    public CakeGame owner;
    /** The font for text rendering and measurement */
    public Font font;
    /** Text pixel width measurer (backed by font + textColor) */
    public TextMeasurer measurer;

    /** System time (ms) of the last scroll tick */
    private long lastTime;

    /** Auto-scroll mode: the text scrolls up by itself */
    private boolean autoScroll                  = false;
    /** In auto-scroll mode, keeps the normal key navigation enabled */
    private boolean keysInAutoScroll            = false;
    /** Draw lines cut off at the top or bottom; disables key scrolling */
    private boolean allowPartialLines           = false;
    /** Rendered height of each line of the current page */
    private int[] lineHeights;

    /**
     * Creates a new text box.
     *
     * @param owner the CakeGame this box belongs to
     */
    public TextBox(CakeGame owner) {
        this.owner = owner;
        this.font = Font.getDefaultFont();
        this.measurer = new FontMeasure(font, textColor);
    }

    /**
     * Re-wraps the current text with the latest measurer and font.
     * Call after changing {@link #font} to re-flow the text to a
     * new available width.
     */
    public final void refresh() {
        setText(text);
        showPage(pageIndex);
    }

    /**
     * Called every frame by the engine.
     * <p>
     * In auto-scroll mode, scrolls the text up over time. When the text
     * has scrolled completely out of the box, either advances to the
     * next page or removes itself.
     */
    public final void onShow() {
        if (!autoScroll) {
            // Auto-scroll is off
            return;
        }

        // Scroll the text up according to the elapsed time
        int delta = (int) (System.currentTimeMillis() - lastTime);
        // Integer division drops fractions; lastTime only advances when at least one pixel moved,
        // so slow speeds still accumulate time.
        int moved = delta * scrollSpeed / 1000;
        if (moved > 0) {
            scrollOffset -= moved;
            lastTime = System.currentTimeMillis();
        }

        // Bottom of the last line
        int lastVisible = scrollOffset;
        for (int i = 0; i < lineHeights.length; i++) {
            lastVisible += lineHeights[i];
        }

        // The page is done once the bottom of its last line passes above the top of the text area.
        if (lastVisible < 0) {
            if (pageIndex < pages.length - 1) {
                // More pages: advance to the next one
                showPage(pageIndex + 1);
            } else {
                // End of text: remove this box
                autoScroll  = false;
                pageIndex   = 0;
                // Line heights are rebuilt for page 0 so the box is ready if it is shown again.
                lineHeights = computeLineHeights(pages[pageIndex]);
                scrollOffset = 0;
                super.owner.engine.removeSprite(this);
            }
        }
    }

    /**
     * Switches to the given page and recomputes its line heights.
     * <p>
     * In auto-scroll mode the page starts below the text area,
     * otherwise it starts at the top.
     *
     * @param page zero-based page index
     */
    private void showPage(int page) {
        pageIndex = page;

        lineHeights = computeLineHeights(pages[pageIndex]);
        // In auto-scroll the page starts just below the visible text, so it scrolls in from the
        // bottom.
        scrollOffset = autoScroll ? (height - paddingBottom) : 0;
    }

    /**
     * Renders the text box to the given graphics context.
     * <p>
     * Skips lines outside the visible region.
     * Splits each line at {@code <img>} tags, drawing text segments
     * via {@link CakeGame#drawText} and sprites via {@link ImageUtils#drawSprite}.
     *
     * @param g Graphics context
     */
    public final void paint(Graphics g) {
        if (pages == null) return;

        // Each text segment is centred vertically in its line: (line height - base line height) /
        // 2.
        final int bottom = owner.lineHeight;
        int textAreaWidth  = width - paddingLeft - paddingRight;
        int textAreaHeight = height - paddingTop - paddingBottom;

        // Fill background: solid color or tiled image
        if (backgroundMode == 2) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, width, height);
        } else if (backgroundMode == 1) {
            ImageUtils.fillSemi(g, 0, 0, width, height);
        }

        // Draw border rectangle
        if (showBorder) {
            g.setColor(borderColor);
            g.drawRect(paddingLeft, paddingTop, textAreaWidth, textAreaHeight);
        }

        // Clip to text area
        g.setClip(paddingLeft, paddingTop, textAreaWidth, textAreaHeight);
        // After the translate, 0,0 is the top-left of the text area, and lineY counts from there.
        g.translate(paddingLeft, paddingTop);
        g.setColor(textColor);
        g.setFont(font);

        String page = pages[pageIndex];

        // Vertical scroll position
        int lineY = scrollOffset;

        // Walk through each pre-computed line within the page
        int lineStart = 0;
        int newlinePos = page.indexOf('\n', 0);
        for (int lineNum = 0; lineNum < lineHeights.length; lineNum++) {
            // Every wrapped line ends in '\n', so newlinePos is valid for each of
            // lineHeights.length lines.
            String line = page.substring(lineStart, newlinePos);
            lineStart = newlinePos + 1;
            newlinePos = page.indexOf('\n', lineStart);

            int lineEnd = lineY + lineHeights[lineNum];

            // Skip lines that start above the visible area, unless partial lines are allowed
            if (lineEnd < 0 || (lineY < 0 && !allowPartialLines)) {
                lineY = lineEnd;
                continue;
            }

            // Stop at the first line that does not fit below the visible area
            if (lineY > textAreaHeight ||
                    (lineEnd > textAreaHeight && !allowPartialLines)) {
                break;
            }

            // Render the line, handling <img> inline sprites
            int drawX = 0;
            int textStart = 0;
            int imgStart = line.indexOf("<img>");

            while (imgStart != -1) {
                // Draw any text before the <img> tag
                if (textStart < imgStart) {
                    String before = line.substring(textStart, imgStart);
                    CakeGame.drawText(g, before, drawX, lineY + (lineHeights[lineNum] - bottom) / 2, owner.fontImage);
                    drawX += CakeGame.measureText(before);
                    measurer.measure(before);
                }

                // Parse the sprite definition between <img> and </img>
                int imgEnd = line.indexOf("</img>", imgStart + 5);
                int[] spriteRectXYWH = ImageUtils.parseRect(
                        line.substring(imgStart + 5, imgEnd));
                // Sprites are aligned to the line top, while text is centred in the line.
                ImageUtils.drawSprite(g, line.substring(imgStart + 5, imgEnd), drawX, lineY);
                int spriteWidth = spriteRectXYWH[3];
                drawX += spriteWidth;
                // Six is the length of "</img>", and five of "<img>".
                textStart = imgEnd + 6;
                imgStart = line.indexOf("<img>", textStart);
            }

            // Draw any remaining text after the last <img> tag
            if (textStart != line.length()) {
                CakeGame.drawText(g, line.substring(textStart), drawX,
                        lineY + (lineHeights[lineNum] - bottom) / 2, owner.fontImage);
            }
            lineY += lineHeights[lineNum];
        }

        // Undo the translation
        g.translate(-paddingLeft, -paddingTop);
    }

    /**
     * Loads the text box layout and content from a binary resource (resId).
     * <p>
     * Format: background color, mode, a skipped string, padding (4 bytes),
     * font descriptor (3 bytes: face/style/size), text color (4 bytes),
     * then the full text content as a UTF string.
     *
     * @param resId resource ID
     * @throws IOException if the resource cannot be read
     */
    public final void load(int resId) throws IOException {
        ResourceLoader loader = new ResourceLoader(resId);
        DataInputStream stream = loader.open();
        backgroundColor = stream.readInt();
        backgroundMode = stream.readByte();
        stream.readUTF();
        paddingLeft = stream.readByte();
        paddingRight = stream.readByte();
        paddingTop = stream.readByte();
        paddingBottom = stream.readByte();
        byte fontFace = stream.readByte();
        byte fontStyle = stream.readByte();
        byte fontSize = stream.readByte();
        textColor = stream.readInt();
        font = Font.getFont(fontFace, fontStyle, fontSize);
        String newText = stream.readUTF();
        measurer = new FontMeasure(font, textColor);
        setText(newText);
    }

    /**
     * Stores the input text, splits it at {@code <p>} boundaries
     * into pages, and wraps each page's text to fit the box width.
     * <p>
     * Each line is terminated with {@code \n} in the output. After all
     * pages are built, positions to page 0.
     *
     * @param newText the raw text with {@code <p>} page breaks and {@code <br>} line breaks
     */
    private void setText(String newText) {
        text = newText;
        Vector pageVec = new Vector();
        int pos = 0;
        int pageBreak = text.indexOf("<p>");
        while (pageBreak != -1) {
            String segment = text.substring(pos, pageBreak);
            pageVec.addElement(wrapLines(segment));
            pos = pageBreak + 3;
            pageBreak = text.indexOf("<p>", pos);
        }
        pageVec.addElement(wrapLines(text.substring(pos)));
        pages = new String[pageVec.size()];
        for (int i = 0; i < pageVec.size(); i++) {
            pages[i] = (String) pageVec.elementAt(i);
        }
        pageIndex = 0;
        scrollOffset = 0;
        // Positions always go back to page 0, and so does refresh: the gallery rewinds the box
        // with it and then pages forward.
        lineHeights = computeLineHeights(pages[0]);
    }

    /**
     * Returns a bit set of the navigation actions currently possible:
     * 2 = previous page, 4 = next page, 8 = scroll up, 16 = scroll down.
     *
     * @return OR of the available action bits
     */
    private int navFlags() {
        int flags = 0;

        // Previous page: not on the first page and not auto-scrolling
        if (pageIndex > 0 && !autoScroll) {
            // Bits 2, 4, 8 and 16 are independent; keys test them with masks.
            flags = 2;
        }

        // Next page: more pages exist, unless auto-scrolling with navigation enabled
        if (pageIndex < pages.length - 1 && !(autoScroll && keysInAutoScroll)) {
            flags |= 4;
        }

        // Scroll up: scrolled down from the top
        if (scrollOffset < 0 && !autoScroll) {
            flags |= 8;
        }

        // Scroll down: content extends below the text area
        int currentBottom = scrollOffset;
        for (int i = 0; i < lineHeights.length; i++) {
            currentBottom += lineHeights[i];
        }
        // Compared with the text-area height, so a page that fits exactly offers no scroll down.
        if (currentBottom > height - paddingTop - paddingBottom && !autoScroll) {
            flags |= 16;
        }
        return flags;
    }

    /**
     * Handles a key press to navigate the text.
     * <p>
     * In auto-scroll mode without key navigation, any key only
     * advances to the next page.
     * <p>
     * Otherwise: 2/8 scroll within the current page, 4/6 switch pages,
     * 5 returns to the first page and removes the box.
     *
     * @param key the key code ('2', '4', '5', '6', '8')
     */
    public final void handleKey(int key) {
        int flags = navFlags();

        // Auto-scroll without key navigation: only advance the page
        if (autoScroll && !keysInAutoScroll) {
            if ((flags & 4) != 0) {
                showPage(pageIndex + 1);
            }
            return;
        }

        // Key codes 50, 52, 53, 54, 56 are the characters '2', '4', '5', '6', '8'.
        if (key == 53) {
            // Key 5: go to page 0, reset and remove this box
            pageIndex    = 0;
            lineHeights  = computeLineHeights(pages[pageIndex]);
            scrollOffset = 0;
            super.owner.engine.removeSprite(this);
            return;
        } else if (key == 56) {
            // Key 8: scroll down by one text area height
            if ((flags & 16) == 0 || allowPartialLines) {
                return;
            }
            // Scrolls one area height but snaps to whole lines, stopping before going past the
            // target.
            scrollOffset = offsetForHeight(
                    scrollOffset - (height - paddingTop - paddingBottom),
                    true);
            return;
        } else if (key == 50) {
            // Key 2: scroll up by one text area height
            if ((flags & 8) == 0 || allowPartialLines) {
                return;
            }
            // Scrolling back may stop past the target so the result is still line-aligned.
            scrollOffset = offsetForHeight(
                    scrollOffset + (height - paddingTop - paddingBottom),
                    false);
            return;
        } else if (key == 52) {
            // Key 4: go to previous page
            if ((flags & 2) == 0) {
                return;
            }
            showPage(pageIndex - 1);
            return;
        } else if (key == 54) {
            // Key 6: go to next page
            if ((flags & 4) == 0) {
                return;
            }
            showPage(pageIndex + 1);
            return;
        }
    }

    /**
     * Word-wraps a page of text to fit within the box width.
     * <p>
     * Handles {@code <br>} as a line break. Splits words that are too
     * long character by character. Appends {@code \n} after each line.
     *
     * @param text the raw page text (may contain {@code <br>} and {@code <img>} tokens)
     * @return wrapped string with {@code \n} line terminators
     */
    private String wrapLines(String text) {
        int contentWidth = width - paddingLeft - paddingRight;

        // Horizontal space remaining on the current line (minus a 4px margin)
        int lineWidth = contentWidth - 2 - 2;

        StringBuffer output = new StringBuffer();

        int tokenStart;
        char nextChar;
        int tokenWidth;

        for (int pos = 0; pos < text.length();) {
            // Handle <br> as a line break
            if (text.startsWith("<br>", pos)) {
                output.append('\n');
                lineWidth = contentWidth - 2 - 2;
                pos += 4;
                continue;
            }

            // Handle <img>...</img> inline as one unbreakable item
            if (text.startsWith("<img>", pos)) {
                int endTag = text.indexOf("</img>", pos + 5);
                int[] r = ImageUtils.parseRect(text.substring(pos + 5, endTag));
                tokenWidth = r[3];
                // An image wider than a whole line is still placed, so lineWidth can go negative.
                if (tokenWidth > lineWidth) {
                    output.append('\n');
                    lineWidth = contentWidth - 2 - 2;
                }
                lineWidth -= tokenWidth;
                output.append(text.substring(pos, endTag + 6));
                pos = endTag + 6;
                continue;
            }

            // Scan to the end of the word: a space, a tag or a CJK character ends it
            tokenStart = pos;
            nextChar = '\0';
            do {
                pos++;
            } while (pos < text.length() && (nextChar = text.charAt(pos)) != ' ' && nextChar != '<'
                    && (nextChar < '\u4e00' || nextChar > '\u9fbf'));
            tokenWidth = CakeGame.measureText(text.substring(tokenStart, pos));

            // If the whole word doesn't fit on this line, start a new one
            if (tokenWidth > lineWidth) {
                output.append('\n');
                lineWidth = contentWidth - 2 - 2;
            }

            // Character-wrap: break long words character by character
            while (lineWidth < tokenWidth) {
                int charWidth = CakeGame.measureText(text.substring(tokenStart, tokenStart + 1));
                tokenWidth -= charWidth;
                lineWidth -= charWidth;
                if (lineWidth < 0) {
                    output.append('\n');
                    lineWidth = contentWidth - 2 - 2 - charWidth;
                }
                output.append(text.charAt(tokenStart));
                tokenStart++;
            }
            lineWidth -= tokenWidth;
            output.append(text.substring(tokenStart, pos));

            // Append the space that ended the word
            if (nextChar == ' ') {
                pos++;
                output.append(' ');
                lineWidth -= CakeGame.measureText(" ");
            }
        }
        // The final '\n' ensures the last line is counted by computeLineHeights and paint.
        output.append('\n');
        return output.toString();
    }

    /**
     * 计算一行的渲染高度：基础行高与行内 {@code <img>} 标签高度中的最大值。
     *
     * @param line 含有可能 {@code <img>} 标签的行
     * @return 行的渲染高度（至少为基础行高）
     */
    private int maxImageHeight(String line) {
        int h = owner.lineHeight;

        int imgStart = line.indexOf("<img>");
        while (imgStart != -1) {
            int imgEnd = line.indexOf("</img>", imgStart + 5);
            int[] r = ImageUtils.parseRect(
                    line.substring(imgStart + 5, imgEnd));
            // Index 4 is the last field of imageId.x.y.w.h, the slice height.
            int rh = r[4]; // 高度字段
            if (rh > h) h = rh;
            imgStart = line.indexOf("<img>", imgEnd + 6);
        }
        return h;
    }

    /**
     * 计算页面文本的每行渲染高度。
     * <p>
     * 按 {@code \n} 拆分，每行独立调用 {@link #maxImageHeight}。
     *
     * @param page 当前页的完整文本（含 {@code \n} 分隔符）
     * @return 每行高度数组，长度 = 行数
     */
    private int[] computeLineHeights(String page) {
        Vector heights = new Vector();
        int pos = 0;
        int newlinePos = page.indexOf('\n', pos);
        while (newlinePos != -1) {
            String aline = page.substring(pos, newlinePos);
            pos = newlinePos + 1;
            newlinePos = page.indexOf('\n', pos);

            int h = maxImageHeight(aline);
            heights.addElement(new Integer(h));
        }
        int[] result = new int[heights.size()];
        for (int i = 0; i < heights.size(); i++) {
            result[i] = ((Integer) heights.elementAt(i)).intValue();
        }
        return result;
    }

    /**
     * 计算按整行对齐的滚动偏移量。
     * <p>
     * 从 offset=0 开始逐行减去 lineHeights，直到偏移量不再大于 maxHeight。
     * 当 requireTopClear=true 时，若再减一行会小于 maxHeight 则提前停止，
     * 即结果不会越过 maxHeight。
     *
     * @param maxHeight       目标滚动偏移量
     * @param requireTopClear 是否不允许越过目标偏移量
     * @return 对齐后的滚动偏移量（0 或负值）
     */
    private int offsetForHeight(int maxHeight, boolean requireTopClear) {
        int offset = 0;
        int lineIdx = 0;
        // Whole lines are subtracted until the offset reaches maxHeight; with lines of 20 and
        // target -50, this gives -40 when top-clear and -60 otherwise.
        while (lineIdx < lineHeights.length && offset > maxHeight) {
            int newOffset = offset - lineHeights[lineIdx];
            if (newOffset < maxHeight && requireTopClear) {
                break;
            }
            offset = newOffset;
            lineIdx++;
        }
        return offset;
    }
}

/*
 * Handles an optional promotional menu entry and a paged viewer. loadConfig reads an id string and
 * a one-digit mode from the "/mi" resource; mode 0 also takes a URL from the eighth line of
 * "/config", and any other value or failure leaves the feature off (mode -1). updateItem puts one
 * entry into the menu, and handleAction opens a URL for it. In the viewer, loadPage computes the
 * static layout fields for the current page. scrollText, paintPage and the softkey drawing all
 * read those fields, and handleKey cycles pageIndex and requests a reload.
 */
package unnamed;

import hg.HG;

import java.io.DataInputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MoreGames {
    /**
     * A mode of -1 turns the feature off: updateItem returns without inserting anything.
     */
    private int appId, mode = -1;
    private String url;
    
    private int pageCount, pageIndex;
    private String[] pageTexts;
    private String[] pageLinks;

    public static Image softkeyIcons;
    public static int softkeyWidth, softkeyHeight;
    
    public static Image pageImage;
    public static int pageImageWidth, pageImageHeight, pageImageX, pageImageY;
    public static int fontIndex;
    public static int textTop;
    public static int textLeft;
    public static int textWidth;
    public static int textHeight;
    private static int scrollDelay;
    
    // Page URLs used in mode 2
    public static String[] pageUrls;
    
    public static Image backgroundImage;
    public static int backgroundWidth;
    
    public static String[] lines;
    public static int scrollOffset;
    private int[] colors;

    public final void loadConfig() {
        java.io.DataInputStream stream = null;
        try {
            stream = new java.io.DataInputStream(Utils.openStream("/mi"));
            String idStr = Menu.readString(stream);
            // An empty id in the resource falls back to a stored string.
            if (idStr.length() == 0) {
                idStr = Utils.getString(243);
            }
            this.appId = Utils.parseInt(idStr, false);
            
            // Converts an ASCII digit to its value, so '2' (50) gives 2. At end of stream read()
            // returns -1, which gives -49 and falls to the default branch.
            this.mode = stream.read() - 48;
            
            switch (mode) {
                case 0:
                    this.url = readUrlFromConfig("/config");
                    break;
                case 1:
                case 2:
                    break;
                default:
                    this.mode = -1;
                    break;
            }
        } catch (Exception ex) {
            // Any read or parse failure also leaves the feature off.
            this.mode = -1;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    public final Object getData() {
    	return null;
    }

    public final void updateItem(Menu menu) {
        if (mode == -1) {
            return;
        }
        int anchorIndex;
        
        switch (menu.state) {
            case 0x0:
                // Inserts at index 0 into an empty menu, otherwise at index 1. With 5 items, the
                // entry becomes the second one.
                anchorIndex = menu.itemCount;
                if (anchorIndex > 0) {
                    anchorIndex = 1;
                }
                // Mode 2 uses 0x2002 in the fifth slot; other modes use 0xb, the action that
                // handleAction passes to openPage.
                if (mode == 2) {
                    menu.insertItem(new int[]{0xca, 0x0, 0x0, this.appId,
                                              0x2002, 0x0}, anchorIndex);
                } else {
                    menu.insertItem(new int[]{0xca, 0x0, 0x0, this.appId,
                                              0xb, 0x0}, anchorIndex);
                }
                break;
            default:
            	break;
        }
    }

    public final boolean isAnimating() {
        return false;
    }

    public final void openPage(int index) {
    	if (mode == 2) {
    		// Only mode 2 picks a per-index URL. Other modes reuse url, which loadConfig assigns
    		// only in mode 0.
    		url = pageUrls[index];
    	}
    	Utils.openUrl(url);
    }

    public final void handleAction(int action, int value) {
        switch (action) {
            case 0xb:
                openPage(value);
                break;
            default:
            	break;
        }
    }
    
    private static String readUrlFromConfig(String path) {
		// A null or empty path gives null without opening anything.
		if (path == null || path.equals("")) return null;

		String result = null;

		InputStreamReader in = null;
		DataInputStream stream = null;

		try {
			stream = new DataInputStream(Utils.openStream(path));
			in = new InputStreamReader(stream);
			StringBuffer sb = new StringBuffer();
			int ibyte = 0;
			boolean found = false;
			// Counts lines from 1. A line is complete only when its '\n' arrives, so the eighth
			// line needs a trailing newline to be found.
			int nline = 1;

			// The URL is the eighth line of the file
			while (in.ready() && !found) {
				// always read byte by byte!
				ibyte = in.read();
				if (ibyte != -1) {
					sb.append((char) ibyte);

					// When the eighth newline arrives, the buffer holds that whole line and trim
					// drops the line ending. Earlier lines are cleared from the buffer. If fewer
					// than eight lines end in a newline, result stays null.
					if ((char) ibyte == '\n') {
						if (nline == 8) {
							found = true;
							result = sb.toString().trim();
						} else {
							sb.delete(0, sb.length());
							nline++;
						}
					}
				}
			}

		} catch (Exception ex) {
			// result is set only once the line is found, so a failure before that returns null.
			System.out.println(ex.toString() + "\n readUrlFromConfig");
		} finally {
			try {
				stream.close();
			} catch (Exception ex) {
			}
		}

		return result;
	}
	
    public final void loadPage() {
        // The softkey strip is loaded once and holds six icon cells side by side. A 120-pixel-wide
        // strip gives cells 20 pixels wide.
        if (softkeyIcons == null) {
            softkeyIcons = Menu.loadImage("softkeyicons.png");
            softkeyWidth = softkeyIcons.getWidth() / 0x6;
            softkeyHeight = softkeyIcons.getHeight();
        }
        // Page images are numbered from 1, so pageIndex 0 loads "game1.png".
        pageImage = Menu.loadImage("game" + (pageIndex + 1) + ".png");

        // The text column sits between the left and right softkey columns, which take one cell
        // width each.
        textWidth = Utils.screenWidth - softkeyWidth * 0x2;
        lines = Utils.wrapText(pageTexts[pageIndex], Utils.getFont(fontIndex),
                               textWidth);
        scrollOffset = 0x0;
        // scrollText subtracts 20 per call, so scrolling starts after 75 calls.
        scrollDelay = 1500;
        
        pageImageWidth = pageImage.getWidth();
        pageImageHeight = pageImage.getHeight();
        pageImageX = (Utils.screenWidth - pageImageWidth) / 0x2;
        pageImageY = 4;

        // Leaves a 4-pixel gap above and below the image: a 60-pixel image gives textTop 68. The
        // text area ends above the bottom softkey row.
        textTop = pageImageY * 0x2 + pageImageHeight;
        textLeft = softkeyWidth;
        textHeight = Utils.screenHeight - (textTop + softkeyHeight);
        
        HG.setStage(0x1);
    }

    public final void scrollText() {
        // scrollDelay counts down even while lines is null. Once it is at or below zero,
        // scrollOffset grows by one pixel per call, but only when the wrapped text is taller than
        // textHeight.
        if (lines == null || scrollDelay > 0x0) {
            scrollDelay -= 0x14;
        } else if (lines.length * Utils.lineHeight(fontIndex) > textHeight) {
            ++scrollOffset;
        }
    }

    public final boolean isFocusLocked() {
        return false;
    }

    public final boolean handleKey(int keyCode, boolean isRelease) {
        boolean handled = true;
        // Key releases count as handled, so they are never passed on.
        if (isRelease) {
            return handled;
        }
        switch (keyCode) {
            case 8:
                HG.setStage(0x0);
                HG.openScene(0x0);
                break;
                
            case 6:
                // The link action applies only when the page has a non-empty link; paintPage shows
                // icon 0 under the same condition.
                if (pageLinks[pageIndex] != null
                    && pageLinks[pageIndex].length() > 0) {

                    Utils.openUrl(pageLinks[pageIndex]);
                }
                break;

            // Cycles forward: with pageCount 3, index 2 wraps to 0.
            case 4:
                // Next page
                if (pageIndex < pageCount - 1) {
                    ++pageIndex;
                } else {
                    pageIndex = 0x0;
                }
                HG.startLoading(0x2, pageIndex, -0x1);
                break;

            // Cycles backward: index 0 wraps to pageCount - 1.
            case 3:
                // Previous page
                if (pageIndex > 0) {
                    --pageIndex;
                } else {
                    pageIndex = pageCount - 0x1;
                }
                HG.startLoading(0x2, pageIndex, -0x1);
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }

    public final void paintHint(Graphics g) {
    	Utils.fillBackground(g, 0);
        g.setColor(0xffffff);
        Utils.drawText(g, Utils.screenWidth / 2,
                       Utils.screenHeight / 2, Utils.getString(267),
                       0x1, 0x3, 0, -1, -1);
    }

    public final boolean isClipped() {
        return false;
    }

    public final void paintPage(Graphics g) {
    	if (colors == null) {
            return;
        }
        // Clear
        Utils.fillBackground(g, colors[0]);
        // The clip must be reset here because drawSoftkey leaves its last clip set.
        Utils.resetClip(g);

        if (pageImage == null) {
            return;
        }

        // Anchor 0x14 is TOP|LEFT.
        g.drawImage(pageImage, pageImageX, pageImageY, 0x14);

        // Draw body text
        g.setClip(textLeft, textTop, textWidth, textHeight);
        g.setColor(colors[1]);
        Utils.setFont(g, fontIndex);
        
        int fontHeight = Utils.lineHeight(fontIndex);
        int drawTotal = fontHeight * lines.length > textHeight
                            // Scrolling text wraps around after two blank lines
                            ? lines.length + 0x2
                            // Fits on screen
                            : lines.length;
        int drawY = textTop - (scrollOffset % fontHeight); 
        int drawIndex = (scrollOffset / fontHeight) % drawTotal;

        // Draws one full cycle of rows; the clip hides the rows below the text area. Each line is
        // centered on the whole screen width, not on the text column.
        for (int i = 0x0; i < drawTotal; i++) {
            if (drawIndex < lines.length) {
                g.drawString(lines[drawIndex],
    						 (Utils.screenWidth - Utils.stringWidth(
                                lines[drawIndex], Utils.getFont(fontIndex))) / 2,
                             drawY, 0x14);
            }
            drawY += fontHeight;
            ++drawIndex;
            if (drawIndex >= drawTotal) {
                drawIndex = 0x0;
            }
        }

	// Icons 5 and 4 sit at mid-height on the left and right edges; icon 1 sits at the bottom
	// right.
	drawSoftkey(g, 0x5, 0x0, (Utils.screenHeight - softkeyHeight) / 0x2, 0x14);
    	drawSoftkey(g, 0x4, Utils.screenWidth - softkeyWidth,
                    (Utils.screenHeight - softkeyHeight) / 0x2, 0x14);
        
	if (pageLinks[pageIndex] != null && pageLinks[pageIndex].length() > 0) {
            drawSoftkey(g, 0x0, 0x0, Utils.screenHeight - softkeyHeight, 0x14);
        }
        drawSoftkey(g, 0x1, Utils.screenWidth - softkeyWidth,
                    Utils.screenHeight - softkeyHeight, 0x14);
    }

    /**
     * Draws one cell of the icon strip. The strip is shifted left by icon cells, so icon 4 at
     * 20 pixels wide lands at x - 80. The clip stays set for the caller.
     */
    private static void drawSoftkey(Graphics g, int icon, int x, int y,
                                    int anchor) {
        // Without a loaded strip nothing is drawn and the clip stays unchanged.
        if (softkeyIcons != null) {
            g.setClip(x, y, softkeyWidth, softkeyHeight);
            g.drawImage(softkeyIcons, x - icon * softkeyWidth, y, anchor);
	}
    }

    public final boolean paintBackground(Graphics g) {
    	if (colors == null) {
            return false;
        }
        Utils.fillBackground(g, colors[2]);
        // Returns false whether or not it painted.
        return false;
    }

    public final boolean paintOverlay(Graphics g, Menu menu) {
    	if (backgroundImage == null) {
            return false;
        }
        g.drawImage(backgroundImage, (Utils.screenWidth - backgroundWidth) / 0x2,
                    0x0, 0x14);
        
    	drawSoftkey(g, 0x5, 0x0, (Utils.screenHeight - softkeyHeight) / 0x2, 0x14);
    	drawSoftkey(g, 0x4, Utils.screenWidth - softkeyWidth,
                    (Utils.screenHeight - softkeyHeight) / 0x2, 0x14);
        drawSoftkey(g, 0x0, 0x0, Utils.screenHeight - softkeyHeight, 0x14);
        drawSoftkey(g, 0x1, Utils.screenWidth - softkeyWidth,
                    Utils.screenHeight - softkeyHeight, 0x14);

        // Icon 2 shows only when an item exists above the selection, and icon 3 only when one
        // exists below it. Selection 0 hides icon 2, and the last item hides icon 3.
        int index = menu.selected;
        if (index > 0x0) {
            drawSoftkey(g, 0x2, Utils.screenWidth / 0x2 - softkeyWidth,
                        Utils.screenHeight - softkeyHeight, 0x14);
    	}
        if (index < menu.itemCount - 0x1) {
            drawSoftkey(g, 0x3, Utils.screenWidth / 0x2,
                        Utils.screenHeight - softkeyHeight, 0x14);
	}

        return false;
    }
}

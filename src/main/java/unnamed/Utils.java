package unnamed;

import hg.HG;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared static helpers: drawing, texts, colours and fonts from the packs, fixed-point math,
 * random numbers, the record stores, sound and the licence flag.
 */
public final class Utils {

	public static int screenWidth;
	public static int screenHeight;

	/** The licence flag: true once the activation client reports the product activated. */
	public static boolean compactLayout;
	/** Games playable while not activated, by their menu texts 222, 219, 217 and 218. */
	public static boolean showHelp, showBack, showDown, showUp;
	public static boolean dialogOpen, menuOpen;

	/** Eleven ints per sound, shared with SoundPlayer. */
	public static int[] soundTable;
	public static int soundCount;
	private static SoundPlayer player;

	private static Hashtable texts = new Hashtable();
	private static Vector runtimeTexts = new Vector();
	private static int[] colors = new int[0];
	private static Font[] fonts = new Font[0];
	/** Per image id: frame width, frame height, frames, unused, anchor, x offset, y offset. */
	private static int[][] info = new int[0][];
	private static Image[] images = new Image[0];

	private static final int[] SIN = new int[256];
	private static Random random = new Random();
	private static int[] savedClip = new int[4];

	private static int writerRecord = -1;
	private static ByteArrayOutputStream writerBuffer;

	static {
		for (int i = 0; i < 256; i++) {
			SIN[i] = (int) (Math.sin(i * Math.PI / 128) * 65536);
		}
	}

	private Utils() {
	}

	// Loading

	public static void initialize() {
		random = new Random(System.currentTimeMillis());
	}

	/** Reads "/gt" (texts), "/c" (colours 0xRRGGBB) or "/f" (fonts face,style,size). */
	public static void loadPack(String name) throws java.io.IOException {
		Hashtable table = readTable(name);
		if (name.equals("/gt")) {
			texts = table;
			return;
		}
		int size = maxKey(table) + 1;
		if (name.equals("/c")) {
			colors = new int[size];
		} else {
			fonts = new Font[size];
		}
		for (java.util.Enumeration e = table.keys(); e.hasMoreElements();) {
			Integer id = (Integer) e.nextElement();
			String value = (String) table.get(id);
			if (name.equals("/c")) {
				colors[id.intValue()] = Integer.parseInt(value.substring(2), 16);
			} else {
				int[] v = numbers(value);
				fonts[id.intValue()] = Font.getFont(v[0], v[1], v[2]);
			}
		}
	}

	/** Image info from "/gi" (frames,anchor[,dx,dy]); image id n is "/g<n>.png", frames side by side. */
	public static void loadGraphics() throws java.io.IOException {
		Hashtable table = readTable("/gi");
		int size = maxKey(table) + 1;
		info = new int[size][];
		images = new Image[size];
		for (int id = 0; id < size; id++) {
			String value = (String) table.get(new Integer(id));
			HG.setLoadProgress(id * 66 / size);
			if (value == null) {
				continue;
			}
			int[] v = numbers(value);
			try {
				images[id] = Image.createImage("/g" + id + ".png");
			} catch (Exception e) {
				continue;
			}
			info[id] = new int[] {images[id].getWidth() / v[0], images[id].getHeight(), v[0], 0, v[1],
					v.length > 2 ? v[2] : 0, v.length > 3 ? v[3] : 0};
		}
	}

	/** The sound table from "/st" (flags,format,option,preload); sound n is "/snd<n>.mid". */
	public static void loadAudio() throws java.io.IOException {
		Hashtable table = readTable("/st");
		soundCount = maxKey(table) + 1;
		soundTable = new int[soundCount * 11];
		for (int id = 0; id < soundCount; id++) {
			String value = (String) table.get(new Integer(id));
			int[] v = value == null ? new int[] {-1, 0, -1, 0} : numbers(value);
			soundTable[id * 11] = 1;
			soundTable[id * 11 + 1] = v[0];
			soundTable[id * 11 + 2] = v[1];
			soundTable[id * 11 + 7] = v[2];
			soundTable[id * 11 + 9] = v[3];
		}
		player = new SoundPlayer();
		player.refreshPlayers();
	}

	/** The licence flag is known before the first text is shown. */
	public static void loadResources() {
		stopAll();
	}

	/** A new loading mode starts without the sounds of the last one. */
	public static void prepareLoading() {
		stopAllSounds();
	}

	// Every image and sound is loaded at start, so the per-mode groups, flags and buffers that
	// the loading modes select need no further work.

	public static void resetLayout() {
	}

	public static void addPiece(int group) {
	}

	public static void setFlag(int mask, boolean on) {
	}

	public static void setReady(boolean ready) {
	}

	public static void createBuffer() {
	}

	public static void resetClock() {
	}

	public static InputStream openStream(String path) {
		return Utils.class.getResourceAsStream(path);
	}

	public static void openUrl(String url) {
		try {
			if (url != null) {
				HG.instance.platformRequest(url);
			}
		} catch (Exception e) {
		}
	}

	private static Hashtable readTable(String name) throws java.io.IOException {
		InputStream in = openStream(name);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			bytes.write(b);
		}
		in.close();
		String text = new String(bytes.toByteArray(), "UTF-8");
		Hashtable table = new Hashtable();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1) {
				end = text.length();
			}
			String line = text.substring(start, end);
			start = end + 1;
			int tab = line.indexOf('\t');
			if (line.startsWith("#") || tab == -1) {
				continue;
			}
			table.put(Integer.valueOf(line.substring(0, tab).trim()), replace(line.substring(tab + 1), "\\n", "\n"));
		}
		return table;
	}

	private static int maxKey(Hashtable table) {
		int max = -1;
		for (java.util.Enumeration e = table.keys(); e.hasMoreElements();) {
			max = Math.max(max, ((Integer) e.nextElement()).intValue());
		}
		return max;
	}

	private static int[] numbers(String list) {
		Vector parts = new Vector();
		int start = 0;
		int comma;
		while ((comma = list.indexOf(',', start)) != -1) {
			parts.addElement(list.substring(start, comma));
			start = comma + 1;
		}
		parts.addElement(list.substring(start));
		int[] values = new int[parts.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = Integer.parseInt(((String) parts.elementAt(i)).trim());
		}
		return values;
	}

	private static String replace(String s, String from, String to) {
		int i;
		while ((i = s.indexOf(from)) != -1) {
			s = s.substring(0, i) + to + s.substring(i + from.length());
		}
		return s;
	}

	// Images

	public static void drawSprite(Graphics g, int x, int y, int id) {
		drawSprite(g, x, y, id, 0);
	}

	/** frame is a cell index, or 0x4000|k for a fixed frame, drawn as the image's first cell. */
	public static void drawSprite(Graphics g, int x, int y, int id, int frame) {
		if (id < info.length && info[id] != null) {
			drawCell(g, x + info[id][5], y + info[id][6], id, frame, info[id][4]);
		}
	}

	public static void drawCheckbox(Graphics g, int x, int y, int id, int frame, int anchor) {
		drawCell(g, x, y, id, frame, anchor);
	}

	/** Draws one cell of image id with this anchor. */
	private static void drawCell(Graphics g, int x, int y, int id, int frame, int anchor) {
		int[] in;
		if (id >= info.length || (in = info[id]) == null) {
			return;
		}
		int cell = (frame & 0x4000) != 0 ? 0 : frame % in[2];
		g.drawRegion(images[id], cell * in[0], 0, in[0], in[1], 0, x, y, anchor);
	}

	/** Draws value in decimal from the digit cells 0-9 of image digitsId. */
	public static void drawNumber(Graphics g, int x, int y, int value, int anchor, int digitsId) {
		String digits = String.valueOf(value);
		int w = imageWidth(digitsId);
		int h = imageHeight(digitsId);
		x -= (anchor & Graphics.HCENTER) != 0 ? digits.length() * w / 2 : (anchor & Graphics.RIGHT) != 0 ? digits.length() * w : 0;
		y -= (anchor & Graphics.VCENTER) != 0 ? h / 2 : (anchor & Graphics.BOTTOM) != 0 ? h : 0;
		for (int i = 0; i < digits.length(); i++) {
			drawCell(g, x + i * w, y, digitsId, digits.charAt(i) - '0', Graphics.TOP | Graphics.LEFT);
		}
	}

	public static int imageWidth(int id) {
		return imageInfo(id, 0);
	}

	public static int imageWidth(int id, int frame) {
		return imageInfo(id, 0);
	}

	public static int imageHeight(int id) {
		return imageInfo(id, 1);
	}

	public static int imageHeight(int id, int frame) {
		return imageInfo(id, 1);
	}

	/** Field 0 width, 1 height, 2 frame count, 4 anchor, 5/6 draw offset of image id. */
	public static int imageInfo(int id, int field) {
		return id < info.length && info[id] != null ? info[id][field] : 0;
	}

	/** Tiles image id over the box. */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int id) {
		saveClip(g);
		g.clipRect(x, y, w, h);
		for (int dy = 0; dy < h; dy += imageHeight(id)) {
			for (int dx = 0; dx < w; dx += imageWidth(id)) {
				drawCell(g, x + dx, y + dy, id, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
		restoreClip(g);
	}

	public static void drawMenuFrame(Graphics g, Menu m) {
		drawPanel(g, m.innerLeft - 5, m.innerTop - 5, m.innerWidth + 10, m.innerHeight + 10, 80);
	}

	public static void fillBackground(Graphics g, int rgb) {
		g.setColor(rgb);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/** Dims the box with the current colour at half strength. */
	public static void fillArea(Graphics g, int x, int y, int w, int h) {
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = 0x80000000 | (g.getColor() & 0xFFFFFF);
		}
		for (int j = 0; j < h; j++) {
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
		}
	}

	public static void resetClip(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public static void saveClip(Graphics g) {
		savedClip = new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
	}

	public static void restoreClip(Graphics g) {
		g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
	}

	/** Narrows the clip to the box. */
	public static void clipTo(Graphics g, int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
	}

	/** Keeps where and how the selected menu text is drawn, reusing old. */
	public static int[] buildCache(int[] old, String text, int font, int x, int midY, int w, int h, int align,
			int mode, int c1, int c2) {
		int[] view = old != null ? old : new int[8];
		view[0] = x;
		view[1] = midY;
		view[2] = w;
		view[3] = h;
		view[4] = align;
		view[5] = mode;
		view[6] = c1;
		view[7] = c2;
		return view;
	}

	public static void drawCached(Graphics g, int[] view, String text, int font) {
		g.setClip(view[0], view[1] - view[3] / 2, view[2], view[3]);
		if (stringWidth(text, getFont(font)) < view[2]) {
			drawText(g, view[0] + ((view[4] & 1) != 0 ? view[2] / 2 : 0), view[1], text, font, view[4], view[5], view[6], view[7]);
		} else {
			drawText(g, view[0], view[1], text, font, 6, view[5], view[6], view[7]);
		}
	}

	// Texts, fonts and colours

	/** Text id from "/gt", or a string registered by codeOf; never null. */
	public static String getString(int id) {
		Object text = texts.get(new Integer(id));
		if (text == null && id >= 0x20000 && id - 0x20000 < runtimeTexts.size()) {
			text = runtimeTexts.elementAt(id - 0x20000);
		}
		return text == null ? "" : (String) text;
	}

	/** Registers a string built at run time and returns the text id getString gives it back by. */
	public static int codeOf(String s) {
		int index = runtimeTexts.indexOf(s);
		if (index == -1) {
			index = runtimeTexts.size();
			runtimeTexts.addElement(s);
		}
		return 0x20000 + index;
	}

	/** A decimal number given as text; flag is false at every caller. */
	public static int parseInt(String s, boolean flag) {
		return Integer.parseInt(s.trim());
	}

	/** Replaces each %key% whose key is a String key of vars by its value. */
	public static String formatText(String s, Hashtable vars) {
		StringBuffer out = new StringBuffer();
		int i = 0;
		while (i < s.length()) {
			int end = s.indexOf('%', i + 1);
			Object value;
			if (s.charAt(i) == '%' && end != -1 && (value = vars.get(s.substring(i + 1, end))) != null) {
				out.append(value);
				i = end + 1;
			} else {
				out.append(s.charAt(i++));
			}
		}
		return out.toString();
	}

	/** Word-wraps to width pixels; '\n' also breaks a line. */
	public static String[] wrapText(String s, Font f, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (start <= s.length()) {
			int end = s.indexOf('\n', start);
			if (end == -1) {
				end = s.length();
			}
			String line = "";
			int i = start;
			while (i < end) {
				int space = s.indexOf(' ', i);
				if (space == -1 || space > end) {
					space = end;
				}
				String word = s.substring(i, space);
				String joined = line.length() == 0 ? word : line + ' ' + word;
				if (line.length() > 0 && f.stringWidth(joined) > width) {
					lines.addElement(line);
					line = word;
				} else {
					line = joined;
				}
				i = space + 1;
			}
			lines.addElement(line);
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Font from "/f"; -1 or an unknown id gives the default font. */
	public static Font getFont(int id) {
		return id >= 0 && id < fonts.length && fonts[id] != null ? fonts[id] : Font.getDefaultFont();
	}

	public static void setFont(Graphics g, int font) {
		g.setFont(getFont(font));
	}

	public static int lineHeight(int font) {
		return getFont(font).getHeight();
	}

	public static int stringWidth(String s, Font f) {
		return f.stringWidth(s);
	}

	/**
	 * One line of text. mode 0 plain in c1, 1 with a shadow in c2, 2 outlined in c2; c1 -1 keeps
	 * the current colour. A vertical centre anchor centres the line on y.
	 */
	public static void drawText(Graphics g, int x, int y, String s, int font, int anchor, int mode, int c1, int c2) {
		Font f = getFont(font);
		int current = g.getColor();
		g.setFont(f);
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= f.getHeight() / 2;
			anchor &= ~Graphics.VCENTER;
		}
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
			anchor |= Graphics.TOP;
		}
		if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
			anchor |= Graphics.LEFT;
		}
		g.setColor(c2);
		if (mode == 1) {
			g.drawString(s, x + 1, y + 1, anchor);
		} else if (mode == 2) {
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y - 1, anchor);
			g.drawString(s, x, y + 1, anchor);
		}
		g.setColor(c1 == -1 ? current : c1);
		g.drawString(s, x, y, anchor);
	}

	/** 0xRRGGBB of colour id from "/c". */
	public static int color(int id) {
		return id >= 0 && id < colors.length ? colors[id] : 0;
	}

	public static int rgb(int r, int g, int b) {
		return (r << 16) | (g << 8) | b;
	}

	/** Mixes from into to by percent (0-100), per channel. */
	public static int blendColor(int from, int to, int percent) {
		int result = 0;
		for (int shift = 0; shift <= 16; shift += 8) {
			int a = (from >> shift) & 0xFF;
			int b = (to >> shift) & 0xFF;
			result |= (a + (b - a) * percent / 100) << shift;
		}
		return result;
	}

	// Random numbers and 16.16 fixed-point math

	/** Uniform in [0, n); 0 when n is not above 0. */
	public static int random(int n) {
		return n > 0 ? (random.nextInt() >>> 1) % n : 0;
	}

	/** Uniform in [min, max]; min when max is below min. */
	public static int randomRange(int min, int max) {
		return min + random(max - min + 1);
	}

	public static boolean randomBool() {
		return (random.nextInt() & 1) == 0;
	}

	public static void seedRandom(long seed) {
		random.setSeed(seed);
	}

	/** 16.16 sine of an angle in 256ths of a turn. */
	public static int sin(int a) {
		return SIN[a & 255];
	}

	public static int cos(int a) {
		return SIN[(a + 64) & 255];
	}

	public static int mulFixed(int a, int b) {
		return (int) (((long) a * b) >> 16);
	}

	/** Returns the 16.16 length of (v[0], v[1]) and scales v to length 1. */
	public static int length(int[] v) {
		int length = (int) Math.sqrt((double) v[0] * v[0] + (double) v[1] * v[1]);
		if (length != 0) {
			v[0] = (int) (((long) v[0] << 16) / length);
			v[1] = (int) (((long) v[1] << 16) / length);
		}
		return length;
	}

	public static int dot(int[] a, int[] b) {
		return mulFixed(a[0], b[0]) + mulFixed(a[1], b[1]);
	}

	public static void scale(int s, int[] v) {
		v[0] = mulFixed(v[0], s);
		v[1] = mulFixed(v[1], s);
	}

	public static int sign(int x) {
		return x > 0 ? 1 : x < 0 ? -1 : 0;
	}

	/** from until elapsed passes 0, to once elapsed reaches duration, in a straight line between. */
	public static int interpolate(int type, int from, int to, int elapsed, int duration) {
		if (elapsed <= 0) {
			return from;
		}
		if (elapsed >= duration) {
			return to;
		}
		return from + (int) ((long) (to - from) * elapsed / duration);
	}

	// Record stores: record n lives in store "hg<n>"

	public static boolean hasRecord(int n) {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals("hg" + n)) {
				return true;
			}
		}
		return false;
	}

	/** The record's bytes, or null when it is missing. */
	public static DataInputStream openReader(int n) {
		try {
			RecordStore store = RecordStore.openRecordStore("hg" + n, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return new DataInputStream(new java.io.ByteArrayInputStream(data));
		} catch (Exception e) {
			return null;
		}
	}

	/** Nothing is stored until commitRecords. */
	public static DataOutputStream openWriter(int n) {
		writerRecord = n;
		writerBuffer = new ByteArrayOutputStream();
		return new DataOutputStream(writerBuffer);
	}

	public static void commitRecords() {
		try {
			byte[] data = writerBuffer.toByteArray();
			RecordStore store = RecordStore.openRecordStore("hg" + writerRecord, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static void deleteRecord(int n) {
		try {
			RecordStore.deleteRecordStore("hg" + n);
		} catch (Exception e) {
		}
	}

	/** Applies the options to the sound playing now. */
	public static void applySoundOptions() {
		if (player != null) {
			player.restoreVolume();
		}
	}

	/** Vibration and tilt read their options each time, so nothing more is applied. */
	public static void applyOtherOptions() {
	}

	public static void autoSave(boolean now) {
		if (now) {
			HG.saveSlots();
		}
	}

	// Sound and vibration

	/**
	 * Plays sound id at its volume option unless that option is 0. The options menu's sliders
	 * switch music (4) and effects (5) on and off this way; the sound question sets both.
	 */
	public static void playSound(int id) {
		if (player != null && id >= 0 && id < soundCount
				&& (soundTable[id * 11 + 7] < 0 || HG.getOption(soundTable[id * 11 + 7]) > 0)) {
			player.preparePlayer(id);
			player.startPlayer(id);
		}
	}

	/** An effect plays only while effects are on. */
	public static void playEffect(int id) {
		if (HG.getOption(2) != 0) {
			playSound(id);
		}
	}

	/** A new track replaces every sound playing. */
	public static void playTrack(int id) {
		stopAllSounds();
		playSound(id);
	}

	public static void playClip(int id) {
		playSound(id);
	}

	/** Sets the volume option of sound id and plays it as a preview. */
	public static void setSoundOption(int option, int id) {
		soundTable[id * 11 + 7] = option;
		stopSound(id);
		playSound(id);
	}

	/** -1 stops every sound. */
	public static void stopSound(int id) {
		if (id == -1) {
			stopAllSounds();
		} else if (player != null && id >= 0 && id < soundCount) {
			player.stopPlayer(id);
		}
	}

	public static void stopAllSounds() {
		for (int i = 0; player != null && i < soundCount; i++) {
			player.stopPlayer(i);
		}
	}

	public static void pauseSound(int id) {
		player.stopPlayer(id);
	}

	public static void resumeSound(int id) {
		player.preparePlayer(id);
		player.startPlayer(id);
	}

	/**
	 * A player that reached its end is done with (MicroEmulator closes it), so it is dropped and
	 * made anew on the next play. A sound flagged 0x10 (music) starts again.
	 */
	public static void onSoundEnded(int id) {
		player.stopPlayer(id);
		if ((soundTable[id * 11 + 1] & 0x10) != 0) {
			resumeSound(id);
		}
	}

	public static InputStream getSoundUrl(int id) {
		return openStream("/snd" + id + ".mid");
	}

	public static void pauseAudio() {
		if (player != null) {
			player.pauseAll();
		}
	}

	public static void resumeAudio() {
		if (player != null) {
			player.resumeAll();
		}
	}

	/** Lets a sound just started get going. */
	public static void delay(int ms) {
		HG.sleep(ms);
	}

	/** Vibrates while option 6 (vibration) is on. */
	public static void vibrate(int ms) {
		if (HG.getOption(6) != 0) {
			Display.getDisplay(HG.instance).vibrate(ms);
		}
	}

	// Licence

	/** Sets the licence flag from the activation client. */
	public static void stopAll() {
		compactLayout = HG.pas.productIsActivated();
	}

	/** The purchase is the activation the client sells. */
	public static void openPurchase() {
		HG.pas.showActivationMainMenu();
	}

	/** Marks the dialog of the throw stage open, so the stage does not open scene 47 again. */
	public static void openDialog() {
		dialogOpen = true;
	}
}

package unnamed;

import hg.HG;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu
{
	/**
	 * Index into menuTable of the menu shown, or -1 when none is; restoreState uses -1 to re-lay
	 * out the current items instead of reloading them from the table.
	 */
	public int state = -1;
	/**
	 * Layout variant taken from definition[0][0]; setupLayout, updateBounds, paintFrame and
	 * paintChrome each switch on it, and resetState sets it to 1.
	 */
	public int layout = -1;
	/**
	 * Value given to openWith, or -1 when the menu was opened with open; it is saved and restored
	 * with history entries.
	 */
	public int param = -1;
	/**
	 * Object carried along with each history entry; popState puts back the one saved when the menu
	 * was left.
	 */
	public Object savedData = null;
	/**
	 * setupLayout sets this per layout, so a value set earlier by handleAction only lasts for
	 * layouts whose case does not assign it.
	 */
	public boolean opaque = true;

	/**
	 * Stack of Object[4] entries {state, param, selected, savedData}, created by the first
	 * pushState.
	 */
	private Stack history = null;

	/**
	 * Sum of all item heights, rebuilt by computeOffsets; it bounds targetOffset and decides
	 * whether scrolling is possible.
	 */
	public int contentHeight;
	/**
	 * The four pads are margins from the screen edges set by setupLayout; layout derives the inner
	 * rectangle from them with 4 extra pixels at the top and 2 at each side.
	 */
	public int topPad;
	public int leftPad;
	public int rightPad;
	public int bottomPad;
	public int innerTop;
	public int innerLeft;
	public int innerRight;
	public int innerBottom;
	public int innerWidth;
	public int innerHeight;
	/**
	 * True while offset has not yet reached targetOffset; paintTextItem draws directly instead of
	 * from the cached view while it holds.
	 */
	public boolean scrolling;
	public boolean canScrollDown;
	public boolean canScrollUp;
	/**
	 * The soft-key fields come in pairs: the key value is a command passed to HG.handleCommand (-1
	 * means no key) and the frame is the frame of image 8 that paintChrome draws for it.
	 */
	public int leftKeyFrame;
	public int leftKey;
	public int leftKeyParam;
	public int rightKeyFrame;
	public int rightKey;
	public int rightKeyParam;
	/**
	 * When not -1, key 6 issues this command instead of activating the selected item.
	 */
	public int fireKey;
	/**
	 * Index of the highlighted item; resetState sets -1 and layout replaces that with
	 * findFirstVisible.
	 */
	public int selected;
	/**
	 * Content y that should sit at the vertical middle of the inner area; selectItem and key
	 * scrolling change it, paint only follows it.
	 */
	private int targetOffset;
	/**
	 * Content y currently drawn at the middle of the inner area; animateScroll moves it toward
	 * targetOffset.
	 */
	private int offset;
	public int itemCount;
	// each item: [type, height, flags, ...type specific values]
	private int[][] items;
	/**
	 * itemOffsets[i] is the top of item i within the content and the extra last slot holds
	 * contentHeight, so itemOffsets[selected + 1] is the bottom edge even for the last item.
	 */
	private int[] itemOffsets;
	/**
	 * Views returned by buildItemView: an Object[2] {source text, wrapped lines} for text items,
	 * the label String for counter items, otherwise null or whatever the handler supplies.
	 */
	private Object[] itemData;
	/**
	 * Set at the end of layout; while true, layout returns at once until invalidateLayout or
	 * resetState clears it.
	 */
	private boolean laidOut;

	/**
	 * Rectangle of the item being painted, set by paint before paintItem; paintItem,
	 * paintSelectionFrame and paintTextItem shrink and read it, and clipMidY is its vertical
	 * centre.
	 */
	public static int clipX;
	public static int clipY;
	public static int clipMidY;
	public static int clipWidth;
	public static int clipHeight;

	/**
	 * menuTable[id][0] is {layout} and menuTable[id][1..] are the item arrays of that menu, or
	 * null rows when loading stopped early.
	 */
	private static int[][][] menuTable;

	// item types above 200 can take the cursor
	private static boolean isSelectable(int type)
	{
		if(type > 200)
		{
			return true;
		}
		return false;
	}

	/**
	 * Stream format: a count byte, then per menu a layout byte and an item count byte, then per
	 * item a size byte, a type byte and size - 3 ints stored in slots 3 to size - 1. Slots 1 and 2
	 * (height and flags) start at 0 and are filled later.
	 */
	public static void loadMenuTable()
	{
		// The table is read only once per run; later calls return at once.
		if(menuTable != null)
		{
			return;
		}
		DataInputStream stream = null;

		try
		{
			stream = new DataInputStream(Utils.openStream("/mt"));
			int count = stream.readByte();
			menuTable = new int[count][][];

			for(int i = 0; i < count; i++)
			{
				byte menuLayout = stream.readByte();
				byte itemCount = stream.readByte();
				// Slot 0 holds the layout, so the item rows start at index 1 and the row count is
				// itemCount + 1.
				menuTable[i] = new int[itemCount + 1][];
				menuTable[i][0] = new int[]{menuLayout};

				for(int j = 1; j <= itemCount; j++)
				{
					byte size = stream.readByte();
					menuTable[i][j] = new int[size];
					// Masked to 0-255 so types such as 201 to 208, which exceed a signed byte,
					// read back as positive values.
					menuTable[i][j][0] = stream.readByte() & 0xFF;

					// Starts at 3 because slots 1 and 2 are not stored in the stream; for example,
					// a size of 6 reads three ints into slots 3, 4 and 5.
					for(int k = 3; k < size; k++)
					{
						menuTable[i][j][k] = stream.readInt();
					}
				}
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch(Throwable e)
			{
				;
			}
		}
	}

	/**
	 * Builds an empty menu with state -1 and default layout 1, ready for addItem and layout calls.
	 */
	public Menu()
	{
		resetState();
	}

	/**
	 * Opens the given menu without recording history, so loadMenuTable must already have run.
	 */
	public Menu(int state)
	{
		open(state, false);
	}

	/**
	 * Clears geometry, soft keys, selection and scrolling and gives an empty 8-slot item list.
	 * Clearing the static cacheValid also forces every menu to rebuild its cached selected-item
	 * text.
	 */
	private void resetState()
	{
		topPad = 0;
		leftPad = 0;
		rightPad = 0;
		bottomPad = 0;
		innerWidth = 0;
		innerHeight = 0;
		canScrollDown = false;
		canScrollUp = false;
		leftKeyFrame = 0;
		leftKey = -1;
		rightKeyFrame = 0;
		rightKey = -1;
		fireKey = -1;
		selected = -1;
		targetOffset = 0;
		offset = 0;
		layout = 1;
		laidOut = false;
		itemCount = 0;
		items = new int[8][];
		cacheValid = false;
	}

	/**
	 * Clears laidOut so that the following layout call really measures again.
	 */
	private void invalidateLayout(boolean keepItems)
	{
		laidOut = false;
		layout(keepItems);
	}

	/**
	 * Measures and positions all items. For example, on a 176x208 screen with side pads 14, top
	 * pad 20 and bottom pad 30 the inner area is x 16 to 160, y 24 to 178, so innerWidth is 144
	 * and innerHeight 154. With keepItems true the existing views are reused and itemCount is
	 * taken from itemData.length.
	 */
	public final void layout(boolean keepItems)
	{
		if(laidOut)
		{
			return;
		}
		// A fresh layout discards the old views, so buildTextItem wraps each item's text anew
		// instead of keeping stored text.
		if(! keepItems)
		{
			itemData = new Object[itemCount];
		}
		else
		{
			itemCount = itemData.length;
		}
		// One slot more than itemCount for the trailing contentHeight entry.
		itemOffsets = new int[itemCount + 1];
		contentHeight = 0;
		// Pads must be known before the inner rectangle is computed; for state 6 this call also
		// removes items.
		setupLayout(this);
		innerTop = topPad + 4;
		innerLeft = leftPad + 2;
		innerRight = Utils.screenWidth - rightPad - 2;
		innerBottom = Utils.screenHeight - bottomPad - 0;
		innerWidth = innerRight - innerLeft;
		innerHeight = innerBottom - innerTop;

		for(int i = 0; i < itemCount; i++)
		{
			int[] item = items[i];
			// buildItemView also writes each item's height into item[1], which computeOffsets
			// below needs.
			itemData[i] = buildItemView(this, i, item[0], item);
		}

		// When the menu defines no right key and there is a menu to go back to, command 4101 with
		// frame 2 goes on the right soft key.
		if(rightKey == -1 && hasHistory())
		{
			rightKey = 4101;
			rightKeyFrame = 2;
		}

		// Needs the heights set by buildItemView in the loop above.
		computeOffsets();

		// Only the initial arrow state; animateScroll recomputes both flags on every paint.
		if(contentHeight > innerHeight)
		{
			canScrollDown = true;
			canScrollUp = false;
		}
		// Runs after computeOffsets because layouts 3 and 7 place the panel from contentHeight.
		updateBounds(this);

		// A fresh menu starts on the first visible item; a restored selection is kept and only
		// clamped by selectItem.
		if(selected == -1)
		{
			selected = findFirstVisible();
		}
		selectItem(selected);
		// Snaps the drawn offset to the target so a newly opened menu does not visibly scroll into
		// place.
		offset = targetOffset;
		laidOut = true;
	}

	/**
	 * Rebuilds the menu, for instance after screen metrics change, while keeping selection and
	 * scroll position. Reopening from the table runs handleAction again but pushes no history.
	 */
	public final void restoreState(boolean keepItems)
	{
		int savedSelected = selected;
		int savedOffset = offset;

		if(state == -1)
		{
			invalidateLayout(keepItems);
		}
		else
		{
			open(state, false);
		}
		// selectItem may move targetOffset while offset is restored afterwards, so the view then
		// glides from the old position to the selection's target.
		selectItem(savedSelected);
		offset = savedOffset;
	}

	/**
	 * With pushHistory false the current menu is replaced and popState cannot return to it.
	 */
	public final void open(int id, boolean pushHistory)
	{
		setState(id, -1, pushHistory);
	}

	/**
	 * Always records the current menu in history so popState can come back to it.
	 */
	public final void openWith(int id, int value)
	{
		setState(id, value, true);
	}

	/**
	 * The order matters: pushState must read state, param and selected before resetState clears
	 * them, and resetCounterIf needs the old state. Item arrays are added by reference, so later
	 * edits to an item's fields also change the row in menuTable and show up the next time that
	 * menu opens.
	 */
	public final void setState(int newState, int newParam, boolean pushHistory)
	{
		try
		{
			int oldState = state;

			// No entry is pushed when leaving the empty state -1.
			if(pushHistory && oldState != -1)
			{
				pushState();
			}
			resetCounterIf(oldState);
			resetState();
			state = newState;
			param = newParam;

			if(newState != -1)
			{
				// Throws when loadMenuTable has not run; the exception is swallowed by the catch
				// below.
				int[][] definition = menuTable[newState];
				if(definition != null)
				{
					layout = definition[0][0];

					for(int i = 1; i < definition.length; i++)
					{
						int[] item = definition[i];

						// Rows of type 100 and above are items; lower types configure soft keys (1
						// left, 2 right) with command, frame and parameter in slots 3 to 5, and
						// any other low type is skipped.
						if(item[0] >= 100)
						{
							addItem(item);
						}
						else
						{
							switch(item[0])
							{
								case 1:
									leftKey = item[3];
									leftKeyFrame = item[4];
									leftKeyParam = item[5];
									break;

								case 2:
									rightKey = item[3];
									rightKeyFrame = item[4];
									rightKeyParam = item[5];
							}
						}
					}
				}
			}
			// Runs before layout so menu-specific code can add, insert or remove items and change
			// soft keys before anything is measured.
			handleAction(this, newState);
			layout(false);
		}
		catch(Exception e)
		{
			;
		}
	}

	/**
	 * Records the menu being left so popState can rebuild it from its id and parameter.
	 */
	private void pushState()
	{
		if(history == null)
		{
			history = new Stack();
		}
		// Integer wrappers are needed because the stack holds objects only.
		Object[] entry = {new Integer(state), new Integer(param), new Integer(selected), savedData};
		history.push(entry);
	}

	/**
	 * Rebuilds the previous menu through setState, which runs handleAction and layout again, then
	 * reselects its saved item. With no history the whole scene is popped instead.
	 */
	public final void popState()
	{
		if(history != null && history.size() > 0)
		{
			Object[] entry = (Object[]) history.pop();
			// false keeps the return itself from being pushed as a new entry.
			setState(((Integer) entry[0]).intValue(), ((Integer) entry[1]).intValue(), false);
			selectItem(((Integer) entry[2]).intValue());
			savedData = entry[3];
			// Snaps the view so going back does not animate.
			offset = targetOffset;
		}
		else
		{
			HG.popScene();
		}
	}

	private boolean hasHistory()
	{
		if(history != null && history.size() > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Empties the stack but keeps the object; handleAction uses this so menu 0 has nothing behind
	 * it.
	 */
	public final void clearHistory()
	{
		if(history != null)
		{
			history.removeAllElements();
		}
	}

	/**
	 * Ignores the call when index or field is outside the array lengths; index is checked against
	 * the array capacity rather than itemCount.
	 */
	public final void setItemField(int index, int field, int value)
	{
		if(index < 0 || index >= items.length)
		{
			return;
		}
		if(field < 0 || field >= items[index].length)
		{
			return;
		}
		items[index][field] = value;
	}

	/**
	 * Grows the array by 4 slots when full, for example from 8 to 12, keeping the existing
	 * references.
	 */
	public final void addItem(int[] item)
	{
		if(itemCount >= items.length)
		{
			int[][] grown = new int[items.length + 4][];
			System.arraycopy(items, 0, grown, 0, items.length);
			items = grown;
		}
		items[itemCount] = item;
		itemCount++;
	}

	/**
	 * Shifts items from index upward by one. Example: with 3 items and index 1, items[3] takes
	 * items[2], items[2] takes items[1], the new item goes to slot 1 and itemCount becomes 4.
	 */
	public final void insertItem(int[] item, int index)
	{
		if(itemCount >= items.length)
		{
			int[][] grown = new int[items.length + 4][];
			System.arraycopy(items, 0, grown, 0, items.length);
			items = grown;
		}

		// itemCount is incremented in the loop initializer, so i starts at the old count, the
		// first free slot.
		for(int i = itemCount++; i > index; i--)
		{
			items[i] = items[i - 1];
		}
		items[index] = item;
	}

	/**
	 * Does not touch itemData, so the views line up with items again only after the next full
	 * layout.
	 */
	public final void removeItem(int index)
	{
		// The last old slot keeps its reference but now lies beyond itemCount.
		itemCount--;
		for(int i = index; i < itemCount; i++)
		{
			items[i] = items[i + 1];
		}
	}

	public final int[] getItem(int index)
	{
		return items[index];
	}

	public final void setItemObject(int index, Object value)
	{
		itemData[index] = value;
	}

	public final Object getItemObject(int index)
	{
		return itemData[index];
	}

	/**
	 * Wraps to the full innerWidth; buildItemView uses this for type 102 items.
	 */
	public final Object buildText(int index, String text, int font)
	{
		return buildTextItem(index, text, font, innerWidth);
	}

	/**
	 * Keeps one Object[2] per item: slot 0 the source text, slot 1 its lines wrapped to width.
	 * When the view already holds text, that text is rewrapped and the text argument is ignored,
	 * so a width change keeps the old text.
	 */
	public final Object buildTextItem(int index, String text, int font, int width)
	{
		Object[] data = (Object[]) getItemObject(index);

		if(data == null)
		{
			data = new Object[2];
		}

		// Neither a new nor a stored text: the view gets no lines, giving the item a height of 0
		// in buildItemView.
		if(text == null && data[0] == null)
		{
			data[0] = null;
			data[1] = new String[0];
			return data;
		}

		if(data[0] != null)
		{
			data[1] = Utils.wrapText((String) data[0], Utils.getFont(font), width);
		}
		else
		{
			data[0] = text;
			data[1] = Utils.wrapText(text, Utils.getFont(font), width);
		}
		return data;
	}

	/**
	 * Only meaningful for items whose view is the Object[2] pair built by buildTextItem.
	 */
	public final String[] getItemText(int index)
	{
		if(itemData[index] == null)
		{
			return null;
		}
		return (String[]) ((Object[]) itemData[index])[1];
	}

	/**
	 * Static form of getItemText for a view object already in hand, as used by buildItemView.
	 */
	public static final String[] textOf(Object itemData)
	{
		if(itemData == null)
		{
			return null;
		}
		return (String[]) ((Object[]) itemData)[1];
	}

	/**
	 * Bit 0 of the flags slot marks an item disabled: paint then passes active false and
	 * activateItem performs no action.
	 */
	public final void setItemEnabled(int index, boolean enabled)
	{
		if(enabled)
		{
			items[index][2] &= ~1;
		}
		else
		{
			items[index][2] |= 1;
		}
	}

	private boolean isItemSelectable(int index)
	{
		return isSelectable(items[index][0]);
	}

	/**
	 * Walks up from the last item adding heights and returns the first item that is selectable or
	 * that pushes the total past a third of innerHeight. Example: innerHeight 150 and two trailing
	 * non-selectable items of height 30 each give 30, then 60 > 50, so itemCount - 2 is returned.
	 */
	public final int findLastVisible()
	{
		int total = 0;

		for(int i = itemCount - 1; i >= 0; i--)
		{
			total += items[i][1];

			if(isItemSelectable(i) || total > innerHeight / 3)
			{
				return i;
			}
		}
		return itemCount - 1;
	}

	/**
	 * Mirror of findLastVisible from the top, but the height rule only applies when the content
	 * overflows; otherwise leading non-selectable items are skipped up to the first selectable
	 * one, or 0 when there is none.
	 */
	public final int findFirstVisible()
	{
		int total = 0;

		for(int i = 0; i < itemCount; i++)
		{
			total += items[i][1];

			if(isItemSelectable(i) || (total > innerHeight / 3 && contentHeight > innerHeight))
			{
				return i;
			}
		}
		return 0;
	}

	/**
	 * Falls back to the last index when no item is selectable.
	 */
	public final int findLastSelectable()
	{
		for(int i = itemCount - 1; i >= 0; i--)
		{
			if(isItemSelectable(i))
			{
				return i;
			}
		}
		return itemCount - 1;
	}

	/**
	 * Falls back to 0 when no item is selectable.
	 */
	public final int findFirstSelectable()
	{
		for(int i = 0; i < itemCount; i++)
		{
			if(isItemSelectable(i))
			{
				return i;
			}
		}
		return 0;
	}

	/**
	 * Returns from itself when nothing selectable follows; selectItem then clamps that index.
	 */
	private int findNextSelectable(int from)
	{
		for(int i = from; i < itemCount; i++)
		{
			if(isItemSelectable(i))
			{
				return i;
			}
		}
		return from;
	}

	/**
	 * The loop stops above index 0, so item 0 is never tested and from comes back unchanged when
	 * nothing earlier qualifies.
	 */
	private int findPrevSelectable(int from)
	{
		for(int i = from; i > 0; i--)
		{
			if(isItemSelectable(i))
			{
				return i;
			}
		}
		return from;
	}

	/**
	 * Moves the cursor and sets the scroll target, clamping the index into
	 * findFirstVisible..findLastVisible. Indices at or beyond itemCount, or an empty menu, leave
	 * everything unchanged.
	 */
	public final void selectItem(int index)
	{
		if(itemCount <= 0 || index >= itemCount)
		{
			return;
		}
		int firstVisible = findFirstVisible();
		int lastVisible = findLastVisible();

		if(index < firstVisible)
		{
			index = firstVisible;
		}
		if(index >= lastVisible)
		{
			index = lastVisible;
		}
		int[] oldItem = items[selected];
		int[] newItem = items[index];
		int oldType = oldItem[0];
		int newType = newItem[0];
		int oldSelected = selected;
		selected = index;

		// Command 4102 is the left soft key's activate-item mode, put on while a selectable item
		// is selected and taken off again when a non-selectable one is, unless the menu defined
		// its own left key.
		if(leftKey == -1 && isSelectable(newType))
		{
			leftKey = 4102;
			leftKeyFrame = 0;
		}
		else if(leftKey == 4102 && ! isSelectable(newType))
		{
			leftKey = -1;
		}
		// Offsets must be current because insertions or removals may have changed heights since
		// the last layout.
		computeOffsets();

		// A selectable item is centred. A non-selectable item reached from a selectable one puts
		// its top at the middle, or its bottom when coming from the item below; between two
		// non-selectable items the target stays as the key scrolling left it.
		if(isSelectable(newType))
		{
			targetOffset = itemOffsets[index] + newItem[1] / 2;
		}
		else if(isSelectable(oldType))
		{
			targetOffset = itemOffsets[index];
			if(oldSelected == index + 1)
			{
				targetOffset += newItem[1];
			}
		}

		// Keeps the last content line from rising above the inner middle; the minimum clamp
		// applied next wins when the content is shorter than innerHeight, pinning the content top
		// to innerTop. Example: innerHeight 150, contentHeight 400, a 40-high item at 360 gives
		// 380, clamped to 325.
		if(targetOffset > contentHeight - innerHeight / 2)
		{
			targetOffset = contentHeight - innerHeight / 2;
		}
		if(targetOffset < innerHeight / 2)
		{
			targetOffset = innerHeight / 2;
		}
		// A new selection needs its cached text view built again.
		cacheValid = false;
	}

	/**
	 * Runs the selected item's action and returns whether the key counts as handled.
	 */
	private boolean activateItem(int index, boolean pressed)
	{
		int[] item = items[index];

		// Disabled items do nothing and report isEnabled, which returns true.
		if((item[2] & 1) != 0)
		{
			return isEnabled(item[0]);
		}

		switch(item[0])
		{
			// Buttons issue command item[4] with parameter item[5].
			case 201:
			case 202:
				HG.handleCommand(item[4], item[5]);
				break;

			case 203:
			{
				// group 0 toggles, any other group behaves like radio buttons
				int group = item[4];
				// For type 203, item[4] is the group, item[6] the checked state and item[5] the
				// option it mirrors, read by buildItemView.
				if(group == 0)
				{
					item[6] = 1 - item[6];
					handleItemAction(this, item[0], item);
				}
				else if(item[6] == 0)
				{
					// Unchecks the other members of the same group first, notifying
					// handleItemAction for each, so only one stays checked; selecting an already
					// checked radio item changes nothing.
					for(int i = 0; i < itemCount; i++)
					{
						int[] other = items[i];
						if(i != index && other[0] == 203 && other[4] == group)
						{
							other[6] = 0;
							handleItemAction(this, item[0], other);
						}
					}
					item[6] = 1;
					handleItemAction(this, item[0], item);
				}
				break;
			}

			// Other types, such as 205, 206 and 208, are handled entirely by handleItemAction.
			default:
				return handleItemAction(this, item[0], item);
		}
		return true;
	}

	/**
	 * Prefix sums of heights: heights 20, 30 and 25 give offsets 0, 20 and 50 and a contentHeight
	 * of 75. A null item keeps its old offset and adds no height.
	 */
	private void computeOffsets()
	{
		contentHeight = 0;

		for(int i = 0; i < itemCount; i++)
		{
			int[] item;

			if((item = items[i]) != null)
			{
				itemOffsets[i] = contentHeight;
				contentHeight += item[1];
			}
		}
		itemOffsets[itemCount] = contentHeight;
	}

	/**
	 * Halves the remaining distance each frame. Integer halving of a 1-pixel gap gives 0, so that
	 * gap is closed first. Example from 0 to 100: 50, 75, 87, 93, 96, 98, 99, then 100.
	 */
	private void animateScroll()
	{
		int target = targetOffset;

		if(offset - target == 1)
		{
			offset--;
		}
		if(offset - target == -1)
		{
			offset++;
		}
		offset += (target - offset) / 2;
		scrolling = offset != targetOffset;

		if(scrolling)
		{
			cacheValid = false;
		}
		// Both arrows are recomputed each frame from where offset sits relative to the clamping
		// limits used by selectItem.
		canScrollUp = true;
		canScrollDown = true;

		if(offset <= innerHeight / 2)
		{
			canScrollUp = false;
		}
		if(offset >= contentHeight - innerHeight / 2 || innerHeight > contentHeight)
		{
			canScrollDown = false;
		}
	}

	/**
	 * Draws the items between the top pad and the inner bottom. Item i is drawn at innerTop +
	 * innerHeight / 2 - offset + itemOffsets[i], so offset is the content y shown at the middle of
	 * the inner area.
	 */
	public final void paint(Graphics g)
	{
		animateScroll();
		int y = innerTop + innerHeight / 2 - offset;

		for(int i = 0; i < itemCount; i++)
		{
			int[] item;
			int height = (item = items[i])[1];

			// Items that end above the top pad are skipped without drawing.
			if(y + height > topPad)
			{
				clipX = innerLeft;
				clipY = y;
				clipMidY = y + height / 2;
				clipWidth = innerWidth;
				clipHeight = height;
				// The clip's top is held at innerTop so an item partly scrolled off the top does
				// not draw over the header, while clipY keeps the real top for the item's own
				// layout.
				g.setClip(clipX, (y < innerTop ? innerTop : y), clipWidth, clipHeight);
				paintItem(g, this, y, i, item[0], (item[2] & 1) == 0, selected == i, item);
			}

			// Stops after the first item that reaches past innerBottom; later items would be off
			// screen.
			if((y += height) > innerBottom)
			{
				break;
			}
		}
		// Restores the full-screen clip for paintChrome and anything drawn after.
		g.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
	}

	/**
	 * The selected item gets the key first through handleItemKeyPress; only unconsumed keys reach
	 * the cursor and soft-key handling, and only keys still unhandled go to handleKeyEvent.
	 */
	public final boolean handleKey(int key, boolean pressed, boolean repeat)
	{
		boolean handled;

		if(! (handled = handleItemKeyPress(this, selected, items[selected][0], items[selected], key)))
		{
			switch(key)
			{
				// Key 2 moves backward: on a selectable item it jumps to the previous selectable
				// one, otherwise it scrolls the content in 16-pixel steps.
				case 2:
					cacheValid = false;
					if(itemCount == 0)
					{
						break;
					}
					if(isSelectable(items[selected][0]))
					{
						if(! repeat)
						{
							int candidate;
							// From item 0 the candidate becomes -1 and wraps to the last item
							// below.
							if((candidate = selected - 1) >= 0)
							{
								candidate = findPrevSelectable(candidate);
							}
							if(candidate < 0 || candidate < findFirstVisible())
							{
								candidate = itemCount - 1;
							}
							selectItem(candidate);
						}
						break;
					}
					// Stays on the current non-selectable item while the new target is still
					// inside it and not above the top limit; otherwise moves to the previous item,
					// or wraps to the last.
					targetOffset -= 16;
					if(targetOffset >= itemOffsets[selected] && targetOffset >= innerHeight / 2)
					{
						break;
					}
					if(selected > 0 && selected > findFirstVisible())
					{
						selectItem(selected - 1);
						break;
					}
					selectItem(itemCount - 1);
					break;

				// Key 5 mirrors key 2 forward, wrapping from the end to item 0; a held key is
				// ignored while a selectable item is selected.
				case 5:
					cacheValid = false;
					if(itemCount == 0)
					{
						break;
					}
					if(isSelectable(items[selected][0]))
					{
						if(! repeat)
						{
							int candidate;
							if((candidate = selected + 1) < itemCount)
							{
								candidate = findNextSelectable(candidate);
							}
							if(candidate >= itemCount)
							{
								candidate = 0;
							}
							selectItem(candidate);
						}
						break;
					}
					targetOffset += 16;
					// itemOffsets[selected + 1] is the bottom edge of the selected item, so
					// scrolling continues until that edge or the bottom limit is passed.
					if(targetOffset < itemOffsets[selected + 1] && targetOffset <= contentHeight - innerHeight / 2)
					{
						break;
					}
					if(selected < itemCount - 1)
					{
						selectItem(selected + 1);
						break;
					}
					selectItem(0);
					break;

				// Key 6 issues fireKey when the menu set one, otherwise activates the selected
				// item; held repeats do nothing.
				case 6:
					if(fireKey != -1 && ! repeat)
					{
						HG.handleCommand(fireKey, -1);
						handled = true;
						break;
					}
					if(itemCount == 0 || repeat)
					{
						break;
					}
					handled = activateItem(selected, pressed);
					break;

				// Key 7 runs the left soft key: in mode 4102 it activates the selected item,
				// otherwise it issues the stored command. The key is consumed even with no left
				// key.
				case 7:
					if(leftKey == 4102)
					{
						if(! repeat)
						{
							activateItem(selected, pressed);
						}
					}
					else if(leftKey != -1)
					{
						HG.handleCommand(leftKey, leftKeyParam);
					}
					handled = true;
					break;

				// Key 8 passes rightKey and rightKeyParam straight to HG.handleCommand.
				case 8:
					HG.handleCommand(rightKey, rightKeyParam);
					handled = true;
					break;
			}
		}
		if(! handled)
		{
			handled = handleKeyEvent(this, key, pressed, repeat);
		}
		return handled;
	}

	/**
	 * Drawing prepared by Utils.buildCache for the selected item's text; static, so it is shared
	 * by every menu and rebuilt after any invalidation.
	 */
	private static int[] cachedView = null;
	/**
	 * Cleared whenever selection, scrolling or menu state changes so the next selected-item paint
	 * rebuilds cachedView.
	 */
	private static boolean cacheValid = false;

	/**
	 * The selected item of the current scene, when not scrolling, is drawn from the cache built
	 * from the present clip rectangle. Other items are drawn directly, and text wider than the
	 * clip is drawn left-aligned from clipX instead of with the requested alignment.
	 */
	public final void paintTextItem(Graphics g, String text, int font, int align, int mode, int textColor, int shadowColor,
			boolean selected)
	{
		// Only the current scene may use the shared cache, so a menu drawn behind another does not
		// overwrite it.
		if(selected && ! scrolling && HG.currentScene() == this)
		{
			if(! cacheValid)
			{
				cacheValid = true;
				cachedView = Utils.buildCache(cachedView, text, font, clipX, clipMidY, clipWidth, clipHeight, align,
						mode, textColor, shadowColor);
			}
			Utils.drawCached(g, cachedView, text, font);
			Utils.resetClip(g);
		}
		else
		{
			g.setClip(clipX, innerTop, clipWidth, innerHeight);
			// Fits: for HCENTER the anchor is clipX + clipWidth / 2, for example 16 + 144 / 2 =
			// 88.
			if(Utils.stringWidth(text, Utils.getFont(font)) < clipWidth)
			{
				Utils.drawText(g, clipX + ((align & Graphics.HCENTER) != 0 ? clipWidth / 2 : 0), clipMidY, text, font, align, mode, textColor, shadowColor);
			}
			else
			{
				Utils.drawText(g, clipX, clipMidY, text, font, Graphics.VCENTER | Graphics.LEFT, mode, textColor, shadowColor);
			}
		}
	}

	/**
	 * Wraps the single string in a one-element array so paintLines can draw it.
	 */
	public final void paintText(Graphics g, String text, int font, int align, int mode, int textColor, int shadowColor, int baseY)
	{
		String[] lines;
		(lines = new String[1])[0] = text;
		paintLines(g, lines, font, align, mode, textColor, shadowColor, baseY);
	}

	/**
	 * HCENTER anchors at the centre of the inner area and RIGHT at innerRight, otherwise at clipX;
	 * lines are stacked from baseY one line height apart.
	 */
	private void paintLines(Graphics g, String[] lines, int font, int align, int mode, int textColor, int shadowColor, int baseY)
	{
		int x = clipX;

		if((align & Graphics.HCENTER) != 0)
		{
			x = (innerLeft + innerRight) / 2;
		}
		else if((align & Graphics.RIGHT) != 0)
		{
			x = innerRight;
		}

		// A null line array draws nothing.
		if(lines == null)
		{
			return;
		}
		for(int i = 0; i < lines.length; i++)
		{
			Utils.drawText(g, x, baseY + i * Utils.lineHeight(font), lines[i], font, align, mode, textColor, shadowColor);
		}
	}

	/**
	 * Draws lines downward from clipY, skipping lines that end above innerTop and stopping once a
	 * line passes innerBottom.
	 */
	public final void paintWrapped(Graphics g, String[] lines, int font, int align, int mode, int textColor, int shadowColor)
	{
		int lineHeight = Utils.lineHeight(font);
		int x = clipX;
		int y = clipY;

		if((align & Graphics.HCENTER) != 0)
		{
			x = (innerLeft + innerRight) / 2;
		}
		else if((align & Graphics.RIGHT) != 0)
		{
			x = innerRight;
		}
		// Keeps the horizontal clip but limits the vertical range to the inner area so scrolled
		// text does not spill over the pads.
		g.setClip(g.getClipX(), innerTop, g.getClipWidth(), innerHeight);

		for(int i = 0; i < lines.length; i++)
		{
			if(y + lineHeight > innerTop)
			{
				Utils.drawText(g, x, y, lines[i], font, align, mode, textColor, shadowColor);
			}

			if((y += lineHeight) > innerBottom)
			{
				return;
			}
		}
	}

	/**
	 * Menu-specific adjustments made by setState after loading the definition and before layout.
	 * The handler is notified first, then the items and soft keys of the given menu id are
	 * adjusted.
	 */
	public static void handleAction(Menu menu, int action)
	{
		notifyHandlerLayout(menu);
		switch(action)
		{
			// Menu 0 clears history, may play the intro once and changes its first items.
			case 0:
				menu.clearHistory();
				// When option 2 is set and the intro is still pending, option 1 selects a track or
				// a clip, followed by Utils.delay(700); otherwise clip 1 plays.
				if(HG.getOption(2) != 0 && HG.introMusicPending)
				{
					if(HG.getOption(1) != 0)
					{
						Utils.playTrack(0);
					}
					else
					{
						Utils.playClip(0);
					}
					Utils.delay(700);
				}
				else
				{
					Utils.playClip(1);
				}
				// Cleared so the intro plays only on the first opening of menu 0.
				HG.introMusicPending = false;

				if(! Utils.compactLayout)
				{
					Utils.stopAll();
				}

				// Item 0 is the table row itself, so these field changes persist in menuTable,
				// while the inserted button is added again to each new item list built from the
				// table.
				if(! Utils.compactLayout)
				{
					menu.setItemField(0, 3, 65544);
					menu.setItemField(0, 4, 35);
					menu.insertItem(new int[]{201, 0, 0, 65539, 36, 17, 0}, 1);
				}
				else
				{
					// Here findFirstVisible runs before this menu has been measured.
					menu.getItem(menu.findFirstVisible())[3] = 269;
					break;
				}
				break;

			// Disables the items whose label id (slot 3) is 217, 218, 219 or 222 when the matching
			// Utils flag is false.
			case 8:
				if(! Utils.compactLayout)
				{
					for(int i = 0; i < menu.itemCount; i++)
					{
						switch(menu.getItem(i)[3])
						{
							case 217:
								if(! Utils.showDown)
								{
									menu.setItemEnabled(i, false);
								}
								break;

							case 218:
								if(! Utils.showUp)
								{
									menu.setItemEnabled(i, false);
								}
								break;

							case 219:
								if(! Utils.showBack)
								{
									menu.setItemEnabled(i, false);
								}
								break;

							case 222:
								if(! Utils.showHelp)
								{
									menu.setItemEnabled(i, false);
								}
								break;
						}
					}
				}
				break;

			// Depending on HG.gameKind, removes the last or the first selectable item; other
			// values keep every item.
			case 9:
				switch(HG.gameKind)
				{
					case 1:
					case 3:
						menu.removeItem(menu.findLastSelectable());
						break;

					case 4:
						menu.removeItem(menu.findFirstSelectable());
						break;
				}
				break;

			case 10:
				// Sets "count" so formatText substitutes 10 into string 342 for the heading
				// inserted at the top.
				HG.variables.put("count", String.valueOf(10));
				// 10 is also the cap that the counter items enforce on HG.diceCount.
				menu.insertItem(new int[]{102, 0, 0, Utils.codeOf(Utils.formatText(Utils.getString(342), HG.variables)), 17, 0}, 0);
				break;

			// Only for HG.gameKind 0: clears the dice total and inserts a button with label 206
			// and command 24 two rows below the first selectable item.
			case 17:
				if(HG.gameKind == 0)
				{
					HG.diceCount = 0;
					menu.insertItem(new int[]{201, 0, 0, 206, 24, 0, 0}, menu.findFirstSelectable() + 2);
				}
				break;

			case 19:
				HG.backupOptions();
				break;

			// Builds four groups, each a heading, then a label row and a "name (kind)" row for
			// every slot whose kind is non-zero, or placeholder string 271 when both slots of the
			// group are empty, followed by a spacer.
			case 20:
			{
				// Becomes 1 once any slot exists; with none, the left soft key is removed below.
				int added = 0;
				// Type 101 rows hold the string id in slot 3, the alignment in slot 4 and the font
				// in slot 5; 17 and 20 are Graphics.HCENTER | Graphics.TOP and Graphics.LEFT |
				// Graphics.TOP.
				menu.addItem(new int[]{101, 0, 0, 222, 17, 3});

				if(HG.slot0Kind != 0)
				{
					added = 1;
					menu.addItem(new int[]{101, 0, 0, 158, 20, 0});
					// Utils.codeOf turns the runtime string into a value usable where a string id
					// is expected, so getString can return it at layout.
					menu.addItem(
							new int[]{101, 0, 0,
									Utils.codeOf(new StringBuffer().append(HG.slot0Name).append(' ').append('(').append(HG.slot0Kind).append(')').toString()), 20, 1});
				}

				if(HG.slot1Kind != 0)
				{
					added = 1;
					menu.addItem(new int[]{101, 0, 0, 157, 20, 0});
					menu.addItem(
							new int[]{101, 0, 0,
									Utils.codeOf(new StringBuffer().append(HG.slot1Name).append(' ').append('(').append(HG.slot1Kind).append(')').toString()), 20, 1});
				}

				if(HG.slot1Kind == 0 && HG.slot0Kind == 0)
				{
					menu.addItem(new int[]{101, 0, 0, 271, 17, 0});
				}

				// Type 105 is a spacer whose height is slot 3, here 20 pixels between groups and 5
				// at the end.
				menu.addItem(new int[]{105, 0, 0, 20});
				menu.addItem(new int[]{101, 0, 0, 219, 17, 3});

				if(HG.slot2Kind != 0)
				{
					added = 1;
					menu.addItem(new int[]{101, 0, 0, 156, 20, 0});
					menu.addItem(
							new int[]{101, 0, 0,
									Utils.codeOf(new StringBuffer().append(HG.slot2Name).append(' ').append('(').append(HG.slot2Kind).append(')').toString()), 20, 1});
				}

				if(HG.slot3Kind != 0)
				{
					added = 1;
					menu.addItem(new int[]{101, 0, 0, 155, 20, 0});
					menu.addItem(
							new int[]{101, 0, 0,
									Utils.codeOf(new StringBuffer().append(HG.slot3Name).append(' ').append('(').append(HG.slot3Name2).append(')').toString()), 20, 1});
				}

				if(HG.slot3Kind == 0 && HG.slot2Kind == 0)
				{
					menu.addItem(new int[]{101, 0, 0, 271, 17, 0});
				}

				menu.addItem(new int[]{105, 0, 0, 20});
				menu.addItem(new int[]{101, 0, 0, 217, 17, 3});

				if(HG.slot4Kind != 0)
				{
					added = 1;
					menu.addItem(new int[]{101, 0, 0, 151, 20, 0});
					menu.addItem(
							new int[]{101, 0, 0,
									Utils.codeOf(new StringBuffer().append(HG.slot4Name).append(' ').append('(').append(HG.slot4Kind).append(')').toString()), 20, 1});
				}

				if(HG.slot5Kind != 0)
				{
					added = 1;
					menu.addItem(new int[]{101, 0, 0, 152, 20, 0});
					menu.addItem(
							new int[]{101, 0, 0,
									Utils.codeOf(new StringBuffer().append(HG.slot5Name).append(' ').append('(').append(HG.slot5Kind).append(')').toString()), 20, 1});
				}

				if(HG.slot4Kind == 0 && HG.slot5Kind == 0)
				{
					menu.addItem(new int[]{101, 0, 0, 271, 17, 0});
				}

				menu.addItem(new int[]{105, 0, 0, 20});
				menu.addItem(new int[]{101, 0, 0, 218, 17, 3});

				if(HG.slot6Kind != 0)
				{
					added = 1;
					menu.addItem(new int[]{101, 0, 0, 153, 20, 0});
					menu.addItem(
							new int[]{101, 0, 0,
									Utils.codeOf(new StringBuffer().append(HG.slot6Name).append(' ').append('(').append(HG.slot6Kind).append(')').toString()), 20, 1});
				}

				if(HG.slot7Kind != 0)
				{
					added = 1;
					menu.addItem(new int[]{101, 0, 0, 154, 20, 0});
					menu.addItem(
							new int[]{101, 0, 0,
									Utils.codeOf(new StringBuffer().append(HG.slot7Name).append(' ').append('(').append(HG.slot7Kind).append(')').toString()), 20, 1});
				}

				if(HG.slot6Kind == 0 && HG.slot7Kind == 0)
				{
					menu.addItem(new int[]{101, 0, 0, 271, 17, 0});
				}

				menu.addItem(new int[]{105, 0, 0, 5});
				if(added == 0)
				{
					menu.leftKey = -1;
					menu.leftKeyFrame = -1;
				}
				break;
			}

			// Outside the compact layout menu 35 also gets left command 3, then saves slots like
			// 41 and 42.
			case 35:
				if(! Utils.compactLayout)
				{
					menu.leftKey = 3;
				}
				// falls through

			case 41:
			case 42:
				HG.saveSlots();
				break;

			case 39:
			{
				// Reads the application's MIDlet-Version property and prefixes it with 'v' for a
				// text row.
				String version = 'v' + HG.instance.getAppProperty("MIDlet-Version");
				menu.addItem(new int[]{101, 0, 0, Utils.codeOf(version), 20, 0});
				menu.addItem(new int[]{105, 0, 0, 5});
				break;
			}

			case 45:
			case 46:
				break;

			// setupLayout runs later during layout and sets opaque again for every layout except
			// 6, so this only lasts there or when the handler takes over layout.
			case 47:
				menu.opaque = true;
				break;
		}
	}

	/**
	 * Returns a new 12-byte buffer with fixed values in indexes 4 to 11 and zeros in 0 to 3.
	 */
	public static byte[] newDefaultBuffer()
	{
		byte[] defaults = new byte[12];
		defaults[6] = 1;
		defaults[7] = 1;
		defaults[8] = 1;
		defaults[9] = 0;
		defaults[10] = 0;
		defaults[11] = 10;
		defaults[4] = 100;
		defaults[5] = 100;
		return defaults;
	}

	/**
	 * Called with a slider's new value. When the slider's option (field 6) is 4 or 5, reaching the
	 * minimum item[3] sets option 1 or 2 to 0, and any other value sets it to 1. The slot mode is
	 * then set, for option 4 according to HG.gameKind.
	 */
	public static void applyItemState(int[] item, int value)
	{
		if(value == item[3])
		{
			if(item[6] == 4)
			{
				HG.setOption(1, 0);
			}
			if(item[6] == 5)
			{
				HG.setOption(2, 0);
			}
		}
		else
		{
			if(item[6] == 4)
			{
				HG.setOption(1, 1);
			}
			if(item[6] == 5)
			{
				HG.setOption(2, 1);
			}
		}

		// The sound option is written only for sliders tied to options 4 or 5; other sliders
		// change nothing more here.
		if(item[6] == 4 || item[6] == 5)
		{
			if(item[6] == 4)
			{
				switch(HG.gameKind)
				{
					case 1:
						Utils.setSoundOption(item[6], 4);
						break;

					case 2:
						Utils.setSoundOption(item[6], 8);
						break;

					case 3:
						Utils.setSoundOption(item[6], 13);
						break;

					case 4:
						Utils.setSoundOption(item[6], 18);
						break;

					default:
						Utils.setSoundOption(item[6], 2);
				}
			}
			else
			{
				Utils.setSoundOption(item[6], 3);
			}
		}
	}

	/**
	 * Sets the pads and opaque for the menu's layout, unless the handler takes over, in which case
	 * the state 6 filtering below is skipped too. Example for layout 4 on 176x208: side pads 14
	 * and top pad 26.
	 */
	public static void setupLayout(Menu m)
	{
		if(handlerOverridesLayout(m, m.state))
		{
			return;
		}

		switch(m.layout)
		{
			case 3:
				m.bottomPad = Utils.imageHeight(8) * 2;
				m.leftPad = m.rightPad = Utils.screenWidth / 10;
				m.topPad = 0;
				m.opaque = false;
				break;

			case 4:
				m.leftPad = m.rightPad = Utils.screenWidth / 12;
				m.topPad = Utils.screenHeight / 8;
				m.bottomPad = Utils.imageHeight(8) + Utils.imageHeight(92) + 40;
				m.opaque = false;
				break;

			case 5:
				m.bottomPad = Math.max(Utils.imageHeight(8), Utils.imageHeight(5));
				m.leftPad = m.rightPad = Utils.screenWidth / 12;
				m.topPad = Utils.screenHeight / 4;
				m.opaque = false;
				break;

			case 6:
				m.bottomPad = Math.max(Utils.imageHeight(8), Utils.imageHeight(5));
				m.leftPad = m.rightPad = Utils.screenWidth / 12;
				m.topPad = Utils.imageHeight(0);
				break;

			case 7:
				m.bottomPad = Utils.imageHeight(8) * 2;
				m.leftPad = m.rightPad = Utils.screenWidth / 12;
				m.topPad = 0;
				m.opaque = true;
				break;

			default:
				m.bottomPad = Math.max(Utils.imageHeight(8), Utils.imageHeight(5));
				m.leftPad = m.rightPad = Utils.screenWidth / 12;
				m.topPad = Utils.imageHeight(0);
				m.opaque = true;
				break;
		}

		// Menu 6 removes the rows of players whose rank is -1; row i + 2 belongs to player i.
		if(m.state == 6)
		{
			int removed = 0;

			for(int i = 0; i < HG.playerRanks.length; i++)
			{
				if(HG.playerRanks[i] == -1)
				{
					// Post-decrement accounts for rows already removed. Ranks {0, -1, -1, 2}:
					// player 1 removes row 3, then player 2 removes row 4 - 1 = 3, the row that
					// moved up.
					m.removeItem((i + 2) + (removed--));
				}
			}
		}
	}

	/**
	 * Adjusts the inner rectangle once contentHeight is known, then refreshes state-specific
	 * buttons.
	 */
	public static void updateBounds(Menu m)
	{
		switch(m.layout)
		{
			case 3:
			case 7:
			{
				// Layouts 3 and 7 push the panel down so the content ends just above the bottom
				// pad, with the top pad at least 5. Example: screen 208, content 100, bottom pad
				// 30 gives topPad 74, innerTop 78 and innerHeight 178 - 78 + 5 = 105.
				m.topPad = Math.max(5, Utils.screenHeight - m.contentHeight - m.bottomPad - 0 - 4);
				m.innerTop = m.topPad + 4;
				m.innerLeft = m.leftPad + 2;
				m.innerRight = Utils.screenWidth - m.rightPad - 2;
				m.innerBottom = Utils.screenHeight - m.bottomPad - 0;
				m.innerWidth = m.innerRight - m.innerLeft;
				m.innerHeight = m.innerBottom - m.innerTop + 5;
				break;
			}

			case 4:
			{
				// Layouts 4 and 5 shrink the inner area to the content so their framed panel fits
				// a short menu.
				m.innerHeight = Math.min(m.contentHeight, m.innerHeight);
				break;
			}

			case 5:
			{
				m.innerHeight = Math.min(m.contentHeight, m.innerHeight);
				break;
			}
		}

		// Menu 10 enables its first button only while the dice total is positive.
		switch(m.state)
		{
			case 10:
				refreshCountItem(m);
				break;
		}
	}

	public static void resetCounterIf(int oldState)
	{
		// Leaving the main menu clears the dice total, which the counters of menu 10 add up again.
		if(oldState == 0)
		{
			HG.diceCount = 0;
		}
	}

	public static boolean handleKeyEvent(Menu menu, int keyCode, boolean pressed, boolean repeat)
	{
		return handlerKeyEvent(menu, keyCode, pressed, repeat);
	}

	/**
	 * Measures an item by writing its height to item[1] and returns its view object for itemData;
	 * a non-null view from the handler replaces all of this, including the height.
	 */
	public static Object buildItemView(Menu m, int index, int itemType, int[] item)
	{
		Object overridden;
		if((overridden = handlerItemView(m, index, itemType, item)) != null)
		{
			return overridden;
		}

		switch(itemType)
		{
			// Text rows wrap to innerWidth - 10, matching the 5-pixel inset paintItem applies, in
			// font item[5]. Outside layout 2 10 pixels are added for the box; three lines of
			// height 12 give 46.
			case 101:
			{
				Object text = m.buildTextItem(index, Utils.getString(item[3]), item[5], m.innerWidth - 10);
				item[1] = textOf(text).length * Utils.lineHeight(item[5]);

				if(m.layout != 2)
				{
					item[1] += 10;
				}
				return text;
			}

			case 102:
			{
				Object text = m.buildText(index, Utils.getString(item[3]), 3);
				item[1] = textOf(text).length * Utils.lineHeight(3);
				return text;
			}

			// Text comes from HG.describeEntry(item[5], item[3]) in font 0.
			case 103:
			{
				Object text = m.buildTextItem(index, HG.describeEntry(item[5], item[3]), 0, m.innerWidth - 10);
				item[1] = textOf(text).length * Utils.lineHeight(0);
				return text;
			}

			// Image row: the height of image item[3].
			case 104:
				item[1] = Utils.imageHeight(item[3]);
				break;

			case 105:
				item[1] = item[3];
				break;

			case 201:
			case 202:
			{
				item[1] = Utils.lineHeight(3) + 3;
				item[1] += 8;
				break;
			}

			// Checkbox rows also load their checked state from option item[5], unless it is -1.
			case 203:
			{
				item[1] = Utils.lineHeight(3) + 3;
				item[1] += 8;
				if(item[5] != -1)
				{
					item[6] = HG.getOption(item[5]);
				}
				break;
			}

			// Slider: a text line plus 10 pixels of track and 1 of margin. Slots: 3 minimum, 4
			// maximum, 5 current value, 6 option index, 7 step, 8 number of steps.
			case 204:
			{
				item[1] = Utils.lineHeight(3) + 3;
				item[1] += 8;
				item[1] += 10;
				item[1]++;
				item[5] = HG.getOption(item[6]);
				// Whichever of step and step count is zero is derived from the other: min 0, max
				// 100, step 10 gives 10 steps; 5 steps give a step of 20.
				if(item[8] == 0)
				{
					item[8] = (item[4] - item[3]) / item[7];
				}
				else
				{
					item[7] = (item[4] - item[3]) / item[8];
				}
				break;
			}

			// Player rows are as tall as image 36 + item[3] plus 8.
			case 205:
			case 206:
			{
				item[1] = Utils.imageHeight(36 + item[3]);
				item[1] += 8;
				break;
			}

			case 207:
			{
				item[1] = Utils.lineHeight(5) + 3;
				item[1] += 8;
				break;
			}

			case 208:
			{
				// Counter item: its value is stored in HG.variables under its key and added to
				// HG.diceCount. Its view is the substituted label String rather than a text
				// pair.
				item[1] = Utils.lineHeight(3);
				item[1] += 8;
				HG.variables.put(new Integer(item[4]), new Integer(item[6]));
				HG.diceCount += item[6];
				HG.variables.put("count", String.valueOf(item[6]));
				return Utils.formatText(Utils.getString(item[3]), HG.variables);
			}
		}
		return null;
	}

	/**
	 * What a disabled item reports to activateItem; it returns true for every type.
	 */
	public static boolean isEnabled(int type)
	{
		return true;
	}

	/**
	 * Enables the first button only when some player has rank 0 and more than one player is not
	 * -1. Example ranks {0, 2, -1, -1}: enabled.
	 */
	public static void refreshButtons(Menu m)
	{
		int anyZero = 0;
		int count = 0;

		for(int i = 0; i < HG.playerRanks.length; i++)
		{
			if(HG.playerRanks[i] == 0)
			{
				anyZero = 1;
			}
			if(HG.playerRanks[i] != -1)
			{
				count++;
			}
		}
		m.setItemEnabled(m.findFirstSelectable(), anyZero != 0 && count > 1);
		// Reselecting refreshes the left soft key and the scroll target after the change.
		m.selectItem(m.selected);
	}

	/**
	 * Enables the first button only while HG.diceCount is positive, which is also the condition
	 * for its command in handleItemAction.
	 */
	public static void refreshCountItem(Menu m)
	{
		m.setItemEnabled(m.findFirstSelectable(), HG.diceCount > 0);
	}

	/**
	 * Runs a type-specific action for an activated item and returns whether it was handled.
	 */
	public static boolean handleItemAction(Menu m, int type, int[] item)
	{
		boolean handled = false;
		switch(type)
		{
			case 203:
				handled = false;
				break;

			// Cycles the player's rank forward through -1, 0, 1, 2, 3 and back to -1.
			case 205:
				if(++HG.playerRanks[item[3]] > 3)
				{
					HG.playerRanks[item[3]] = -1;
				}
				refreshButtons(m);
				handled = true;
				break;

			// Opens the name editor for this player, loading its name into HG.nameChars as indexes
			// into HG.charSet, with the cursor on the last character but at most index 5.
			case 206:
			{
				HG.editedPlayer = item[3];
				char[] chars = HG.playerNames[item[3]].toCharArray();
				// Fills six name codes. Characters missing from HG.charSet become code 0, as do
				// positions past the end of the name.
				for(int i = 0; i < 6; i++)
				{
					if(i < chars.length)
					{
						HG.nameChars[i] = Math.max(0, HG.charSet.indexOf(chars[i]));
					}
					else
					{
						HG.nameChars[i] = 0;
					}
				}
				HG.nameCursor = Math.min(chars.length - 1, 5);
				// The new scene is current after openScene, so its last visible item, the editor
				// row, gets selected.
				HG.openScene(7);
				HG.currentScene().selectItem(HG.currentScene().findLastVisible());
				handled = true;
				break;
			}

			// The counter's command only runs with at least one die counted, but the key is
			// consumed either way.
			case 208:
				if(HG.diceCount > 0)
				{
					HG.handleCommand(item[5], 0);
				}
				handled = true;
				break;
		}
		return handled;
	}

	/**
	 * Gives the selected item first use of a key; returning true stops handleKey from moving the
	 * cursor.
	 */
	public static boolean handleItemKeyPress(Menu m, int selected, int type, int[] item, int key)
	{
		boolean handled = false;
		switch(type)
		{
			// Slider: key 3 lowers the value by the step down to the minimum, only while the
			// stored value is above 0; key 4 raises it up to the maximum. Example: value 30, step
			// 10, minimum 0 gives 20.
			case 204:
				switch(key)
				{
					case 3:
					{
						handled = true;
						byte value;
						if((value = HG.getOption(item[6])) > 0)
						{
							int newValue;
							if((newValue = value - item[7]) < item[3])
							{
								newValue = item[3];
							}
							item[5] = newValue;
							HG.setOption(item[6], newValue);
							applyItemState(item, newValue);
						}
						break;
					}

					case 4:
					{
						handled = true;
						int newValue;
						if((newValue = HG.getOption(item[6]) + item[7]) > item[4])
						{
							newValue = item[4];
						}
						item[5] = newValue;
						HG.setOption(item[6], newValue);
						applyItemState(item, newValue);
						break;
					}
				}
				break;

			// Key 4 steps the rank forward and key 3 backward, each wrapping between -1 and 3.
			case 205:
				if(key == 4)
				{
					if(++HG.playerRanks[item[3]] > 3)
					{
						HG.playerRanks[item[3]] = -1;
					}
					refreshButtons(m);
					handled = true;
				}
				else if(key == 3)
				{
					if(--HG.playerRanks[item[3]] < -1)
					{
						HG.playerRanks[item[3]] = 3;
					}
					refreshButtons(m);
					handled = true;
				}
				break;

			// Name editor: keys 4 and 3 move the cursor with wrap-around, keys 5 and 2 step the
			// character code through HG.charSetArr with wrap-around.
			case 207:
				if(key == 4)
				{
					// Resetting lastCommandTick restarts the cursor blink so the edited character
					// is shown right after a key.
					HG.lastCommandTick = HG.ticks;
					if(++HG.nameCursor >= HG.nameChars.length)
					{
						HG.nameCursor = 0;
					}
					handled = true;
				}
				else if(key == 3)
				{
					HG.lastCommandTick = HG.ticks;
					if(--HG.nameCursor < 0)
					{
						HG.nameCursor = HG.nameChars.length - 1;
					}
					handled = true;
				}
				if(key == 5)
				{
					HG.lastCommandTick = HG.ticks;
					if(++HG.nameChars[HG.nameCursor] >= HG.charSetArr.length)
					{
						HG.nameChars[HG.nameCursor] = 0;
					}
					handled = true;
				}
				else if(key == 2)
				{
					HG.lastCommandTick = HG.ticks;
					if(--HG.nameChars[HG.nameCursor] < 0)
					{
						HG.nameChars[HG.nameCursor] = HG.charSetArr.length - 1;
					}
					handled = true;
				}
				break;

			// Counter: key 4 adds one while the shared total is below 10, key 3 removes one while
			// both the total and this item are positive; the label and the per-item entry under
			// key item[4] are updated together, and the key is consumed even at the limits.
			case 208:
				if(key == 4)
				{
					if(HG.diceCount < 10)
					{
						item[6]++;
						HG.diceCount++;
						HG.variables.put("count", String.valueOf(item[6]));
						m.setItemObject(selected, Utils.formatText(Utils.getString(item[3]), HG.variables));
						HG.variables.put(new Integer(item[4]), new Integer(item[6]));
					}
					refreshCountItem(m);
					handled = true;
				}
				else if(key == 3)
				{
					if(HG.diceCount > 0 && item[6] > 0)
					{
						item[6]--;
						HG.diceCount--;
						HG.variables.put("count", String.valueOf(item[6]));
						m.setItemObject(selected, Utils.formatText(Utils.getString(item[3]), HG.variables));
						HG.variables.put(new Integer(item[4]), new Integer(item[6]));
					}
					refreshCountItem(m);
					handled = true;
				}
				break;
		}
		return handled;
	}

	/**
	 * Tiles image 2 over the upper half, at most one row of image 3, then image 4 down to the
	 * bottom, and draws image 5 at the bottom centre, unless the handler painted the background.
	 */
	public static void paintBackground(Graphics g, Menu m)
	{
		if(handlerPaintBackground(g, m))
		{
			return;
		}
		int y;

		for(y = 0; y < Utils.screenHeight / 2; y += Utils.imageHeight(2))
		{
			for(int x = 0; x < Utils.screenWidth; x += Utils.imageWidth(2))
			{
				Utils.drawSprite(g, x, y, 2);
			}
		}

		// Starts where the first band ended, so it adds a row only if that band stopped within one
		// image-3 height of the middle.
		for(; y < Utils.screenHeight / 2 + Utils.imageHeight(3); y += Utils.imageHeight(3))
		{
			for(int x = 0; x < Utils.screenWidth; x += Utils.imageWidth(3))
			{
				Utils.drawSprite(g, x, y, 3);
			}
		}

		for(; y < Utils.screenHeight; y += Utils.imageHeight(4))
		{
			for(int x = 0; x < Utils.screenWidth; x += Utils.imageWidth(4))
			{
				Utils.drawSprite(g, x, y, 4);
			}
		}

		Utils.drawSprite(g, Utils.screenWidth / 2, Utils.screenHeight, 5);
	}

	/**
	 * Draws the layout's frame and then the items; when the handler paints the frame only the
	 * items are drawn.
	 */
	public static void paintFrame(Graphics g, Menu m)
	{
		if(handlerPaintFrame(g, m))
		{
			m.paint(g);
			return;
		}

		switch(m.layout)
		{
			// Layout 2 draws the header image and a white box with a black border reaching 5
			// pixels past the inner area on each side.
			case 2:
				if(! Utils.compactLayout)
				{
					Utils.drawSprite(g, Utils.screenWidth / 2, 0, 1);
				}
				else
				{
					Utils.drawSprite(g, Utils.screenWidth / 2, 0, 0);
				}
				g.setColor(0xFFFFFF);
				g.fillRect(m.innerLeft - 5, m.innerTop, m.innerWidth + 10, m.innerHeight);
				g.setColor(0x000000);
				g.drawRect(m.innerLeft - 5, m.innerTop, m.innerWidth - 1 + 10, m.innerHeight - 1);
				break;

			case 3:
				g.setColor(Utils.color(9));
				Utils.fillArea(g, 0, 0, Utils.screenWidth, Utils.screenHeight);
				break;

			case 4:
				g.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
				Utils.drawPanel(g, m.innerLeft - 5, m.innerTop - 5, m.innerWidth + 10, m.innerHeight + 10, 80);
				break;

			// Layout 5 plays effect 775 on every frame it is painted.
			case 5:
				Utils.playEffect(775);
				g.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
				Utils.drawPanel(g, m.innerLeft - 5, m.innerTop - 5, m.innerWidth + 10, m.innerHeight + 10, 143);
				break;

			default:
				if(! Utils.compactLayout)
				{
					Utils.drawSprite(g, Utils.screenWidth / 2, 0, 1);
				}
				else
				{
					Utils.drawSprite(g, Utils.screenWidth / 2, 0, 0);
				}
				break;
		}
		m.paint(g);
	}

	/**
	 * Draws corner images, scroll arrows, hints for the selected item and soft-key images on top
	 * of the items, unless the handler paints this layer.
	 */
	public static void paintChrome(Graphics g, Menu m)
	{
		Utils.resetClip(g);
		int margin = 0;
		int bottomY = Utils.screenHeight - margin;
		int softKeyX = Utils.screenWidth - Utils.imageWidth(8) - 16 - margin;
		int softKeyY = Utils.screenHeight - margin;
		if(handlerPaintChrome(g, m))
		{
			return;
		}

		switch(m.layout)
		{
			case 3:
			case 7:
			{
				int[] selectedItem;
				int cornerW = Utils.imageWidth(35);
				int cornerH = Utils.imageHeight(35);
				Utils.drawSprite(g, 0, 0, 35, 0);
				Utils.drawSprite(g, Utils.screenWidth - cornerW, 0, 35, 1);
				Utils.drawSprite(g, 0, Utils.screenHeight - cornerH, 35, 16);
				Utils.drawSprite(g, Utils.screenWidth - cornerW, Utils.screenHeight - cornerH, 35, 17);
				// Scroll arrows are frames 6 and 5 of image 8, placed either side of the bottom
				// centre.
				if(m.canScrollDown)
				{
					Utils.drawSprite(g, Utils.screenWidth / 2 + 1, Utils.screenHeight - margin, 8, 6);
				}
				if(m.canScrollUp)
				{
					Utils.drawSprite(g, Utils.screenWidth / 2 - 1 - Utils.imageWidth(8), Utils.screenHeight - margin, 8, 5);
				}
				// Frame-6/5 arrows mark name-editor rows; frame-8/7 arrows mark items that react
				// to keys 4 and 3.
				switch((selectedItem = m.getItem(m.selected))[0])
				{
					case 207:
						Utils.drawSprite(g, Utils.screenWidth / 2 + 1, Utils.screenHeight - margin, 8, 6);
						Utils.drawSprite(g, Utils.screenWidth / 2 - 1 - Utils.imageWidth(8), Utils.screenHeight - margin, 8, 5);
						// falls through

					case 205:
						Utils.drawSprite(g, Utils.screenWidth / 2 + 2 + Utils.imageWidth(8), Utils.screenHeight - margin, 8, 8);
						Utils.drawSprite(g, Utils.screenWidth / 2 - 2 - Utils.imageWidth(8) - Utils.imageWidth(8), Utils.screenHeight - margin, 8, 7);
						break;

					// Each counter arrow appears only when that direction can still change the
					// value, matching the limits in handleItemKeyPress.
					case 208:
						if(HG.diceCount < 10)
						{
							Utils.drawSprite(g, Utils.screenWidth / 2 + 2 + Utils.imageWidth(8), Utils.screenHeight - margin, 8, 8);
						}
						if(selectedItem[6] > 0)
						{
							Utils.drawSprite(g, Utils.screenWidth / 2 - 2 - Utils.imageWidth(8) - Utils.imageWidth(8), Utils.screenHeight - margin, 8, 7);
						}
						break;
				}
				if(m.leftKey != -1)
				{
					Utils.drawSprite(g, 16, bottomY, 8, m.leftKeyFrame);
				}
				if(m.rightKey != -1)
				{
					Utils.drawSprite(g, softKeyX, softKeyY, 8, m.rightKeyFrame);
					return;
				}
				break;
			}

			// Layouts 4 and 5 draw frame 4 on the right even when rightKey is -1.
			case 4:
			case 5:
				if(m.canScrollDown)
				{
					Utils.drawSprite(g, Utils.screenWidth / 2 + 1, Utils.screenHeight - margin, 8, 6);
				}
				if(m.canScrollUp)
				{
					Utils.drawSprite(g, Utils.screenWidth / 2 - 1 - Utils.imageWidth(8), Utils.screenHeight - margin, 8, 5);
				}
				if(m.leftKey != -1)
				{
					Utils.drawSprite(g, 16, bottomY, 8, m.leftKeyFrame);
				}
				Utils.drawSprite(g, softKeyX, softKeyY, 8, 4);
				break;

			case 8:
			case 9:
				Utils.drawMenuFrame(g, m);
				break;

			default:
			{
				int[] selectedItem;
				int cornerW = Utils.imageWidth(35);
				int cornerH = Utils.imageHeight(35);
				Utils.drawSprite(g, 0, 0, 35, 0);
				Utils.drawSprite(g, Utils.screenWidth - cornerW, 0, 35, 1);
				Utils.drawSprite(g, 0, Utils.screenHeight - cornerH, 35, 16);
				Utils.drawSprite(g, Utils.screenWidth - cornerW, Utils.screenHeight - cornerH, 35, 17);
				// The default layout also draws image 5 at the bottom centre, over which the
				// arrows are drawn.
				Utils.drawSprite(g, Utils.screenWidth / 2, Utils.screenHeight, 5);
				if(m.canScrollDown)
				{
					Utils.drawSprite(g, Utils.screenWidth / 2 + 1, Utils.screenHeight - margin, 8, 6);
				}
				if(m.canScrollUp)
				{
					Utils.drawSprite(g, Utils.screenWidth / 2 - 1 - Utils.imageWidth(8), Utils.screenHeight - margin, 8, 5);
				}
				switch((selectedItem = m.getItem(m.selected))[0])
				{
					case 207:
						Utils.drawSprite(g, Utils.screenWidth / 2 + 1, Utils.screenHeight - margin, 8, 6);
						Utils.drawSprite(g, Utils.screenWidth / 2 - 1 - Utils.imageWidth(8), Utils.screenHeight - margin, 8, 5);
						// falls through

					case 205:
						Utils.drawSprite(g, Utils.screenWidth / 2 + 2 + Utils.imageWidth(8), Utils.screenHeight - margin, 8, 8);
						Utils.drawSprite(g, Utils.screenWidth / 2 - 2 - Utils.imageWidth(8) - Utils.imageWidth(8), Utils.screenHeight - margin, 8, 7);
						break;

					case 208:
						if(HG.diceCount < 10)
						{
							Utils.drawSprite(g, Utils.screenWidth / 2 + 2 + Utils.imageWidth(8), Utils.screenHeight - margin, 8, 8);
						}
						if(selectedItem[6] > 0)
						{
							Utils.drawSprite(g, Utils.screenWidth / 2 - 2 - Utils.imageWidth(8) - Utils.imageWidth(8), Utils.screenHeight - margin, 8, 7);
						}
						break;
				}
				if(m.leftKey != -1)
				{
					Utils.drawSprite(g, 16, bottomY, 8, m.leftKeyFrame);
				}
				if(m.rightKey != -1)
				{
					Utils.drawSprite(g, softKeyX, softKeyY, 8, m.rightKeyFrame);
				}
				break;
			}
		}
	}

	/**
	 * Shrinks the static clip by the frame borders, even for an unselected item so its content
	 * lines up with selected ones, and draws the frame only when selected. Image 6 is used for
	 * active items and 7 for inactive ones.
	 */
	public static void paintSelectionFrame(Graphics g, Menu m, int itemType, boolean selected, boolean active)
	{
		int frame = active ? 6 : 7;
		clipX += Utils.imageWidth(frame, 16387);
		clipY += Utils.imageHeight(frame, 16385);
		int frameX = clipX;
		int frameY = clipY;
		clipWidth -= Utils.imageHeight(frame, 16387) + Utils.imageWidth(frame, 16389);
		clipHeight -= Utils.imageHeight(frame, 16385) + Utils.imageHeight(frame, 16391);
		int frameW = clipWidth;
		int frameH = clipHeight;
		if(! selected)
		{
			return;
		}

		// Each part is drawn under its own clip so tiled pieces do not overhang: centre fill, then
		// left and right edges, then top and bottom edges, then the four corners.
		g.setClip(m.innerLeft, m.innerTop, m.innerWidth, m.innerHeight);
		Utils.saveClip(g);
		Utils.clipTo(g, frameX, frameY, frameW, frameH);

		for(int dx = 0; dx < frameW; dx += Utils.imageWidth(frame, 16388))
		{
			for(int dy = 0; dy < frameH; dy += Utils.imageHeight(frame, 16388))
			{
				Utils.drawSprite(g, frameX + dx, frameY + dy, frame, 16388);
			}
		}
		Utils.restoreClip(g);
		Utils.clipTo(g, 0, frameY, Utils.screenWidth, frameH);

		for(int dy = 0; dy < frameH; dy += Utils.imageHeight(frame, 16387))
		{
			Utils.drawSprite(g, frameX, frameY + dy, frame, 16387);
			Utils.drawSprite(g, frameX + frameW, frameY + dy, frame, 16389);
		}
		Utils.restoreClip(g);
		Utils.clipTo(g, frameX, 0, frameW, Utils.screenHeight);

		for(int dx = 0; dx < frameW; dx += Utils.imageWidth(frame, 16385))
		{
			Utils.drawSprite(g, frameX + dx, frameY, frame, 16385);
			Utils.drawSprite(g, frameX + dx, frameY + frameH, frame, 16391);
		}
		Utils.restoreClip(g);
		Utils.clipTo(g, 0, 0, Utils.screenWidth, Utils.screenHeight);
		Utils.drawSprite(g, frameX, frameY, frame, 16384);
		Utils.drawSprite(g, frameX + frameW, frameY, frame, 16386);
		Utils.drawSprite(g, frameX, frameY + frameH, frame, 16390);
		Utils.drawSprite(g, frameX + frameW, frameY + frameH, frame, 16392);
		Utils.restoreClip(g);
	}

	/**
	 * Draws one item inside the clip rectangle set by paint; the content-type cases draw text or
	 * images, the selectable cases add selection frames and colours for active, selected and
	 * inactive states.
	 */
	public static void paintItem(Graphics g, Menu m, int y, int index, int itemType, boolean active,
			boolean selected, int[] item)
	{
		// Limits drawing vertically to the inner area while keeping the horizontal clip.
		g.setClip(g.getClipX(), m.innerTop, g.getClipWidth(), m.innerHeight);
		switch(itemType)
		{
			// Outside layout 2 a text row is drawn in a bordered white box with its text 5 pixels
			// down and right.
			case 101:
				if(m.layout != 2)
				{
					g.setColor(0xFFFFFF);
					g.fillRect(clipX, clipY, clipWidth, clipHeight);
					g.setColor(0x000000);
					g.drawRect(clipX, clipY, clipWidth - 1, clipHeight - 1);
					clipY += 5;
				}
				clipX += 5;
				m.paintWrapped(g, m.getItemText(index), item[5], item[4], 0, Utils.color(17), 0);
				break;

			case 102:
			{
				m.paintWrapped(g, m.getItemText(index), 3, item[4], 2, Utils.color(18), Utils.color(19));
				break;
			}

			case 103:
			{
				clipX += 5;
				m.paintWrapped(g, m.getItemText(index), 0, item[4], 0, Utils.color(17), 0);
				break;
			}

			case 104:
			{
				int spriteId = item[3];
				int frameId = item[4];
				Utils.drawSprite(g, m.innerLeft, y, spriteId, frameId);
				break;
			}

			// Button frames are drawn only for style values 0, 2 and 3 in item[6]; other values
			// get none.
			case 201:
			{
				switch(item[6])
				{
					case 0:
					{
						paintSelectionFrame(g, m, itemType, selected, active);
						break;
					}

					case 2:
					{
						paintSelectionFrame(g, m, itemType, selected, active);
						break;
					}

					case 3:
					{
						paintSelectionFrame(g, m, itemType, selected, active);
						break;
					}
				}
				int mode;
				int textColor;
				int shadowColor;

				// Active items use mode 1 with a text colour and a shadow colour; inactive ones
				// use mode 0 with shadow 0.
				if(active)
				{
					if(selected)
					{
						if(itemType == 202)
						{
							mode = 1;
							textColor = Utils.color(7);
							shadowColor = Utils.color(8);
						}
						else
						{
							mode = 1;
							textColor = Utils.color(15);
							shadowColor = Utils.color(16);
						}
					}
					else if(itemType == 202)
					{
						mode = 1;
						textColor = Utils.color(5);
						shadowColor = Utils.color(6);
					}
					else
					{
						mode = 1;
						textColor = Utils.color(11);
						shadowColor = Utils.color(12);
					}
				}
				else
				{
					mode = 0;
					textColor = Utils.color(11);
					shadowColor = 0;
				}
				m.paintTextItem(g, Utils.getString(item[3]), 3, Graphics.HCENTER | Graphics.VCENTER, mode, textColor, shadowColor, selected);
				break;
			}

			case 202:
			case 203:
			{
				if(selected)
				{
					paintSelectionFrame(g, m, itemType, selected, active);
				}

				// Checkbox row: an unselected item gets the same border inset paintSelectionFrame
				// would give a selected one, then the box is drawn, frame 1 when unchecked, and
				// the text moves right by the box width plus 10.
				if(itemType == 203)
				{
					if(! selected)
					{
						clipX += Utils.imageWidth(6, 16387);
						clipWidth -= Utils.imageHeight(6, 16387) + Utils.imageWidth(6, 16389);
					}
					int boxWidth = Utils.imageWidth(8);
					Utils.drawCheckbox(g, clipX + 5 + boxWidth / 2, clipMidY + 0, 8, item[6] == 0 ? 1 : 0, Graphics.HCENTER | Graphics.VCENTER);
					clipX += boxWidth + 10;
					clipWidth -= boxWidth + 10;
				}

				int mode;
				int textColor;
				int shadowColor;
				if(active)
				{
					if(selected)
					{
						if(itemType == 202)
						{
							mode = 1;
							textColor = Utils.color(7);
							shadowColor = Utils.color(8);
						}
						else
						{
							mode = 1;
							textColor = Utils.color(15);
							shadowColor = Utils.color(16);
						}
					}
					else if(itemType == 202)
					{
						mode = 1;
						textColor = Utils.color(5);
						shadowColor = Utils.color(6);
					}
					else
					{
						mode = 1;
						textColor = Utils.color(11);
						shadowColor = Utils.color(12);
					}
				}
				else
				{
					mode = 0;
					textColor = Utils.color(11);
					shadowColor = 0;
				}
				m.paintTextItem(g, Utils.getString(item[3]), 3, Graphics.HCENTER | Graphics.VCENTER, mode, textColor, shadowColor, selected);
				break;
			}

			// Slider: a percentage label, a track over the middle 80% of the inner width, end
			// marks and a knob with a shadow offset by 2 pixels.
			case 204:
			{
				paintSelectionFrame(g, m, itemType, selected, active);
				clipMidY = y;
				// Percent is value * 100 / maximum, for example 40 of 80 gives 50.
				int percent = item[5] * 100 / item[4];
				m.paintText(g, new StringBuffer().append(String.valueOf(percent)).append("%").toString(), 3, Graphics.HCENTER | Graphics.TOP, 2, selected ? Utils.color(15) : Utils.color(11), Utils.color(12), clipMidY + 2);
				clipY = y + Utils.lineHeight(3);
				clipY++;
				g.setColor(Utils.color(21));
				g.fillRect(m.innerLeft + m.innerWidth / 10, clipY + 5 - 1, m.innerWidth * 8 / 10 + 1, 2);
				g.setColor(Utils.color(20));
				g.fillRect(m.innerLeft + m.innerWidth / 10, clipY, 1, 10);
				g.setColor(Utils.color(20));
				g.fillRect(m.innerRight - m.innerWidth / 10 - 1, clipY, 1, 10);
				// With innerWidth 150 and 50%, the knob sits at 150 * 8 / 10 * 50 / 100 + 15 + 1 =
				// 76 from innerLeft.
				int knob = m.innerWidth * 8 / 10 * percent / 100 + m.innerWidth / 10 + 1;
				g.setColor(Utils.color(12));
				g.fillRect(m.innerLeft + knob - 1, clipY + 2, 6, 10);
				g.setColor(Utils.color(22));
				g.fillRect(m.innerLeft + knob - 3, clipY, 6, 10);
				break;
			}

			case 205:
			{
				// A player with rank -1 is drawn like an inactive item, with image 34 over its
				// picture.
				paintSelectionFrame(g, m, itemType, selected, active && HG.playerRanks[item[3]] != -1);
				int spriteId = 36 + item[3];
				int halfW = Utils.imageWidth(spriteId) / 2;
				int halfH = Utils.imageHeight(spriteId) / 2 + 4;
				Utils.drawSprite(g, m.innerLeft + halfW, y + halfH, spriteId, 16441);
				int mode;
				int textColor;
				int shadowColor;
				String label;
				if(active && HG.playerRanks[item[3]] != -1)
				{
					if(selected)
					{
						mode = 1;
						textColor = Utils.color(15);
						shadowColor = Utils.color(16);
					}
					else
					{
						mode = 1;
						textColor = Utils.color(11);
						shadowColor = Utils.color(12);
					}
				}
				else
				{
					mode = 0;
					textColor = Utils.color(11);
					shadowColor = 0;
					Utils.drawSprite(g, m.innerLeft + halfW, y + halfH, 34);
				}
				// The label is the string for the player's rank, with string 264 for -1 and any
				// other value.
				switch(HG.playerRanks[item[3]])
				{
					case 0:
						label = Utils.getString(263);
						break;

					case 1:
						label = Utils.getString(260);
						break;

					case 2:
						label = Utils.getString(262);
						break;

					case 3:
						label = Utils.getString(261);
						break;

					default:
						label = Utils.getString(264);
						break;
				}
				// Text starts after the player's picture.
				clipX += Utils.imageWidth(spriteId);
				clipWidth -= Utils.imageWidth(spriteId);
				m.paintTextItem(g, label, 3, Graphics.HCENTER | Graphics.VCENTER, mode, textColor, shadowColor, selected);
				break;
			}

			case 206:
			{
				paintSelectionFrame(g, m, itemType, selected, active);
				int spriteId = 36 + item[3];
				int halfW = Utils.imageWidth(spriteId) / 2;
				int halfH = Utils.imageHeight(spriteId) / 2 + 4;
				Utils.drawSprite(g, m.innerLeft + halfW, y + halfH, spriteId, 16441);
				int mode;
				int textColor;
				int shadowColor;
				if(active)
				{
					if(selected)
					{
						if(itemType == 202)
						{
							mode = 1;
							textColor = Utils.color(7);
							shadowColor = Utils.color(8);
						}
						else
						{
							mode = 1;
							textColor = Utils.color(15);
							shadowColor = Utils.color(16);
						}
					}
					else if(itemType == 202)
					{
						mode = 1;
						textColor = Utils.color(5);
						shadowColor = Utils.color(6);
					}
					else
					{
						mode = 1;
						textColor = Utils.color(11);
						shadowColor = Utils.color(12);
					}
				}
				else
				{
					mode = 0;
					textColor = Utils.color(11);
					shadowColor = 0;
				}
				// Player rows show the player's current name next to the picture.
				String name = HG.playerNames[item[3]];
				clipX += Utils.imageWidth(spriteId);
				clipWidth -= Utils.imageWidth(spriteId);
				m.paintTextItem(g, name, 3, Graphics.HCENTER | Graphics.VCENTER, mode, textColor, shadowColor, selected);
				break;
			}

			case 207:
				paintSelectionFrame(g, m, itemType, selected, active);
				y += 4;

				for(int col = 0; col < HG.nameChars.length; col++)
				{
					// Characters sit at innerWidth * (col + 1) / 7, so six characters with
					// innerWidth 140 fall at 20, 40 and so on up to 120.
					int colX = m.innerLeft + (col + 1) * m.innerWidth / 7;

					if(col == HG.nameCursor && selected)
					{
						// blinking cursor on the edited character
						if((HG.ticks - HG.lastCommandTick) / (Math.max(5, 1) * 20) % 3 != 0)
						{
							// The divisor is 100 ticks: the character shows for the first 100
							// ticks after a key, then the underscore for the next 200, then it
							// repeats.
							Utils.drawText(g, colX, y, "_", 5, Graphics.HCENTER | Graphics.TOP, 1, 16776960, Utils.color(16));
						}
						else
						{
							Utils.drawText(g, colX, y, HG.charSetArr[HG.nameChars[col]], 5, Graphics.HCENTER | Graphics.TOP, 1, 16776960, Utils.color(16));
						}
					}
					else
					{
						Utils.drawText(g, colX, y, HG.charSetArr[HG.nameChars[col]], 5, Graphics.HCENTER | Graphics.TOP, 1, Utils.color(15), Utils.color(16));
					}
				}
				break;

			case 208:
			{
				paintSelectionFrame(g, m, itemType, selected, active);
				int mode;
				int textColor;
				int shadowColor;
				if(active)
				{
					if(selected)
					{
						mode = 1;
						textColor = Utils.color(15);
						shadowColor = Utils.color(16);
					}
					else
					{
						mode = 1;
						textColor = Utils.color(11);
						shadowColor = Utils.color(12);
					}
				}
				else
				{
					mode = 0;
					textColor = Utils.color(11);
					shadowColor = 0;
				}
				// The counter's view is its substituted label String built by buildItemView or
				// handleItemKeyPress.
				m.paintTextItem(g, String.valueOf(m.getItemObject(index)), 3, Graphics.HCENTER | Graphics.VCENTER, mode, textColor, shadowColor, selected);
				break;
			}
		}
	}

	/**
	 * Reads a short length prefix and that many bytes, decoded with the platform's default
	 * charset.
	 */
	public static String readString(DataInputStream stream) throws IOException
	{
		byte[] bytes = new byte[stream.readShort()];
		stream.readFully(bytes);
		return new String(bytes);
	}

	public static void notifyHandler(int event, int arg)
	{
		if(handler != null)
		{
			handler.handleAction(event, arg);
		}
	}

	// the optional handler class is looked up by name
	public static void loadHandler()
	{
		// Any failure, such as the class being absent, leaves handler null, and every hook then
		// falls back to the built-in behaviour.
		try
		{
			handler = (MoreGames) Class.forName("unnamed.MoreGames").newInstance();
			if(handler != null)
			{
				handler.loadConfig();
			}
		}
		catch(Throwable e)
		{
			;
		}
	}

	/**
	 * While the handler reports isAnimating, setupLayout leaves the pads unchanged.
	 */
	public static boolean handlerOverridesLayout(Menu m, int state)
	{
		if(handler == null)
		{
			return false;
		}
		return handler.isAnimating();
	}

	public static void notifyHandlerLayout(Menu m)
	{
		if(handler != null)
		{
			handler.updateItem(m);
		}
	}

	/**
	 * A non-null view from the handler replaces buildItemView's own measuring for every item.
	 */
	public static Object handlerItemView(Menu m, int index, int itemType, int[] item)
	{
		if(handler == null)
		{
			return null;
		}
		return handler.getData();
	}

	/**
	 * Loads an image from the "/mg/" resource folder, returning null when it cannot be created.
	 */
	public static Image loadImage(String name)
	{
		Image result = null;
		try
		{
			result = Image.createImage(new StringBuffer().append("/mg/").append(name).toString());
		}
		catch(Exception e)
		{
			new StringBuffer().append("MoreGames.<loadImage>() ").append(e).toString();
			result = null;
		}
		return result;
	}

	public static void notifyHandlerShow()
	{
		if(handler != null)
		{
			handler.loadPage();
		}
	}

	public static void notifyHandlerDone()
	{
		if(handler != null)
		{
			handler.scrollText();
		}
	}

	public static void handlerPaintOver(Graphics g)
	{
		if(handler != null)
		{
			handler.paintPage(g);
		}
	}

	public static boolean handlerPaintBackground(Graphics g, Menu m)
	{
		if(handler == null)
		{
			return false;
		}
		return handler.paintBackground(g);
	}

	public static boolean handlerPaintChrome(Graphics g, Menu m)
	{
		if(handler == null)
		{
			return false;
		}
		return handler.paintOverlay(g, m);
	}

	/**
	 * When true, paintFrame skips the layout frame and draws only the items.
	 */
	public static boolean handlerPaintFrame(Graphics g, Menu m)
	{
		if(handler == null)
		{
			return false;
		}
		return handler.isClipped();
	}

	public static void handlerPaintFront(Graphics g)
	{
		if(handler != null)
		{
			handler.paintHint(g);
		}
	}

	public static boolean handlerKey(int key, boolean keyUp)
	{
		if(handler == null)
		{
			return false;
		}
		return handler.handleKey(key, keyUp);
	}

	/**
	 * Last stage of key handling in handleKey; without a handler no key is consumed here.
	 */
	public static boolean handlerKeyEvent(Menu m, int keyCode, boolean pressed, boolean repeat)
	{
		if(handler == null)
		{
			return false;
		}
		return handler.isFocusLocked();
	}

	/**
	 * Optional handler instance; while null, the hooks above return false or null and do nothing
	 * else.
	 */
	public static MoreGames handler = null;
}

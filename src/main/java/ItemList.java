/*
 * A scrollable menu page that keeps MenuItem rows in a Vector, lays them out as a single-column
 * list or a grid (layoutMode 2), moves a selection and a scroll window over them, and paints the
 * frame, title icons, soft-key labels, scroll bar and rows. It also holds static state that every
 * list shares: fonts and screen metrics, the item area set by setOrigin, a sprite cache that maps
 * keys to ImageFrame cells cut from sheet images, and a string-to-byte settings table with stream
 * load and save. initFonts must run before initResources, which reads itemFont and (through
 * initMetrics) titleFont and then builds the template instance that later lists copy. After items
 * change, layoutItems has to run before navigation or painting, because it sets lineHeight,
 * columns, visibleCount, selectableCount and each item's position.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemList extends Page {
	/**
	 * Cell size of the status-icon sheet, set by loadSheet; it also bounds lineHeight and
	 * titleHeight from below.
	 */
	public static short iconWidth;
	public static short iconHeight;
	/**
	 * Two pixels less than the icon cell; drawStrikeThrough uses these as the length of its diagonal
	 * strokes.
	 */
	public static short iconInnerWidth;
	public static short iconInnerHeight;
	// 2 lays the items out as a grid, anything else as a list
	public byte layoutMode = 1;
	/**
	 * Kind 1 makes show() display the parent page instead of this one.
	 */
	public byte kind = 0;
	/**
	 * Frame rectangle used for the title and soft keys; the first constructor copies it from the
	 * template instance.
	 */
	public short x, y, width, height;
	/**
	 * Item area shared by every list, set through setOrigin; row positions and the scroll bar are
	 * measured from it.
	 */
	public static short originX, originY, areaWidth, areaHeight;
	public String text;
	/**
	 * Row height from measure(): the font height or iconHeight + 2, whichever is larger.
	 */
	public short lineHeight;
	/**
	 * MenuItems in display order; layoutItems can remove children that are not visible and replace
	 * a long text item with several wrapped lines.
	 */
	public Vector items = new Vector();
	/**
	 * Commands for this page, created on first add; addCommand keeps it free of nulls and
	 * duplicates.
	 */
	public Vector commands;
	public Font font;
	/**
	 * Vertical offset passed to each item's draw call so text sits centred in a row taller than
	 * the font.
	 */
	public short padding;
	public short selectedIndex;
	/**
	 * Number of items that fit in the area (rows times columns), capped at the item count.
	 */
	public short visibleCount;
	/**
	 * Index of the first painted item; setSelection keeps it a multiple of columns.
	 */
	public short firstVisible;
	/**
	 * Top of the firstVisible item; painting subtracts it from every row so the list scrolls.
	 */
	public short scrollY;
	/**
	 * Number of items whose isSelectable() was true at the last layout; when zero, setSelection parks
	 * the selection outside the list.
	 */
	public short selectableCount;
	public short columns = 1;
	/**
	 * Gradient strip for the highlighted row, shared by all lists and rebuilt only when the needed
	 * width changes.
	 */
	public static Image rowImage;
	/**
	 * Template list whose frame rectangle, kind and font new lists copy.
	 */
	public static ItemList instance;
	/**
	 * Widest getIconWidth() seen among items, used as the icon column width; layoutItems only
	 * raises it and never resets it.
	 */
	public int iconColumnWidth;
	/**
	 * hasScrollBar() result from the last frame; a change makes paintFrame redraw the whole frame.
	 */
	public boolean scrollVisible;
	/**
	 * Pre-rendered frame with the logo, drawn instead of redrawing the frame on every paint when
	 * present.
	 */
	public static Image background;
	public static int footerY, footerHeight, labelY;
	public static int headerHeight, titleHeight, titleY;
	public static Font titleFont, labelFont, defaultFont, itemFont,
			menuFont, smallFont, mediumFont;
	/**
	 * Keys are whatever callers pass (Byte icon indexes, emoticon strings, Long ids); values are
	 * ImageFrame cells or objects given to registerObject.
	 */
	private static Hashtable imageCache = new Hashtable();
	/**
	 * Created in the static initializer, so loadSettings can merge into it before anything else
	 * runs.
	 */
	private static Hashtable settingValues;

	/**
	 * A kind of -1 means take the template instance's kind. Without a template the list gets kind
	 * 0, an empty rectangle and no font, whatever kind was passed.
	 */
	public ItemList(Page parent, String text, byte kind, short pageId) {
		super(null, parent, AppController.instance, pageId);
		ItemList template = instance;

		if (template != null) {
			this.setup(text, (kind == -1) ? template.kind : kind, template.x, template.y, template.width, template.height);
			this.font = template.font;
		} else {
			this.setup(text, (byte) 0, 0, 0, 0, 0);
		}
	}

	public ItemList(Page parent, String text, short pageId) {
		this(parent, text, (byte) -1, pageId);
	}

	public ItemList(ItemList parent, String text, byte kind, int x, int y, int w, int h, short pageId) {
		super(null, parent, AppController.instance, pageId);
		this.setup(text, kind, x, y, w, h);
	}

	/**
	 * Every list starts with the select command in its commands.
	 */
	private void setup(String text, byte kind, int x, int y, int w, int h) {
		this.text = text;
		this.kind = kind;
		this.x = (short) x;
		this.y = (short) y;
		this.width = (short) w;
		this.height = (short) h;
		this.addCommand(QueuedCommand.selectCommand);
	}

	public final String getTitle() {
		return this.text;
	}

	public static void setOrigin(int originX, int originY, int w, int h) {
		ItemList.originX = (short) originX;
		ItemList.originY = (short) originY;
		ItemList.areaWidth = (short) w;
		ItemList.areaHeight = (short) h;
	}

	public final void setTitle(String text) {
		this.text = text;
	}

	/**
	 * Vector.contains uses equals, so re-adding an equal command has no effect.
	 */
	public final void addCommand(QueuedCommand command) {
		if (this.commands == null) {
			this.commands = new Vector();
		}
		if ((command == null) || (this.commands.contains(command))) {
			return;
		}
		this.commands.addElement(command);
	}

	/**
	 * Matches on commandType, so every command of that type goes, not just one object.
	 */
	public final void removeCommands(short commandType) {
		if (this.commands != null) {
			for (int i = 0; i < this.commands.size(); i++) {
				if (commandType == ((QueuedCommand) this.commands.elementAt(i)).commandType) {
					this.commands.removeElementAt(i--);
				}
			}
		}
	}

	/**
	 * Removes all commands with this command's type, not only this instance.
	 */
	public final void removeCommand(QueuedCommand command) {
		if (command == null) {
			return;
		}
		this.removeCommands(command.commandType);
	}

	public static void repaintScreen() {
		AppController.instance.repaint();
	}

	/**
	 * A kind-1 list shows its parent page instead of itself.
	 */
	public final void show() {
		if (this.kind == 1) {
			AppController.instance.show(this.parent);
		} else {
			AppController.instance.show(this);
		}
	}

	/**
	 * Most commands are passed on to Page carrying the current item, which is null when
	 * nothing is selected. Type 0 on a list with no parent only activates a header (type 6) row;
	 * type 8 activates the current row directly and repaints.
	 */
	public final void onCommand(QueuedCommand command) {
		MenuItem item = this.getCurrentItem();
		switch (command.commandType) {
		case 0:
			if (this.parent != null) {
				command.item = this.getCurrentItem();
				super.onCommand(command);
			} else if ((item != null) && (item.getType() == 6)) {
				this.activateCurrent();
			}
			break;
		case 8:
			this.activateCurrent();
			repaintScreen();
			break;
		default:
			command.item = item;
			super.onCommand(command);
			break;
		}
	}

	/**
	 * Example: font height 14 and iconHeight 16 give lineHeight 18 and padding 2, half the 4 extra
	 * pixels.
	 */
	public void measure() {
		int h = getLineHeight(this.font);
		this.lineHeight = (short) Math.max(iconHeight + 2, h);
		this.padding = 0;
		if (this.lineHeight > h) {
			this.padding += MXit.divideRounded(this.lineHeight - h, 2);
		}
	}

	public static int defaultColor() {
		return 0;
	}

	/**
	 * Runs two passes: the first updates child rows and collects counts and widths, the second
	 * wraps long text rows and gives every row its left, top, width and height. It finishes by
	 * restoring the selection and repainting when this list is on screen.
	 */
	public void layoutItems() {
		measure();
		int maxTextWidth = 0;
		short y = 0;
		short maxItemWidth = (this.layoutMode == 2) ? 0 : areaWidth;
		this.selectableCount = 0;
		int maxBadgeWidth = 0;

		for (short i = 0; i < this.items.size(); i++) {
			MenuItem item = (MenuItem) this.items.elementAt(i);
			int width;
			// A child row takes its selectable and visible states from whether its parent row is
			// selected; a child whose isVisible() is then false is dropped, and i-- keeps the loop
			// on the element that moved into its slot.
			if (item.hasParent()) {
				MenuItem parent = (MenuItem) item.parent;
				item.setSelectable(parent.isSelected());
				item.setVisible(parent.isSelected());
				if (!item.isVisible()) {
					this.items.removeElementAt(i);

					i--;

					continue;
				}
			}
			this.selectableCount += (item.isSelectable()) ? 1 : 0;
			if (item.getIconWidth() > this.iconColumnWidth) {
				this.iconColumnWidth = item.getIconWidth();
			}
			if (item.getBadgeWidth() > maxBadgeWidth) {
				maxBadgeWidth = item.getBadgeWidth();
			}

			if ((this.layoutMode == 2)
					&& ((width = this.font.stringWidth(item.text)) > maxItemWidth)) {
				maxItemWidth = ((short) width);
			}
		}

		// Grid cell width is the widest text plus icon column, badge and 5 pixels. Example: text
		// 60, icon 16, badge 0 give 81, and an areaWidth of 240 gives 2 columns.
		if (this.layoutMode == 2) {
			maxItemWidth = ((short) (maxItemWidth + this.iconColumnWidth
					+ maxBadgeWidth + 1 + 4));
			this.columns = ((short) (areaWidth / maxItemWidth));
		} else if (this.items.size() > areaHeight / this.lineHeight) {
			maxItemWidth = ((short) (maxItemWidth - 6));
		}

		maxTextWidth = maxItemWidth - this.iconColumnWidth - maxBadgeWidth;

		for (int i = 0; i < this.items.size(); i++) {
			MenuItem item = (MenuItem) this.items.elementAt(i);

			int fontWidth = this.font.stringWidth(item.text);

			// A text row (type 5) wider than the space left after icon and badge is replaced by
			// one new type-5 row per wrapped line, each a full row with the original colour. The
			// new rows are inserted before the original, which is then removed.
			if ((item.getType() == 5)
					&& (fontWidth > maxTextWidth)) {
				String[] strs = MessageListScreen.wrapText(item.text,
						this.font, maxTextWidth);

				for (int j = 0; j < strs.length; j++) {
					MenuItem insertItem = new MenuItem((byte) 5, strs[j]);
					if (insertItem.parent == null) {
						insertItem.parent = this;
					}
					insertItem.color = item.color;
					insertItem.left = originX;
					insertItem.top = y;
					insertItem.width = maxItemWidth;
					insertItem.height = this.lineHeight;
					y = (short) (y + this.lineHeight);
					this.items.insertElementAt(insertItem, i + j);
				}
				this.items.removeElement(item);
				// the loop increment supplies the last step past the wrapped lines
				i += strs.length - 1;
			} else {
				if (this.layoutMode == 2) {
					// Grid column is i % columns. Example: with 3 columns and cells 81 wide, item
					// 4 sits at originX + 81.
					item.left = ((short) (originX + i % this.columns * maxItemWidth));
				} else {
					item.left = originX;
				}
				item.top = y;
				item.width = maxItemWidth;
				item.height = this.lineHeight;

				// A child of a selected parent takes a row of its own; otherwise it reuses the
				// parent's top and y does not move.
				if (item.hasParent()) {
					MenuItem parent = (MenuItem) item.parent;
					if (parent.isSelected()) {
						y = (short) (y + this.lineHeight);
					} else {
						item.top = parent.top;
					}
				} else if (this.layoutMode == 2) {
					// In a grid, y moves down only after the last column. Example: with 3 columns,
					// items 2, 5 and 8 end their rows.
					if (i % this.columns + 1 >= this.columns) {
						y = (short) (y + this.lineHeight);
					}

				} else {
					y = (short) (y + this.lineHeight);
				}

			}

		}

		// Example: areaHeight 200 and lineHeight 18 fit 11 rows; with 2 columns that is 22 items,
		// or fewer if the list is shorter.
		this.visibleCount = ((short) Math.min(
				areaHeight / this.lineHeight * this.columns, this.items.size()));

		MenuItem item;
		if ((item = this.getCurrentItem()) != null) {
			this.selectItem(item);
		} else if (getItemCount() > 0) {
			this.selectIndex(0);
		}
		if (AppController.instance.getCurrentPage() == this) {
			repaintScreen();
		}
	}

	public final void selectNext() {
		moveForward(1);
	}

	public void selectNextRow() {
		moveForward(this.columns);
	}

	/**
	 * Stepping past the end wraps to the same column in the first row. Example: 10 items, 3
	 * columns, index 8 plus a row gives 11, which becomes 8 % 3 = 2. setSelection then searches
	 * forward for a selectable item.
	 */
	private void moveForward(int amount) {
		int index;
		if (getItemCount() > 0) {
			if ((index = this.selectedIndex + amount) >= getItemCount()) {
				index = this.selectedIndex % this.columns;
			}
			if (index >= this.firstVisible + this.visibleCount) {
				this.firstVisible += this.columns;
			}
			setSelection(index, true);
		}
	}

	public final void selectPrevious() {
		moveBackward(1);
	}

	public void selectPreviousRow() {
		moveBackward(this.columns);
	}

	/**
	 * Stepping before the start adds the whole full rows to land in the same column near the
	 * bottom, and one more row when that row exists. Example: 10 items, 3 columns, index 0 minus a
	 * row is -3, then 6, and since 6 + 3 < 10 it becomes 9.
	 */
	private void moveBackward(int amount) {
		if (getItemCount() > 0) {
			int index = this.selectedIndex - amount;
			if ((index < 0) && ((index = index + getItemCount() / this.columns
					* this.columns) + this.columns < getItemCount())) {
				index += this.columns;
			}

			if (index < this.firstVisible) {
				this.firstVisible -= this.columns;
			}
			setSelection(index, false);
		}
	}

	/**
	 * Jumps one window and clamps to the last item; setSelection may then move on to the next
	 * selectable item.
	 */
	public void pageDown() {
		if (getItemCount() > 0) {
			int index = this.selectedIndex + this.visibleCount;
			setSelection(Math.min(getItemCount() - 1, index), true);
		}
	}

	public void pageUp() {
		if (getItemCount() > 0) {
			int index = this.selectedIndex - this.visibleCount;
			setSelection(Math.max(0, index), false);
		}
	}

	public final void resetItemColor() {
		if ((this.selectedIndex >= 0) && (this.selectedIndex < getItemCount())) {
			MenuItem item = (MenuItem) this.items.elementAt(this.selectedIndex);
			item.color = defaultColor();
		}
	}

	/**
	 * Acts only when at least one item is selectable and the item's isFocused() is true; an item
	 * not in the list moves the selection to index 0.
	 */
	public final boolean selectItem(MenuItem item) {
		if ((this.selectableCount == 0) || (item == null)) {
			return false;
		}
		if (item.isFocused()) {
			int i;
			if ((i = this.items.indexOf(item)) == -1) {
				if (getItemCount() > 0) {
					selectIndex(0);
				} else {
					return false;
				}
			} else {
				selectIndex(i);
			}
			return true;
		}
		return false;
	}

	public boolean selectIndex(int index) {
		return setSelection(index, true);
	}

	public final MenuItem getItem(int index) {
		return (MenuItem) this.items.elementAt(index);
	}

	// Swaps the item and header commands when the selected item's type changes
	public void updateSoftKeys() {
		AppController m = AppController.instance;
		boolean changed = false;
		MenuItem item;
		if (((item = this.getCurrentItem()) != null) && (this == m.activePage)) {
			if ((item.getType() == 6) && (m.rightCommand != null) && (m.rightCommand.commandType == 13)) {
				this.removeCommand(QueuedCommand.chatCommand);
				this.addCommand(QueuedCommand.groupCommand);
				changed = true;
			} else if ((item.getType() != 6) && (m.rightCommand != null) && (m.rightCommand.commandType == 14)) {
				this.removeCommand(QueuedCommand.groupCommand);
				this.addCommand(QueuedCommand.chatCommand);
				changed = true;
			}
			if (changed) {
				m.show(this);
			}
		}
	}

	/**
	 * Out-of-range indexes become index % columns. Java's % keeps the sign, so a negative index
	 * stays negative and ends with nothing selected and firstVisible 0. From the start index the
	 * loop steps in the given direction, wrapping at both ends, until it reaches a selectable item.
	 */
	public final boolean setSelection(int index, boolean shiftUp) {
		int j;
		if ((index >= 0) && (index < getItemCount())) {
			j = index;
		} else {
			if (getItemCount() > 0) {
				j = index % this.columns;
			} else {
				return false;
			}
		}
		int direction = shiftUp ? 1 : -1;
		if (this.selectableCount == 0) {
			// Nothing can be selected, so the index is set just past the end or before the start;
			// getCurrentItem then returns null.
			j = shiftUp ? this.items.size() : -1;
		} else {
			while ((((shiftUp) && (j >= 0)) || ((!shiftUp) && (j < this.items.size())))
					&& !getItemAt(j).isSelectable()) {
				j += direction;
				if ((shiftUp) && (j >= this.items.size())) {
					j = 0;
				} else if ((!shiftUp) && (j < 0)) {
					j = this.items.size() - 1;
				}
			}
		}

		if (j < 0) {
			this.firstVisible = 0;
		} else if (j >= this.items.size()) {
			this.firstVisible = ((short) Math.min(getItemCount()
					- this.visibleCount, getItemCount() - 1));
		} else if (((j < this.firstVisible) || (j >= this.firstVisible
				+ this.visibleCount))
				&& (this.visibleCount > 0)) {
			this.firstVisible = ((short) Math.min(j / this.visibleCount
					* this.visibleCount,
					Math.max(0, getItemCount() - this.visibleCount)));
			if (this.firstVisible % this.columns != 0) {
				this.firstVisible += this.columns - this.firstVisible
						% this.columns;
			}
		}
		this.selectedIndex = ((short) j);
		// The scroll offset always follows the first visible row, not the selected one.
		this.scrollY = getItem(this.firstVisible).top;
		updateSoftKeys();
		return true;
	}

	public MenuItem getCurrentItem() {
		if ((this.selectedIndex >= 0) && (this.selectedIndex < getItemCount())) {
			return (MenuItem) this.items.elementAt(this.selectedIndex);
		}
		return null;
	}

	public final MenuItem getItemAt(int index) {
		if ((index >= 0) && (index < getItemCount())) {
			return (MenuItem) this.items.elementAt(index);
		}
		return null;
	}

	public final MenuItem findItem(String text) {
		MenuItem item;
		for (int i = 0; i < this.items.size(); i++) {
			if ((item = (MenuItem) this.items.elementAt(i)).text.equals(text)) {
				return item;
			}
		}
		return null;
	}

	public final MenuItem findItemByData(Object data, int start) {
		if (data != null) {
			MenuItem item;
			for (int i = start; i < this.items.size(); i++) {
				if ((item = (MenuItem) this.items.elementAt(i)).payload != null) {
					if (data.equals(item.payload)) {
						return item;
					}
				}
			}
		}
		return null;
	}

	public final int indexOfItem(String text) {
		MenuItem item;
		for (int i = 0; i < this.items.size(); i++) {
			if ((item = (MenuItem) this.items.elementAt(i)).text.equals(text)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Makes type-4 rows act as a radio group: it walks back to the row before the run of type-4
	 * rows, clears every type-4 row in the run after it, and then sets the given one.
	 */
	public final void closeGroup(MenuItem item) {
		int i = this.items.indexOf(item);
		for (; (i >= 0)
				&& (((MenuItem) this.items.elementAt(i)).getType() == 4); i--) {
		}

		for (int j = i + 1; j < this.items.size(); j++) {
			MenuItem it = (MenuItem) this.items.elementAt(j);
			if (it.getType() != 4) {
				break;
			}
			it.clearState();
		}
		item.setChecked(true);
	}

	/**
	 * Returns the set type-4 row in the run right after the row with this text. If no row has that
	 * text, the index -1 becomes 0 and the scan starts at the top of the list.
	 */
	public final MenuItem findGroupItem(String text) {
		int j = indexOfItem(text);
		j++;
		for (int i = j; i < this.items.size(); i++) {
			MenuItem it = (MenuItem) this.items.elementAt(i);
			if (it.getType() != 4) {
				break;
			}
			if (it.isChecked()) {
				return it;
			}
		}
		return null;
	}

	/**
	 * A type-4 row is chosen within its group and then choiceCommand is sent through
	 * onCommand; other rows handle activation themselves.
	 */
	public void activateCurrent() {
		MenuItem em;
		if ((em = this.getCurrentItem()) != null) {
			if (em.getType() == 4) {
				closeGroup(em);
				onCommand(QueuedCommand.choiceCommand);
			} else {
				em.activate();
			}
		}
	}

	/**
	 * Text rows (type 5) get colour 255; all others get the default colour 0.
	 */
	public final MenuItem addItem(MenuItem item) {
		if (item.parent == null) {
			item.parent = this;
		}
		this.items.addElement(item);

		if (item.getType() != 5) {
			item.color = ItemList.defaultColor();
		} else {
			item.color = 255;
		}
		return item;
	}

	public final MenuItem addHeader(String text) {
		return addItem(new MenuItem((byte) 6, text));
	}

	public final MenuItem addTextItem(String text) {
		return addItem(new MenuItem((byte) 5, text));
	}

	public final MenuItem addChoice(String name) {
		return addItem(new MenuItem((byte) 3, name));
	}

	public final MenuItem addGroup(String text) {
		return addItem(new MenuItem((byte) 4, text));
	}

	public final MenuItem addSubMenu(String text, Page subMenu) {
		return addItem(new MenuItem(text, subMenu));
	}

	public final MenuItem addCommandItem(String text, QueuedCommand command) {
		return addItem(new MenuItem(text, command));
	}

	/**
	 * Builds a type-4 row carrying a payload; the icon is looked up in the sprite cache and must
	 * be an ImageFrame.
	 */
	public final MenuItem addDataItem(Object iconObject, String text, Object data) {
		MenuItem item = new MenuItem((byte) 4, text);
		item.payload = data;
		if (iconObject != null) {
			item.icon = ((ImageFrame) getCachedObject(iconObject));
		}

		return addItem(item);
	}

	public final void insertItem(MenuItem item, int index) {
		// Indexes outside the list are clamped to the start or end instead of throwing.
		if (index < 0) {
			index = 0;
		} else if (index > getItemCount()) {
			index = getItemCount();
		}
		if (item.parent == null) {
			item.parent = this;
		}
		this.items.insertElementAt(item, index);
	}

	public final void removeItem(MenuItem item) {
		if (item == null) {
			return;
		}
		if (this.items.contains(item)) {
			this.items.removeElement(item);
		}
	}

	public final int getItemCount() {
		return this.items.size();
	}

	public void clear() {
		this.items.removeAllElements();
	}

	/**
	 * Clips to a 12 by 12 box over the icon and draws four diagonal strokes one pixel apart, the
	 * first and last in the non-black colour and the inner two in black.
	 */
	public static void drawStrikeThrough(Graphics g, int x, int y) {
		g.setClip(x + 1, y + 2, 12, 12);
		int cy = g.getClipY() - 1;
		for (int j = 0; j < 4; j++) {
			g.setColor((j == 0) || (j == 3) ? 16765355 : 0);

			g.drawLine(g.getClipX(), cy, g.getClipX() + iconInnerWidth, cy
					+ iconInnerHeight);
			cy++;
		}
	}

	/**
	 * Fills up to four status icons in a fixed order, as Byte sprite keys or an item's icon, and
	 * returns how many were written; callers pass an array of at least four.
	 */
	public static int collectIcons(Object[] icons) {
		int numIcons = 0;
		MenuItem item;
		if (SettingsStore.loggedIn) {
			icons[(numIcons++)] = new Byte(Contact.getIconIndex(0,
					SettingsStore.presence));
		}
		if (AppController.unreadTotal != 0) {
			icons[(numIcons++)] = new Byte((byte) 19);
		}

		if ((SettingsStore.mood != 0)
				&& ((item = AppController.instance.statusList.findGroupItem("Mood")) != null)) {
			icons[numIcons++] = item.icon;
		}
		if (SettingsStore.networkError) {
			icons[(numIcons++)] = new Byte((byte) 23);
		}
		return numIcons;
	}

	/**
	 * The title and icons are centred together. Example: width 240, text 80, space 4, icon 16 and
	 * two icons give textX = x + 120 - (80 + 40) / 2 = x + 60. The caller's clip is saved and
	 * restored around the drawing.
	 */
	public final void drawTitle(Graphics g, int x, int y, boolean dirty) {
		if (!dirty) {
			return;
		}

		Object[] icons = new Object[4];
		int numIcons = collectIcons(icons);
		Font font = titleFont;
		int spaceWidth = font.charWidth(' ');
		int gap = Math.max(1, MXit.divideRounded(iconInnerWidth, 6));
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		g.setClip(x, y, this.width, titleHeight);

		int textWidth = font.stringWidth(this.text);

		int textX = x + this.width / 2 - (textWidth + (spaceWidth + iconWidth) * numIcons) / 2;

		g.setFont(titleFont);
		g.setColor(0);
		g.drawString(this.text, textX, titleY, Graphics.TOP | Graphics.LEFT);

		int iconY = y + (titleHeight - iconWidth) / 2;

		int iconX = textX + textWidth + spaceWidth;
		// Draw icons
		for (int i = 0; i < numIcons; i++) {
			drawSprite(icons[i], g, iconX, iconY, Graphics.TOP | Graphics.LEFT, true);

			// Byte 23 is the error icon added by collectIcons, so it gets the cursor strokes drawn
			// over it.
			if (SettingsStore.networkError && icons[i].equals(new Byte((byte) 23))) {
				drawStrikeThrough(g, iconX, iconY);
			}
			iconX += iconWidth + gap;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * The anchors place the right, middle and left labels; the middle label is drawn only on the
	 * Nokia platform.
	 */
	public final void drawSoftKeyLabels(Graphics g, boolean dirty) {
		AppController m = AppController.instance;
		if (!dirty) {
			return;
		}
		g.setFont(labelFont);
		String label;
		if (m.rightCommand != null) {
			label = m.rightCommand.getLabel();
			g.setColor(3355443);
			g.drawString(label, width - 6 - 1, labelY, Graphics.TOP | Graphics.RIGHT);
		}
		if ((MXit.nokiaPlatform) && (m.middleCommand != null)) {
			label = m.middleCommand.getLabel();
			g.setColor(0);
			g.drawString(label, this.width / 2, labelY, Graphics.TOP | Graphics.HCENTER);
		}
		if (m.leftCommand != null) {
			label = m.leftCommand.getLabel();
			g.setColor(3355443);
			g.drawString(label, 6, labelY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void drawItem(Graphics g, MenuItem item, int offset) {
		item.draw(g, ItemList.originY - this.scrollY, this.iconColumnWidth,
				offset);
	}

	/**
	 * Draws the highlight behind the selected row from the cached gradient, narrowed by 6 pixels
	 * when a scroll bar shows. In grid mode it also outlines the cell.
	 */
	public final void drawItemBackground(Graphics g, MenuItem item) {
		int y = originY + item.top - this.scrollY;

		int width = (this.layoutMode == 2) ? item.width
				: areaWidth;
		width -= (hasScrollBar()) ? 6 : 0;

		if ((rowImage == null) || (width != rowImage.getWidth())) {
			rowImage = Image.createImage(width, item.height);
			drawGradient(rowImage.getGraphics(), 0, 0, width, item.height,
					12765913, 10002864, true);
		}

		g.drawImage(rowImage, item.left, y, Graphics.TOP | Graphics.LEFT);
		g.setColor(8686483);

		g.drawLine(item.left, y + item.height - 1, item.left + width - 1, y
				+ item.height - 1);

		if (this.layoutMode == 2) {
			g.drawLine(item.left + width, y, item.left + width, y + item.height
					- 1);
			g.setColor(14870254);

			g.drawLine(item.left, y, item.left, y + item.height - 1);

			g.drawLine(item.left, y - 1, item.left + width, y - 1);
		}

	}

	public final boolean hasScrollBar() {
		return getItemCount() > this.visibleCount;
	}

	/**
	 * The bar is 6 pixels wide at the right of the item area and reaches up into the header's
	 * lower strip. Thumb height is proportional with a minimum of 5. Example: height 200, 10
	 * visible of 40 gives 50.
	 */
	public final void drawScrollBar(Graphics g, boolean dirty) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		int x = originX + areaWidth - 6;
		int y = originY - ((headerHeight - titleHeight) / 2
				+ (originY - headerHeight));

		int height = areaHeight + (originY - y);

		// Nothing is drawn when the clip lies left of the bar or below it.
		if ((clipX + clipWidth < x) || (clipY > y + height)) {
			return;
		}

		if (!dirty) {
			g.setClip(clipX, clipY - (originY - y), clipWidth, clipHeight
					+ (originY - y));
		}
		g.setColor(3355443);

		g.drawLine(x, y, x, y + height);

		g.drawLine(x + 6 - 1, y, x + 6 - 1, y + height);

		drawGradient(g, x + 1, y, 4, height, 7829367, 16777215, false);

		int scrollBarHeight = Math.max(height * this.visibleCount / getItemCount(), 5);

		int scrollBarY;

		if (this.selectedIndex == getItemCount() - 1) {
			scrollBarY = height - scrollBarHeight + 1;
		} else {
			// Scaled by 100 to keep precision in integer maths. Example: (200 - 50) * 100 / 39 =
			// 384, and at index 20 that is 384 * 20 / 100 = 76. The last item pins the thumb to
			// the bottom.
			scrollBarY = (height - scrollBarHeight) * 100 / (getItemCount() - 1) * this.selectedIndex / 100;
		}
		g.setColor(3355443);

		g.drawLine(x + 1, y + scrollBarY, x + 6 - 2, y + scrollBarY);
		g.drawLine(x + 1, y + scrollBarY + scrollBarHeight - 1, x + 6 - 2, y + scrollBarY + scrollBarHeight - 1);

		g.setColor(12238050);
		g.drawLine(x + 1, y + scrollBarY + 1, x + 1, y + scrollBarY + scrollBarHeight - 2);
		g.drawLine(x + 1, y + scrollBarY + 1, x + 6 - 2, y + scrollBarY + 1);

		g.setColor(5000878);
		g.drawLine(x + 6 - 2, y + scrollBarY + 2, x + 6 - 2, y + scrollBarY + scrollBarHeight - 2);
		g.drawLine(x + 2, y + scrollBarY + scrollBarHeight - 2, x + 6 - 3, y + scrollBarY + scrollBarHeight - 2);

		g.setColor(8947916);
		g.fillRect(x + 2, y + scrollBarY + 2, 2, scrollBarHeight - 4);
	}

	public final void paintFrame(Graphics g, boolean dirty) {
		// The scroll bar appearing or disappearing changes row widths, so the whole frame is
		// redrawn.
		if (this.scrollVisible != hasScrollBar()) {
			dirty = true;

			g.setClip(this.x, this.y, this.width, this.height);
		}

		this.scrollVisible = hasScrollBar();
		drawBackground(g);
		drawTitle(g, this.x, this.y, dirty);
		drawSoftKeyLabels(g, dirty);

		if (this.scrollVisible) {
			drawScrollBar(g, dirty);
		}
	}

	/**
	 * Rows are drawn from firstVisible until one whose middle falls below the area. The selected
	 * selectable row is held back and drawn last over its highlight, in white when its colour is 0.
	 * Rows that are not focused are drawn grey.
	 */
	public void paint(Graphics g, int bottomY, boolean dirty) {
		paintFrame(g, dirty);
		int j = -1;
		int verticalOffset = this.padding;

		g.setFont(this.font);
		MenuItem item;
		for (int i = this.firstVisible; i < getItemCount(); i++) {
			if (!((item = (MenuItem) this.items.elementAt(i)).top + this.lineHeight / 2 < this.scrollY + areaHeight)) {
				break;
			}
			if ((i == this.selectedIndex) && (item.isSelectable())) {
				j = i;
			} else {
				if (item.isFocused()) {
					g.setColor(item.color);
				} else {
					g.setColor(11184810);
				}
			}
			drawItem(g, item, verticalOffset);
		}

		if (j != -1) {
			MenuItem selectedItem = (MenuItem) this.items.elementAt(j);
			drawItemBackground(g, selectedItem);
			g.setColor((selectedItem.color == 0) ? 16777215 : 16733491);
			drawItem(g, selectedItem, verticalOffset);
		}
	}

	/**
	 * Chooses the menu font whose line count in the given length is nearest 14, using tenths for
	 * precision. Example: length 176 with small height 12 gives 146 and medium height 15 gives
	 * 117, so the small font wins.
	 */
	public static final void initFonts(int screenWidth) {

		Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		Font medBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		Font smallBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		Font defaultFont = mediumFont;
		Font menuFont = mediumFont;
		Font labelFont = smallBold;
		Font boldFont = medBold;
		Font itemFont = mediumFont;

		// The large bold font is used for the title only when its line height fits within the icon
		// cell; otherwise medium bold is used.
		if (getLineHeight(titleFont) <= iconWidth) {
			boldFont = titleFont;
		}

		int smallLines = screenWidth * 10 / smallFont.getHeight();
		int mediumLines = screenWidth * 10 / mediumFont.getHeight();

		defaultFont = mediumFont;

		if (Math.abs(140 - smallLines) < Math.abs(140 - mediumLines)) {
			menuFont = smallFont;
		} else {
			menuFont = mediumFont;
		}

		// fontSize is set only when unset: 1 for the medium menu font, 0 for the small one.
		if (SettingsStore.fontSize == -1) {
			SettingsStore.fontSize = menuFont != smallFont ? 1 : 0;
		}

		ItemList.mediumFont = mediumFont;
		ItemList.smallFont = smallFont;
		ItemList.titleFont = boldFont;
		ItemList.labelFont = labelFont;
		ItemList.defaultFont = defaultFont;
		ItemList.menuFont = menuFont;
		ItemList.itemFont = itemFont;
	}

	/**
	 * The argument is used as the screen height: initResources passes screenHeight, and labelY is
	 * measured up from it. titleHeight is at least iconWidth + 2, and headerHeight adds a shadow
	 * strip of titleHeight / 6 + 1.
	 */
	public static final void initMetrics(int screenHeight) {
		int fh = getLineHeight(titleFont);

		titleHeight = Math.max(fh, iconWidth + 2);

		int ih = titleHeight / 6;

		headerHeight = titleHeight + (ih + 1);

		titleY = -getPadding() + (getFontHeight(titleFont) - getFontBaseline(titleFont)) / 2;
		footerHeight = getFontBaseline(labelFont) - getPadding() + 1;

		// The footer gap grows with screen size. Example: 262 gives 2, which is added above and
		// below the label.
		int gap = MXit.divideRounded(screenHeight, 131);

		footerHeight += gap + gap;
		footerY = footerHeight + 1;
		labelY = screenHeight - footerHeight + gap - getPadding();
	}

	public static final void drawBackground(Graphics g) {
		if (background != null) {
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
			return;
		}
		drawFrame(g, instance.width, instance.height, null);
	}

	/**
	 * Fills the background, then draws the title gradient, a divider line, the shadow strip below
	 * it, the logo centred, and the footer as a flat band of footerY -
	 * footerHeight pixels followed by a gradient.
	 */
	public static final void drawFrame(Graphics g, int w, int h, Image logo) {
		g.setColor(13687521);
		g.fillRect(0, 0, w, h);
		int ih = titleHeight / 6;
		ih++;

		drawGradient(g, 0, 0, w, titleHeight + 1, 13291234, 9478104, true);

		int border = titleHeight;

		g.setColor(7569325);

		g.drawLine(0, border, w, border);

		border++;

		drawGradient(g, 0, border, w, ih, 3882560, 14935795, true);

		if (logo != null) {
			g.drawImage(logo, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
		}

		int dh = footerHeight;

		int y = h - footerY;

		g.setColor(13290969);

		g.fillRect(0, y, w, footerY - dh);

		drawGradient(g, 0, y + (footerY - dh), w, dh, 13291234, 7372728, true);
	}

	/**
	 * The status sheet holds 25 icons in two rows, each cached under its Byte index, which is how
	 * collectIcons and drawSprite refer to them.
	 */
	public static final void loadSheet(Image image) {
		int columns = MXit.divideRounded(25, 2);
		iconWidth = ((short) (image.getWidth() / columns));
		iconHeight = ((short) (image.getHeight() / 2));
		iconInnerWidth = ((short) (iconWidth - 2));
		iconInnerHeight = ((short) (iconHeight - 2));

		Byte[] list = new Byte[25];

		for (byte i = 0; i < list.length; i = (byte) (i + 1)) {
			list[i] = new Byte(i);
		}
		splitSprites(image, list, columns, 2);
	}

	/**
	 * loadSheet has to run before initMetrics because titleHeight depends on iconWidth. Each
	 * emoticon group is one cell of a 33-cell strip, so all its spellings share one sprite. When
	 * the logo cannot be loaded no background image is made, and drawBackground draws the frame on
	 * each paint.
	 */
	public static final void initResources(String[][] emoList, int screenWidth, int screenHeight) throws IOException {

		AppController.instance.progressImage = Image.createImage("/progress.png");

		Image emoSheet = Image.createImage("/emo.png");

		splitSprites(emoSheet, emoList, 33, 1);

		Image image = Image.createImage("/s3.png");

		loadSheet(image);

		Image logo = null;
		try {
			logo = Image.createImage("/carea.png");
		} catch (Exception ignored) {
		}

		initMetrics(screenHeight);

		if (logo != null) {
			background = Image.createImage(screenWidth, screenHeight);

			drawFrame(background.getGraphics(), background.getWidth(), background.getHeight(), logo);
		}

		instance = new ItemList(null, "", (byte) 0, 0, 0, screenWidth, screenHeight, (short) 1);

		// The template list's area is the screen between the header and the footer.
		setOrigin(0, headerHeight, screenWidth, screenHeight - headerHeight - (footerY + 1));
		instance.font = itemFont;
		instance.layoutItems();
	}

	private static Object cacheSprite(Image image, Object key, int left, int top, int width, int height) {
		imageCache.put(key, new ImageFrame(image, left, top, width, height));

		return key;
	}

	/**
	 * Long keys never equal the String or Byte keys used for sprites, so registered objects cannot
	 * overwrite a sprite.
	 */
	public static void registerObject(Object obj, long key) {
		imageCache.put(new Long(key), obj);
	}

	public static void unregisterObject(long key) {
		imageCache.remove(new Long(key));
	}

	/**
	 * Cell idx maps to column idx % cols and row idx / cols; an array entry gives every key in it
	 * the same cell. Example: with 13 columns, idx 14 is at (width, height). The loop stops at
	 * whichever is shorter, the cells or the entries.
	 */
	public static Object[] splitSprites(Image image, Object[] sheet, int cols, int rows) {
		int width = image.getWidth() / cols;
		int height = image.getHeight() / rows;

		for (int idx = 0; (idx < cols * rows) && (idx < sheet.length); idx++) {
			if (sheet[idx].getClass().isArray()) {
				for (int j = 0; j < ((Object[]) sheet[idx]).length; j++) {
					cacheSprite(image, ((Object[]) sheet[idx])[j], idx % cols
							* width, idx / cols * height, width, height);
				}
			} else {
				cacheSprite(image, sheet[idx], idx % cols * width, idx / cols
						* height, width, height);
			}
		}

		return sheet;
	}

	/**
	 * Takes either an ImageFrame or a cache key; a key with no entry draws nothing.
	 */
	public static void drawSprite(Object key, Graphics g, int x, int y, int anchor, boolean restore) {
		ImageFrame frame = null;
		if ((key instanceof ImageFrame)) {
			frame = (ImageFrame) key;
		} else {
			frame = (ImageFrame) imageCache.get(key);
		}
		drawSpriteData(frame, g, x, y, anchor, restore);
	}

	/**
	 * A visible frame is drawn by clipping to the cell and shifting the sheet so the cell lands at
	 * x, y. A BOTTOM|LEFT anchor moves the clip above y. clipRect intersects with the current
	 * clip, hence the optional restore. A frame that is not visible has its whole image drawn at
	 * x, y with TOP|LEFT, ignoring the anchor.
	 */
	public static void drawSpriteData(ImageFrame frame, Graphics g, int x, int y, int anchor, boolean restore) {
		if (frame == null) {
			return;
		}
		if (frame.visible) {
			int clipX = 0;
			int clipY = 0;
			int clipWidth = 0;
			int clipHeight = 0;
			if (restore) {
				clipX = g.getClipX();
				clipY = g.getClipY();
				clipWidth = g.getClipWidth();
				clipHeight = g.getClipHeight();
			}

			int yadj = 0;
			short height = 0;

			if (anchor == (Graphics.BOTTOM | Graphics.LEFT)) {
				height = frame.height;
				yadj = frame.image.getHeight() - height;
			}

			g.clipRect(x, y - height, frame.width,
					frame.height + ((frame.image.getHeight() == frame.height) ? 1 : 0));

			g.drawImage(frame.image, x - frame.left, y - frame.top + yadj, anchor);

			if (restore) {
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		} else {
			g.drawImage(frame.image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Returns 0 when the key is not cached.
	 */
	public static int getSpriteWidth(String key) {
		ImageFrame frame;
		if ((frame = (ImageFrame) imageCache.get(key)) != null) {
			return frame.width;
		}
		return 0;
	}

	public static final Object getCachedObject(Object key) {
		return imageCache.get(key);
	}

	private static void initSettings() {
		settingValues = new Hashtable();
	}

	/**
	 * Format is a short count, then for each entry a UTF key and a signed byte. Entries are merged
	 * into the existing table, so keys not in the stream keep their values.
	 */
	public static void loadSettings(DataInputStream stream) throws IOException {
		int count = stream.readShort();
		for (int i = 0; i < count; i++) {
			String key = stream.readUTF();
			int value = stream.readByte();
			settingValues.put(key, new Integer(value));
		}
	}

	public static void saveSettings(DataOutputStream stream) throws IOException {
		stream.writeShort(settingValues.size());
		String key;
		// The loop body writes the key and the update clause writes its value, so each byte
		// follows its key, matching loadSettings; values are cut to one byte.
		for (Enumeration e = settingValues.keys(); e.hasMoreElements(); stream.writeByte(((Integer) settingValues.get(key)).byteValue())) {
			stream.writeUTF(key = (String) e.nextElement());
		}
	}

	public static final int getPadding() {
		return 0;
	}

	public static final int getFontHeight(Font font) {
		return font.getHeight();
	}

	public static final int getFontBaseline(Font font) {
		return font.getBaselinePosition();
	}

	public static final int getLineHeight(Font font) {
		return font.getHeight();
	}

	/**
	 * Interpolates each channel in fixed point scaled by 1000, row by row when vertical is true and
	 * column by column otherwise. Example: height 3, red from 0 to 200 gives a step of 100000 and
	 * rows 0, 100, 200. A one-line span uses color1 alone, and a zero size draws nothing.
	 */
	public static void drawGradient(Graphics g, int x, int y, int w, int h, int color1, int color2, boolean vertical) {
		if ((w == 0) || (h == 0)) {
			return;
		}

		int r = (color1 & 0xFF0000) >> 16;
		int gr = (color1 & 0xFF00) >> 8;
		int b = color1 & 0xFF;
		int r2 = (color2 & 0xFF0000) >> 16;
		int g2 = (color2 & 0xFF00) >> 8;
		int b2 = color2 & 0xFF;
		r *= 1000;
		gr *= 1000;
		b *= 1000;

		int dv = (vertical) ? h : w;
		int dr = 0;
		int dg = 0;
		int db = 0;

		if (dv > 1) {
			dr = (r2 * 1000 - r) / (dv - 1);
			dg = (g2 * 1000 - gr) / (dv - 1);
			db = (b2 * 1000 - b) / (dv - 1);
		}

		for (int i = 0; i < dv; i++) {
			if (vertical) {
				g.setColor(r / 1000, gr / 1000, b / 1000);
				g.drawLine(x, y + i, x + w - 1, y + i);
			} else {
				g.setColor(r / 1000, gr / 1000, b / 1000);

				g.drawLine(x + i, y, x + i, y + h - 1);
			}

			r += dr;
			gr += dg;
			b += db;
		}
	}

	/**
	 * 33 groups in the order of the emoticon sheet's cells; the first spelling of each group is
	 * listed first.
	 */
	public static String[][] getEmoticons() {
		return new String[][] {
				{ ":-)", ":)" }, { ":-(", ":(" }, { ";-)", ";)" },
				{ ":-D", ":D", ":->", ":>" }, { ":-|", ":|" },
				{ ":-O", ":O" }, { ":-P", ":P" }, { ":-$", ":$" },
				{ "8-)" }, { "(H)" }, { "(F)" }, { "(m)" }, { "(f)" },
				{ "(*)" }, { "(c)" }, { "(x)" }, { "(i)" }, { ":e", ":-e" },
				{ ":-x", ":x" }, { "(z)" }, { "(U)" }, { "(G)" }, { ":o(" },
				{ ":-{", ":{" }, { ":-}", ":}" }, { "8-o", "8o" },
				{ ":'(" }, { ":-?", ":?" }, { ":-~", ":~" }, { ":-z", ":z" },
				{ ":L)" }, { "8-|", "8|" }, { "P-)" } };
	}

	static {
		initSettings();
	}

}

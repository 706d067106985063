/*
 * Describes one row of an ItemList menu: text, an optional icon, an optional check badge, and a
 * short of bit flags holding the row type in its low three bits plus selected, focused, enabled,
 * selectable and visible bits. draw lays out icon, text and badge inside the row's rectangle while
 * restoring the caller's clip after each step. activate acts by type: a type 1 row shows and opens
 * its target Page, while command and checkbox rows send a command to the Page they belong to.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuItem
{
	public ImageFrame icon;
	public String text;
	
	public Object parent, target, payload;
	public int color;
    
    public short left, top, width, height;
    /**
     * -1 means no badge; 0x0C is checked and 0x0D unchecked, and the same value is the sprite key
     * draw uses for the badge.
     */
    public byte state;
    
    public static final ImageFrame noIcon = null;
    private short flags;
    
    
    public MenuItem(byte type, String text) {
        
        this.setup(text, type);
    }
    
    public MenuItem(String text, Page target) {
        
        this.setup(text, (byte) 1);
        this.target = target;
    }
    
    public MenuItem(String text, QueuedCommand target) {
        
        this.setup(text, (byte) 2);
        this.target = target;
    }
    
    /**
     * Order matters: setFocused also sets the selectable bit, so the type 5 branch must run after
     * it to clear selectable again. Rows start with the enabled bit cleared and visible set.
     */
    private void setup(String text, byte type) {
        
        this.text = text;
        this.setType(type);
        this.icon = noIcon;
        this.state = -1;
        
        this.setEnabled(false);
        this.setFocused(true);
        this.setVisible(true);
        
        if (type == 5) {
            
            this.setSelectable(false);
            this.color = 0xFF;
            
        } else {
            this.setSelectable(true);
        }
    }
    
    public final QueuedCommand getCommand() {
        return (QueuedCommand) target;
    }
    
    //=================================================
    // Flags
    //-------------------------------------------------
    
    private final boolean hasFlag(int flag) {
        return ((this.flags & flag) == flag);
    }
    
    public final void setFlag(boolean enable, int flag) {
        
        if (enable) {
            this.flags |= flag;
        } else {
            this.flags &= (~flag & 0xFF);
        }
    }
    
    public final boolean isSelected() {
        return this.hasFlag(0x08);
    }
    
    public final void setSelected(boolean selected) {
        this.setFlag(selected, 0x08);
    }
    
    public final boolean isFocused() {
        return this.hasFlag(0x10);
    }
    
    public final void setFocused(boolean focused) {
        this.setFlag(focused, 0x10);
        // the selectable flag follows the focus flag
        this.setSelectable(focused);
    }
    
    private void setEnabled(boolean enabled) {
        this.setFlag(enabled, 0x20);
    }
    
    public final boolean isSelectable() {
        return this.hasFlag(0x40);
    }
    
    public final void setSelectable(boolean selectable) {
        this.setFlag(selectable, 0x40);
    }
    
    public final boolean isVisible() {
        return this.hasFlag(0x80);
    }
    
    public final void setVisible(boolean visible) {
        this.setFlag(visible, 0x80);
    }
    
    public final boolean hasParent() {
        return this.parent instanceof MenuItem;
    }
    
    public final int getType() {
        return (this.flags & 0x07); // 0b00000111
    }
    
    /**
     * Clears the three type bits then adds type, so type must be 0 to 7; a larger value would
     * carry into the flag bits, for example 8 would set the selected bit.
     */
    private void setType(byte type) {
        this.flags &= ~0x07;
        this.flags += type;
    }
    
    public final void setIcon(int i) {
        this.icon = (ImageFrame) ItemList.getCachedObject(new Byte((byte) i));
    }
    
    public final void setChecked(boolean state) {
        this.state = (byte) (state ? 0x0C : 0x0D);
    }
    
    public final void clearState() {
        this.state = (byte) -1;
    }
    
    public final boolean isChecked() {
        return (this.state == 0x0C);
    }
    
    //=================================================
    // ItemList support
    //-------------------------------------------------
    
    public final int getIconWidth() {
        
        // noIcon is null, so this is a null check; the 2 is fixed padding that every row gets even
        // without an icon.
        if (this.icon != noIcon) {
            return 2 + this.icon.width;
        }
        
        return 2;
    }
    
    public final int getBadgeWidth() {
        
        if (this.state != (byte) -1) {
            return 2 + ItemList.iconWidth;
        }
        
        return 2;
    }
    
    private int getContentHeight() {
        
        if (this.icon != noIcon) {
            return this.icon.height;
        }
        
        if (this.state != (byte) -1) {
            return ItemList.iconHeight;
        }
        
        return 0;
    }
    
    //=================================================
    // Item user interface
    //-------------------------------------------------
    
    public final void draw(Graphics g, int y, int iconColumnWidth, int baseline) {
        
        // The clip is saved first and restored after each drawing step, so narrowing it for the
        // text never leaks into the badge or into later rows.
        int sL = g.getClipX();
        int sT = g.getClipY();
        int sW = g.getClipWidth();
        int sH = g.getClipHeight();
        
        int iconX = this.left + 2;
        // The badge sits against the right edge: with left 0, width 100 and an ItemList.iconWidth
        // of 12, getBadgeWidth is 14 and badgeX is 84; with no badge it is 96.
        int badgeX = this.left + this.width - 2 - this.getBadgeWidth();
        
        // indent this item if it has a parent
        if (this.hasParent()) {
            iconX += ItemList.iconWidth;
        }
        
        int iconY = this.top + y + ((this.height - this.getContentHeight()) / 2);
        
        ItemList.drawSpriteData(this.icon, g, iconX, iconY, Graphics.TOP | Graphics.LEFT, false);
        
        // Type 5 rows skip the icon column; other rows move past it, plus 2 more pixels whenever
        // the column is wider than the bare 2-pixel padding. With iconX 2 and iconColumnWidth 14,
        // textLeft is 18.
        int textLeft = iconX + (this.getType() == 5 ? 0 : iconColumnWidth) + (iconColumnWidth != 2 ? 2 : 0);
        
        g.setClip(sL, sT, sW, sH);
        g.clipRect(textLeft, this.top + y, badgeX - textLeft, this.height);
        g.drawString(this.text, textLeft, this.top + y + baseline, Graphics.TOP | Graphics.LEFT);
        
        g.setClip(sL, sT, sW, sH);
        
        if (this.state != (byte) -1) {
            
            ItemList.drawSprite(new Byte(state), g, badgeX, iconY, Graphics.TOP | Graphics.LEFT, false);
        }
        
        g.setClip(sL, sT, sW, sH);
    }
    
    //=================================================
    // Item action
    //-------------------------------------------------
    
    public final void activate() {   
        
        int type = this.getType();
        
        switch (type) {
            
            case 3:
                
                // Toggles the check between 0x0C and 0x0D (a row with no state becomes 0x0D), then
                // falls through so a checkbox row also sends a command to its page.
                state = (byte) (state == 0x0D ? 0x0C : 0x0D);
            
            case 2:
            case 6:
                
                if (this.parent instanceof Page) {

                    QueuedCommand cmd = null;
                    
                    // Only type 2 uses its own target; types 3 and 6 send the static
                    // selectCommand, and a missing command falls back to okCommand.
                    if (type == 2) {

                        cmd = (QueuedCommand) this.target;
                    } else {
                        cmd = QueuedCommand.selectCommand;
                    }
                    
                    if (cmd == null) {
                        cmd = QueuedCommand.okCommand;
                    }
                    
                    // The command objects can be static and shared, so item is set just before
                    // dispatch to tell the page which row fired it.
                    cmd.item = this;
                    ((Page) this.parent).onCommand(cmd);
                }
                
                break;
                
            case 1:
                
                // The page is shown before it receives openCommand, so it is current when it
                // handles the open.
                Page p = (Page) this.target;
                AppController.instance.show(p);
                p.onCommand(QueuedCommand.openCommand);
                break;
        }
    }
}

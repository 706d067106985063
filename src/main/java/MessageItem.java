/*
 * Represents one chat message or file offer and turns it into rows for a MessageListScreen. A file
 * item (kind -1) is linked both ways with its MediaFile and lays out a notice with action links;
 * other kinds go through markup parsing. After its lines are added to a chat, enqueue keeps the
 * item in a shared pending queue and evicts the oldest items' lines when the queue grows or memory
 * runs low.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class MessageItem
{
	public String name, messageId;
	public String text;
	public int time;
	public Object head;
	public MediaFile file;
	
	public short count;
	public byte mode, kind;
	
	private MessageListScreen chat;
	
	public static Vector pending = new Vector();
	
	public MessageItem(String name, int time, byte kind, String text) {
		
		this.name = name;
		this.time = time;
		this.kind = kind;
		this.text = text;
	}
	
	public MessageItem(String name, String text) {
		
		this.name = name.toLowerCase();
		this.text = text;
		this.kind = 2;
	}
	
	/**
	 * Time is converted from milliseconds to whole seconds, and the back link lets findByFile
	 * return this item without a scan.
	 */
	public MessageItem(MediaFile file) {
		
		this.text = "";
		this.name = file.contact.address;
		this.time = (int) (file.timeMillis / 1000);
		this.file = file;
		this.kind = -1;
		this.file.attachment = this;
	}
	
	public final boolean layout(Contact contact, Vector rows) {
		
		Font font = ItemList.menuFont;
		int textW, textY;
		
		if (this.kind == -1) {
			
			// A file without bytes is an offer showing its size in kilobytes rounded down with a
			// minimum of 1 (500 bytes show 1, 3000 show 2) and Download and Reject links. A file
			// with bytes shows Open, plus Forward when any status bit in 0x5C is set and Save when
			// bit 0x01 is set.
			String msg = (this.file.hasData() ? "Has sent: " : "Wants to send: ");
			textW = font.stringWidth(msg);
			MessageListScreen.parseText(msg, textW, rows);
			
			textW = font.stringWidth(this.file.fileName);
			MessageListScreen.parseText(this.file.fileName, textW, rows);
			
			if (!this.file.hasData()) {
				
				msg = " (" + Math.max(1, this.file.getSize() / 1024) + "";
				MessageListScreen.addColorSegment(0x555555, rows);
				textW = font.stringWidth(msg);
				MessageListScreen.parseText(msg, textW, rows);
				MessageListScreen.addColorSegment(0x000000, rows);
				
				MessageListScreen.addLinkSegment("Download", (short) 60, this.file, font, rows);
				MessageListScreen.parseText(" ", font.stringWidth(" "), rows);
				MessageListScreen.addLinkSegment("Reject", (short) 61, this.file, font, rows);
			} else {
				
				MessageListScreen.parseText(" ", font.stringWidth(" "), rows);
				MessageListScreen.addLinkSegment("Open", (short) 62, this.file, font, rows);
				
				if ((this.file.status & 0x5C) != 0x00) {
					MessageListScreen.parseText(" ", font.stringWidth(" "), rows);
					MessageListScreen.addLinkSegment("Forward", (short) 63, this.file, font, rows);
			    }
				
				if ((this.file.status & 0x01) != 0x00) {
					MessageListScreen.parseText(" ", font.stringWidth(" "), rows);
					MessageListScreen.addLinkSegment("Save", (short) 64, this.file, font, rows);
				}
			}
			
			AppController.instance.applyFlag(SettingsStore.getFlag(0));
		
		} else {
			
			if (!MessageListScreen.parseMarkup(contact, this.text.toCharArray(), font, this.kind, rows)) {
				return false;
			}
		}
		
		return true;
	}
	
	public final String extractHeader(Contact owner) {
		
		String header = null;
		int index;
		
		// Only for service type 9, when the text starts with '<' and contains ">\n" past position
		// 0: "<ab>\nhi" gives index 3, header "ab" and text "hi". Otherwise text is untouched and
		// null returned.
		if (owner.serviceType == 9 && (index = this.text.indexOf(">\n")) > 0 && this.text.charAt(0) == '<') {
			
			header = this.text.substring(1, index);
			this.text = this.text.substring(index + (">\n").length());
		}
		
		return header;
	}
	
	public final String extractFooter() {
		
		String footer = null;
		int index;
		
		try {
			// Splits off everything before the first "--\n": "ab--\nhi" returns "ab" and leaves
			// "hi". Text starting with the marker is left alone; without the marker, substring(0,
			// -1) throws before text is reassigned, so null is returned and text kept.
			if ((index = this.text.indexOf("--\n")) != 0) {
				
				footer = this.text.substring(0, index);
				this.text = this.text.substring(index + ("--\n").length(), this.text.length());
			}
		} catch (Exception e) { }
		
		return footer;
	}
	
	public final void enqueue(MessageListScreen chat, Vector lines) {
		
		this.chat = chat;
		this.head = lines.firstElement();
		this.count = (short) lines.size();
		
		this.name = "";
		this.messageId = null;
		this.text = "";
		
		// free up memory used up by pending messages
		synchronized (pending) {
			
			// Eviction starts at 300 queued items or under 60000 bytes of free heap, then removes
			// the oldest tenth (at least one) per pass until no more than 285 remain and a second
			// memory reading shows at least 63000 bytes, or the queue is empty. From 300 items one
			// pass removes 30, leaving 270.
			if ((pending.size() >= 300) || (Runtime.getRuntime().freeMemory() < (50 * 1200L))) {
				
				while (pending.size() > 0 && (pending.size() > 285 || MXit.getFreeMemory() < (70 * 900L))) {
					
					int limit = Math.max(1, pending.size() / 10);
					
					for (int i = 0; i < limit && pending.size() > 0; i++) {
						
						MessageItem m;
						
						if ((m = (MessageItem) pending.firstElement()) == null) {
							MXit.log("");
							break;
						}
						
						pending.removeElementAt(0);
						m.chat.removeMessages(m.head, m.count);
					}
				}
			}
			
			pending.addElement(this);
		}
	}
	
	/**
	 * Uses the back link from the file constructor when present, otherwise scans the pending queue
	 * by identity; null when neither finds it.
	 */
	public static MessageItem findByFile(MediaFile file) {
		
		if (file.attachment instanceof MessageItem) {
			
			return (MessageItem) file.attachment;
		}
        else {
			
			synchronized (pending) {
				
				for (int i = 0; i < pending.size(); i++) {
					
					MessageItem m = (MessageItem) pending.elementAt(i);
					
					if (m.file == file) {
						return m;
					}
				}
			}
		}
		return null;
	}
}

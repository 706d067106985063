/*
 * Keeps app settings in static fields and persists them in a record store: record 1 holds the
 * serialized settings and record 2 a list of strings. resetDefaults sets fallback values and then
 * loads the stored record over them; markChanged and save track and clear unsaved changes.
 * serialize and deserialize must walk the same fields in the same order, with ItemList and Contact
 * writing and reading their own sections in the middle. Store accesses catch their own exceptions
 * and either ignore them or return null, false, 0 or an empty list.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsStore
{
	public static int networkMode = 0x00;
	
	public static boolean showStatus = true;
	public static boolean notify = true;
	public static boolean autoSave = true;
	public static boolean showPreview = true;
	public static boolean soundOn;
	
	public static String userName = "";
	public static String nickname = "";
	public static byte theme = 0x02;
	
	private static int timeout = 60;
	
	/**
	 * Parallel arrays with one entry per service; the string entries stay null until resetDefaults
	 * fills them with empty strings, which serialize needs because writeUTF rejects null.
	 */
	private static boolean[] slotEnabled = new boolean[Contact.serviceCount];
    
	private static String[] slotLogins = new String[Contact.serviceCount];
	private static String[] slotPasswords = new String[Contact.serviceCount];
	private static String[] slotNicknames = new String[Contact.serviceCount];
    
	private static int version;
	private static byte[] flagBytes = new byte[3];
	
    public static int fontSize = -1;
    public static byte mood;
    
	public static byte presence;
    public static long lastTouch;
    public static int retryCount;
    
    public static boolean dirty;
    public static boolean active;
    public static boolean loggedIn;
    
    public static boolean showCostWarning;
    
    public static short pollInterval;
    public static int imageCounter;
    
    public static String serverHost = "";
    
	private static RecordStore store;
    
	public static String imageSize;
	public static String imageQuality;
    
    public static boolean wasOpened;
    public static boolean networkError;
    public static int sessionCount;
    
    
	/**
	 * Needs to run before save or serialize: it fills the slot arrays, then load overwrites values
	 * with whatever the stored record holds.
	 */
	public static void resetDefaults() {
		
		SettingsStore.presence = 1;
		SettingsStore.pollInterval = 10 * 60;
		
		for (int i = 0; i < slotLogins.length; i++) {
			
			SettingsStore.slotEnabled[i] = false;
			SettingsStore.slotLogins[i] = "";
			SettingsStore.slotPasswords[i] = "";
			SettingsStore.slotNicknames[i] = "";
		}
		
		SettingsStore.imageSize = "";
		SettingsStore.imageQuality = "";
		SettingsStore.showCostWarning = true;
		
		SettingsStore.load();
	}
	
	/**
	 * deserialize assigns fields one at a time, so a record that ends early leaves the fields read
	 * so far updated and the rest at their defaults before the exception closes the store.
	 */
	private static void load() {
    	
    	try {
        	
    		store = openStore("");
    		
		    if (store != null) {
		    	
		    	deserialize(readFirstRecord(store));
		    	closeStore(store);
		    }
            
        } catch (Exception e) {
			closeStore(store);
		}
    }
    
    public static final int getPollTimeout() {
    	
		// Mode 0 gives 7000, mode 1 30000, mode 2 60000, and any other mode -1.
		switch (SettingsStore.networkMode) {
			
			case 0: return 7000;
			case 1: return 30000;
			case 2: return 60000;
		}
		
		return -1;
	}
    
	public static final int scaleDelay(int delay) {
		
		// Mode 0 stretches delays by half, capped at 900000: 10000 becomes 15000, while 800000
		// would be 1200000 and is cut to 900000. Other modes return delay unchanged.
		if (SettingsStore.networkMode == 0) {
			return Math.min(delay * 3 / 2, 15 * 60 * 1000);
		}
		return delay;
	}
	
    public static final boolean hasMultipleSessions() {
        return (SettingsStore.sessionCount >= 2 ? true : false);
    }
    
	public static final boolean isPrimaryEnabled() {
		return isSlotEnabled(0);
	}
	
	public static final boolean isSlotEnabled(int slot) {
		
		// Slots 1 to 3 always count as enabled whatever is stored; other slots read slotEnabled
		// and throw for an index outside the array.
		if (0 < slot && slot < 4) {
			return true;
		}
		return slotEnabled[slot];
	}
	
	public static final String getSlotLogin() {
		// These overloads work on the slot picked by Contact.getServiceIndex(0); the int overloads
		// below take the slot directly.
		return slotLogins[Contact.getServiceIndex(0)];
	}
	
	public static final String getSlotPassword() {
		return slotPasswords[Contact.getServiceIndex(0)];
	}
	
	public static final String getSlotNickname() {
		return slotNicknames[Contact.getServiceIndex(0)];
	}
	
	public static final String getSlotLogin(int slot) {
		return slotLogins[slot];
	}
	
	public static final String getSlotPassword(int slot) {
		return slotPasswords[slot];
	}
	
	public static final String getSlotNickname(int slot) {
		return slotNicknames[slot];
	}
	
	public static final void setSlotLogin(String text) {
		slotLogins[Contact.getServiceIndex(0)] = text;
	}
	
	public static final void setSlotPassword(String text) {
		slotPasswords[Contact.getServiceIndex(0)] = text;
	}
	
	public static final void setSlotNickname(String text) {
		slotNicknames[Contact.getServiceIndex(0)] = text;
	}
	
	public static final void setSlotEnabled(int slot, boolean enabled) {
		slotEnabled[slot] = enabled;
	}
	
	public static final void setSlotLogin(int slot, String text) {
		slotLogins[slot] = text;
	}
	
	public static final void setSlotPassword(int slot, String text) {
		slotPasswords[slot] = text;
	}
	
	public static final void setSlotNickname(int slot, String text) {
		slotNicknames[slot] = text;
	}
    
	public static final void setUserName(String text) {
		SettingsStore.userName = text;
	}
    
	public static void setFlag(int index, int value) {
    	
		try {
			// The value is clamped to 0..4. Only index 0 lands inside the three-byte array; any
			// other index throws, the exception is swallowed, and getFlag returns 0 for it.
			if (value < 0) value = 0;
			if (value > 4) value = 4;
		    
            SettingsStore.flagBytes[(index * 3) + 0] = (byte) value;
		    
        } catch (Exception e) {
			// do nothing
		}
	}
	
	public static int getFlag(int index) {
	    
		try {
			byte flag = SettingsStore.flagBytes[(index * 3) + 0];
		    
	    	// A stored byte outside 0..4 reads as 0.
	    	if (flag < 0 || 4 < flag) {
				return 0;
			}
		    
			return flag;
            
        } catch (Exception e) {
			// do nothing
		}
		
		return 0;
	}
	
    public static void markChanged() {
    	
		// lastTouch keeps the time of the first change since the last successful save, not of the
		// latest change.
		if (!SettingsStore.dirty) { // if not already dirty
			SettingsStore.lastTouch = System.currentTimeMillis();
		}
		
		SettingsStore.dirty = true;
	}
    
    public static synchronized void save() {
    	
    	try {
		    
		    store = openStore("");
		    // dirty is cleared only when the record was written; if openStore returned null,
		    // writeRecord fails and the changes stay pending.
		    SettingsStore.dirty = !writeRecord(store, serialize());
		    closeStore(store);
            
        } catch (Exception e) {
			// do nothing
		}
    }
    
    private static byte[] serialize() throws IOException {
    	
    	ByteArrayOutputStream b = new ByteArrayOutputStream();
    	
    	// A format byte of 6 is written first and read back into version.
    	DataOutputStream out;
    	(out = new DataOutputStream(b)).writeByte(6);
		
		out.writeInt(SettingsStore.networkMode);
		out.writeBoolean(SettingsStore.showStatus);
		out.writeBoolean(SettingsStore.notify);
		out.writeInt(SettingsStore.timeout);
        
		// The slot count is written so deserialize knows how many entries follow; it reads at most
		// Contact.serviceCount of them.
		out.writeByte(SettingsStore.slotLogins.length);
		
		for (int i = 0; i < SettingsStore.slotLogins.length; i++) {
			
			out.writeBoolean(SettingsStore.slotEnabled[i]);
            out.writeUTF(SettingsStore.slotLogins[i]);
            out.writeUTF(SettingsStore.slotPasswords[i]);
            out.writeUTF(SettingsStore.slotNicknames[i]);
		}
		
		out.writeBoolean(SettingsStore.autoSave);
		// flagBytes is written raw with no length prefix, so deserialize reads exactly three bytes
		// back with readFully.
		out.write(SettingsStore.flagBytes);
		out.writeBoolean(SettingsStore.soundOn);
		out.writeInt(SettingsStore.fontSize);
		out.writeBoolean(SettingsStore.showPreview);
		out.writeUTF(SettingsStore.userName);
		out.writeUTF(SettingsStore.nickname);
		out.writeByte(SettingsStore.theme);
        
        ItemList.saveSettings(out);
        Contact.saveAccounts(out);
		
		out.writeBoolean(SettingsStore.showCostWarning);
    	out.writeShort(SettingsStore.pollInterval);
    	out.writeInt(SettingsStore.imageCounter);
        
    	out.writeUTF(SettingsStore.serverHost);
        
    	out.writeUTF(SettingsStore.imageSize);
    	out.writeUTF(SettingsStore.imageQuality);
        
		out.writeBoolean(SettingsStore.wasOpened);
		out.writeBoolean(SettingsStore.networkError);
        
		byte[] data = b.toByteArray();
		b.close();
		
	    return data;
    }
    
    private static void deserialize(byte[] data) throws IOException {
    	
		if (data == null) {
			return;
		}
        
        ByteArrayInputStream b = new ByteArrayInputStream(data);
        
        DataInputStream in;
		SettingsStore.version = (in = new DataInputStream(b)).readByte();
        
		SettingsStore.networkMode = in.readInt();
		SettingsStore.showStatus = in.readBoolean();
		SettingsStore.notify = in.readBoolean();
		SettingsStore.timeout = in.readInt();
        
		// read the configurations of all slots
		byte length = in.readByte();
		int i = 0;
		
		while (i < length && i < Contact.serviceCount) {
			
			SettingsStore.slotEnabled[i] = in.readBoolean();
			SettingsStore.slotLogins[i] = in.readUTF();
            SettingsStore.slotPasswords[i] = in.readUTF();
            SettingsStore.slotNicknames[i] = in.readUTF();
            
            i++;
		}
        
		SettingsStore.autoSave = in.readBoolean();
		in.readFully(SettingsStore.flagBytes);
		SettingsStore.soundOn = in.readBoolean();
		SettingsStore.fontSize = in.readInt();
		SettingsStore.showPreview = in.readBoolean();
		SettingsStore.userName = in.readUTF();
		SettingsStore.nickname = in.readUTF();
		SettingsStore.theme = in.readByte();
        
        ItemList.loadSettings(in);
        Contact.loadPendingFlags(in);
		
		SettingsStore.showCostWarning = in.readBoolean();
    	SettingsStore.pollInterval = in.readShort();
    	SettingsStore.imageCounter = in.readInt();
        
    	SettingsStore.serverHost = in.readUTF();
        
		SettingsStore.imageSize = in.readUTF();
		SettingsStore.imageQuality = in.readUTF();
        
		SettingsStore.wasOpened = in.readBoolean();
		SettingsStore.networkError = in.readBoolean();
        
		b.close();
    }
    
    public static Vector loadList() {
    	
    	Vector list = new Vector();
    	RecordStore store = null;
        
        try {
        	
        	// A missing store yields an empty list rather than null.
        	if ((store = openStore("")) == null) {
				return list;
			}
		    
			byte[] data;
		    
			// the list is the second record, after the settings
			if (store.getNumRecords() > 1 && (data = store.getRecord(2)) != null) {
			    
				ByteArrayInputStream b = new ByteArrayInputStream(data);
				DataInputStream in;
				
				// Layout: a short count, then that many UTF strings; a read error keeps the
				// strings added so far.
				short length = (in = new DataInputStream(b)).readShort();
				
				for (int i = 0; i < length; i++) {
					list.addElement(in.readUTF());
				}
				
				b.close();
			}
			
		    closeStore(store);
            
        } catch (Exception e) {
			closeStore(store);
		}
        
		return list;
    }
    
    public static void saveList(Vector list) {
        
        try {
        	
        	RecordStore store;
        	
		    store = openStore("");
		    // Writing the settings first makes sure record 1 exists, so the list is added as the
		    // next record, or replaces record 2 when there already is one.
		    writeRecord(store, serialize());
            
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out;
            
            (out = new DataOutputStream(b)).writeShort(list.size());
            
            for (int i = 0; i < list.size(); i++) {
            	out.writeUTF((String) list.elementAt(i));
			}
			
			byte[] data = b.toByteArray();
			if (store.getNumRecords() < 2) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(2, data, 0, data.length);
			}
            
            b.close();
		    closeStore(store);
            
        } catch (Exception e) {
			// do nothing
		}       
    }
    
	public static long getFreeSpace() {
		
		long bytes = 0;
		RecordStore store;
		
		// Reports 0 when the store cannot be opened or its free space cannot be read.
		if ((store = openStore("")) != null) {
			
			try {
				bytes = store.getSizeAvailable();
	        } catch (Exception e) {
				// do nothing
			} finally {
				
				closeStore(store);
			}
		}
		
		return bytes;
	}
	
    public static RecordStore openStore(String name) {
        
        try {
			// Passing true creates the store when absent; failures give null, which callers check
			// or which makes their later calls throw into their own catch.
			return RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) { }
        
        return null;
    }
    
	/**
	 * Accepts null so failure paths can pass whatever openStore returned.
	 */
	public static void closeStore(RecordStore store) {
		
		try {
			if (store != null) {
				store.closeRecordStore();
			}
        } catch (RecordStoreException e) { }
	}
	
	public static byte[] readFirstRecord(RecordStore store) {
	    
		byte[] data = null;
		
		try {
	    	
			// the first record is record 1: an enumeration's order is not defined
			if (store.getNumRecords() > 0) {
				data = store.getRecord(1);
			}
            
        } catch (Exception e) {
			// do nothing
		}
		
		return data;
	}
	
	public static void deleteAllStores() {
        
        try {
        	
            String names[] = RecordStore.listRecordStores();
            
            // The try surrounds the whole loop, so the first store that fails to delete stops the
            // remaining deletions.
            for (int i = 0; names != null && i < names.length; i++) {
            	
                MXit.log("deleting: " + names[i]);
                RecordStore.deleteRecordStore(names[i]);
            }
            
        } catch (RecordStoreException e) {
			// do nothing
		}
    }
    
    public static void deleteStore(String name) {
        
        try {
        	
            // The log line is written only after a successful delete.
            RecordStore.deleteRecordStore(name);
            MXit.log("deleting: " + name);
            
        } catch (RecordStoreException e) {
			// do nothing
		}
    }
    
	public static boolean writeRecord(RecordStore store, byte[] data) {
		
		try {
	    	
			// Settings always live in record 1: an existing record is overwritten, otherwise the
			// first record is added. Any failure, including a null store, returns false.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			}
            else {
				store.addRecord(data, 0, data.length);
			}
			return true;
            
        } catch (Exception e) {
			// do nothing
		}
		return false;
	}
}

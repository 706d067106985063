/*
 * Holds one transferred file: its bytes, or only a declared size before the bytes arrive, plus
 * sender, time and display text. Each time data is set, the MIME type is re-derived by matching
 * the leading bytes against the registered signatures. getKind maps that type to 3 for images, 1
 * and 2 for the two special types, or 0. isValidFor checks a CRC over the bytes, and openFor shows
 * an image on a new Page. A MessageItem built from the file stores itself in attachment so it can
 * be found again.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

public final class MediaFile
{
	public Contact contact;
	public long timeMillis;
	public long messageId;
	
	public String fileName;
	public String mimeType;
    
	public String caption, description;
	public byte[] data;
    
	public int status, declaredSize;
	public int imageWidth, imageHeight;
	public Object attachment;
	
	private static Hashtable extensions = new Hashtable();
    private static Hashtable signatures = new Hashtable();
    
    
    static {
        
        // maps MIME type to file extension
        extensions.put("image/png", "png");
        extensions.put("image/jpeg", "jpg");
        
        // special MIME types without a file extension
        extensions.put("application/mxit-msgs", "");
        extensions.put("application/mxit-skin", "");
        
        // maps MIME type to file signature
        signatures.put("image/png", new byte[] { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A });
        signatures.put("image/jpeg", new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF });
    }
    
    
    /**
     * A null array is allowed: mimeType then falls back to application/octet-stream, so mimeType
     * is never null after construction.
     */
    public MediaFile(byte[] data) {
        
        this.caption = "";
        this.description = "";
        this.messageId = -1;
        
        this.setData(data);
    }
    
    public MediaFile() {
        this(null);
    }
    
    public final void setData(byte[] data) {
        
        this.data = data;
        this.mimeType = MediaFile.detectMimeType(data);
    }
    
    /**
     * Before a download the bytes are absent, so the size announced for the file is reported; once
     * data is set, its real length wins.
     */
    public final int getSize() {
        
        if (this.data != null) {
            return this.data.length;
        }
        
        return this.declaredSize;
    }
    
    public final boolean hasData() {
        
        if (this.data == null) {
            return false;
        }
        
        return true;
    }
	
    // Returns the kind of file for its MIME type, or 0 if it is not supported.
	public final int getKind() {
		
		if (this.mimeType.startsWith("image/")) {
			return 3;
		} else if (this.mimeType.equals("application/mxit-msgs")) {
			return 1;
		} else if (this.mimeType.equals("application/mxit-skin")) {
			return 2;
		}
        
		return 0;
	}
	
	public final boolean isValidFor(int dataType) {
		
		// For kind 2 the dataType argument is ignored: the CRC runs over the key suffix, every
		// byte except the last four, then the current slot login, and must equal the big-endian
		// int held in those last four bytes; a mismatch falls through to false, and null or
		// shorter-than-four data throws and also gives false. For other kinds, dataType 0 accepts
		// anything and any other value must equal the CRC32 of the whole data cast to int.
		if (this.getKind() == 2) {
			
			try {
				
				MXit.resetCrc();
			    MXit.updateCrc(MXit.getKeySuffix().getBytes());
			    MXit.updateCrcRange(this.data, 0, this.data.length - 4);
			    MXit.updateCrc(SettingsStore.getSlotLogin().getBytes());
                
				// the checksum is stored in the last four bytes
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.data, this.data.length - 4, 4));
				int checksum1 = in.readInt();
				int checksum2 = (int) MXit.getCrcValue();
                
				if (checksum1 == checksum2) {
					return true;
                }
				
			} catch (Exception e) {
                return false;
			}
			
		} else if (dataType == 0) {
			// no checksum specified
			return true;
		} else if (dataType == (int) MXit.crc32(this.data)) {
			return true;
		}
		
		return false;
	}
    
    public final boolean isMedia() {
        
        if (this.getKind() != 0) {
            return true;
        }
        
        return false;
    }
	
	/**
	 * Returns null once an image page is shown, or else the text to report: the generic failure
	 * text for kinds 1 and 2 and for any error thrown along the way, or a longer explanation for
	 * unsupported kinds.
	 */
	public final String openFor(Page prev) {
		
		String message = "Unable to open file";
		
		try {
			AppController host = AppController.instance;
			
			switch (this.getKind()) {
				
				case 2:
					
					break;
					
				case 1:
					
					break;
					
				case 3:
					
					Form form = new Form(this.fileName);
					
					// Decoding failures stay inside the form: running out of memory and any other
					// error each put a line of text in place of the image, so the page is still
					// shown.
					try {
						form.append(new ImageItem(null, Image.createImage(this.data, 0, this.data.length), ImageItem.LAYOUT_CENTER, null));
					} catch (OutOfMemoryError mee) {
						form.append(new StringItem(null, "Not enough memory to display image"));
					} catch (Throwable e) {
						form.append(new StringItem(null, "The image could not be opened"));
					}
					
					host.show(new Page(form, prev, null, (short) 13));
					return null;
					
				default:
					
					message = "This type of file cannot be opened in ChatApp. You can still forward it to the Gallery or save it to your handset if your handset supports 'File access' and you are a freestyler You can find out more about the gallery and how to become a ChatApp Freestyler from the Info contact or from http://www.chatapp.example";
					break;
			}
			
		} catch (Throwable e) { }
		
		return message;
	}
    
    /**
     * Tests each registered signature as a prefix of data; Hashtable enumeration order is
     * undefined, but the two registered signatures differ in their first byte, so at most one can
     * match. Null data or no match gives application/octet-stream.
     */
    private static String detectMimeType(byte[] data) {
        
        if (data != null) {
        	
		    Enumeration e = MediaFile.signatures.keys();
		    
		    while (e.hasMoreElements()) {
		    	
		    	String key = (String) e.nextElement();
		    	byte[] signature = (byte[]) MediaFile.signatures.get(key);
                
		    	if (signature != null && data.length >= signature.length) {
		    		
		    		int i = 0;
		    		
		    		while (i < signature.length && data[i] == signature[i]) {
		    			i++;
		    		}
                    
		    		if (i == signature.length) {
		    			return key;
                    }
		    	}
		    }
		}
        
        return "application/octet-stream";
    }
    
	/**
	 * Gives the extension for a MIME type, an empty string for the two special types, and null for
	 * any type not listed, including application/octet-stream.
	 */
	public static final String getExtension(String mimeType) {
		return (String) MediaFile.extensions.get(mimeType);
	}
	
	/**
	 * The copy shares the same data array and re-derives mimeType from it in the constructor;
	 * attachment, imageWidth and imageHeight stay at their defaults.
	 */
	public final MediaFile copy() {
		
		MediaFile file = new MediaFile(this.data);
		
		file.messageId = this.messageId;
		file.contact = this.contact;
		file.declaredSize = this.declaredSize;
		file.fileName = this.fileName;
		file.timeMillis = this.timeMillis;
		file.caption = this.caption;
		file.description = this.description;
		file.status = this.status;
        
		return file;
	}
}

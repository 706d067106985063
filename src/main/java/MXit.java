/*
 * Serves as the MIDlet entry point and as a static toolbox used across the client. Lifecycle
 * callbacks go straight to AppController. setup() must run before the rest: it starts the in-memory
 * log, probes for video capture, builds the user agent (which sets the Nokia flag) and picks a
 * sound backend. Sounds play through either MMAPI Players or Nokia Sound objects, and both kinds
 * are kept in one cache keyed by name. The class also provides string splitting and escaping, hex
 * dumps, phone number normalisation, date parsing and formatting, reading a key from the "c"
 * application property, and a CRC-32 whose running value lives in static fields.
 */
import com.nokia.mid.sound.Sound;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class MXit extends MIDlet implements CommandListener {
	/**
	 * Set to true once initSound finds the MMAPI Player class. Every sound method below then uses
	 * the Player path instead of the Nokia Sound path.
	 */
	public static boolean hasMidiPlayer;
	/**
	 * Set only as a side effect of buildUserAgent, when the platform property contains "Nokia".
	 */
	public static boolean isNokia;
	public static boolean supportsVideoCapture;
	public static boolean useImageCapture = false;
	/**
	 * Copy of isNokia taken in setup, after buildUserAgent has run.
	 */
	public static boolean nokiaPlatform;
	public static boolean logResponses = false;
	/**
	 * Holds four sound identifiers. On the Player path they are resource base names; on the Sound
	 * path they are tone data strings whose bytes are fed to Sound.
	 */
	public static String[] soundNames;
	public static final String[] refreshModes = { "increasing", "every 30 secs", "every 1 min", "never" };
	
	/**
	 * Assigned by the constructor. getInstance, getAppPropertyOr and resource loading only work
	 * once the MIDlet has been constructed.
	 */
	private static MXit instance;
	
	/**
	 * Holds at most ten formatted log lines, oldest first. It stays null until init runs, so log
	 * must not be called before that.
	 */
	private static Vector logEntries;
	/**
	 * Keeps counting when old entries are evicted, so gaps in entry numbers show how many lines
	 * were dropped.
	 */
	private static int logCounter;
	private static long startTime;
	/**
	 * Maps a sound name to its Player or Sound object. It is created by initSound.
	 */
	private static Hashtable soundCache;
	/**
	 * When false, each newly created Player first releases all the others, so at most one Player
	 * is held at a time.
	 */
	private static boolean cacheEnabled;
	/**
	 * Caches the "c" application property once it has been read.
	 */
	private static String cachedCode;
	private static long[] crcTable;
	/**
	 * Running CRC register shared by resetCrc, updateCrcRange and getCrcValue. Two computations
	 * interleaved on different threads would mix their state.
	 */
	private static long crc;

	public MXit()
	{
		instance = this;
	}
	
	public static MXit getInstance() {
		return instance;
	}
	
	public final void startApp()
	{
		AppController.start();
	}
	
	public final void pauseApp()
	{
		AppController.instance.pause();
	}
	
	public final void destroyApp( boolean unconditional )
	{
		AppController.instance.shutdown();
	}
	
	/**
	 * Each row holds 16 bytes: a five-digit zero-padded decimal offset, two-digit hex bytes with
	 * "- " after the eighth, then the printable characters with all others shown as '.'. For
	 * example, bytes 0x41 and 0xff give "00000: 41 ff " followed by padding and "A.". The loop
	 * ends when i reaches maxBytes as an absolute index.
	 */
	public static String hexDump(byte[] data, int offset, int maxBytes, boolean addAsciiRepresentation)
	{
		StringBuffer sb = new StringBuffer();
		StringBuffer buff = new StringBuffer();
		for (int i = offset; ((i < data.length) && (i < maxBytes)); i++)
		{
			int b;
			// Converts the signed byte to the range 0..255, so -1 becomes 255.
			if ((b=data[i])<0) {
				b = 256 + b;
			}
			String s = Integer.toHexString(b);
			if ((b >= 32) && (b <= 126)) {
				buff.append((char)b);
			} else {
				buff.append(".");
			}
			if (((i-offset) % 16)==0) {
				String st = Integer.toString(i - offset);
				for (int j=0; j<(5 - st.length()) ;j++){
					sb.append("0");
				}
				sb.append((i-offset) + ": ");
			}				
			if (s.length()==1) {
				sb.append("0");
			}
			sb.append(s);
			sb.append(' ');
			// This is true right after the eighth byte of a row (i - offset = 7, 23, ...).
			if (((i - offset + 9) % 16) == 0) {
				sb.append("- ");
			}
			// After the sixteenth byte, the row is closed with its ASCII column and a newline.
			if (((i - offset + 1) % 16) == 0) {
				sb.append(" ");
				sb.append(buff);
				buff.delete(0,buff.length());
				sb.append('\n');
			}
		}
		// A final partial row gets three spaces per missing byte, plus two more when it never
		// reached the "- " separator, so its ASCII column lines up with full rows. Without the
		// flag, the partial row's ASCII text is dropped.
		if (addAsciiRepresentation) {
			if (buff.length() != 0) {
				int len;
				if ((len = buff.length()) < 8) {
					buff.insert(0, "  ");
				}
				buff.insert(0, " ");
				for (int i=0; i < (16 - len); i++) {
					buff.insert(0,"   ");
				}
				sb.append(buff);
			}
		}
			
		return sb.toString();
	}

	
	public static void logHex(byte[] data, int offset, int maxBytes)
	{
		StringBuffer sb = new StringBuffer();
		sb.append('\n');
		sb.append(hexDump(data,offset, maxBytes,true));
		log(sb.toString());
	}

	public static final String[] split(String s, char delim)
	{
        return splitRange(s, 0, s.length(), delim);
	}
	
	/**
	 * First counts the delimiters before limit to size the array, then cuts out the tokens between
	 * them; the last token runs from the final delimiter up to limit. For example, "a,,b" split on
	 * ',' gives "a", "" and "b"; "a," gives "a" and ""; an empty string gives one empty token.
	 */
	public static final String[] splitRange(String s, int startIndex, int limit, char delim)
	{
		int delimpos = s.indexOf(delim, startIndex);
        int tokens = 1;
        while (delimpos != -1 && delimpos < limit) {
            tokens++;
            delimpos = s.indexOf(delim, delimpos + 1);
        }
        String[] split = new String[tokens];
        split[0] = "";
        int lastpos = startIndex;
        delimpos = s.indexOf(delim, lastpos);
        for (int i = 0; delimpos != -1 && delimpos < limit; i++) {
            split[i] = s.substring(lastpos, delimpos);
            lastpos = delimpos+1;
            delimpos = s.indexOf(delim, lastpos);
        }
        if (s.length() > 0) {
            split[split.length-1] = s.substring(lastpos, Math.min(s.length(), limit));
        }
        return split;
	}	
	
	/**
	 * Returns "" instead of null for an unset property, so callers can call equals or indexOf on
	 * the result directly.
	 */
	public static String getSystemProperty(String prop)
	{
		String value = System.getProperty(prop);
		if (value == null)
			value = "";
		return value;
	}

	public static String getAppPropertyOr(String prop, String or)
	{
		String value = getInstance().getAppProperty(prop);
		if (value == null)
			value = or;
		return value;
	}

	public static String getPlatform()
	{
		return getSystemProperty("microedition.platform");
	}

	public static final String getVersion()
	{
		return "3.0.5";
	}
	
	/**
	 * Shifts each letter by 13 places mod 26 within its 32-character block. For 'a' (97): (96 % 32
	 * + 13) % 26 + 1 = 14, and 96 + 14 = 110, which is 'n'. Applying the method twice restores the
	 * original letters.
	 */
	public static String rot13(String text)
	{
		StringBuffer sb = new StringBuffer(text);
		for (int i=0; i < text.length(); i++) {
			int c = sb.charAt(i);
			if (((c - 1) % 32) < 26)
				c = 32 * ((c - 1) / 32) + ((c - 1) % 32 + 13) % 26 + 1;
			sb.setCharAt(i,(char)c);
		}
		return sb.toString();
	}

	
	/**
	 * Returns "E-<version>-E-<platform>" and also sets isNokia, which setup reads afterwards.
	 */
	public static String buildUserAgent()
	{
		String platform = getPlatform();
		
		isNokia = (platform.indexOf("Nokia") != -1);
		return "E" + '-' + getVersion() + '-' + "E" + '-' + platform;
	}
	
	/**
	 * Builds name=value pairs separated by ';'. In the value, ';' and any character outside
	 * space..'~' are escaped, so the separator stays unambiguous.
	 */
	private static void appendParam(StringBuffer sb, String name, String value)
	{
		if (sb.length() != 0)
			sb.append(';');
		sb.append(name);
		sb.append('=');
		sb.append(encodeExcept(value,0,";"));
	}
	
	/**
	 * Finds the first occurrence of "name=" anywhere in value and returns the text up to the next
	 * separator or the end. For example, getParam("ver", "dist=E;ver=3.0.5", ';') returns "3.0.5".
	 * A missing name gives "", and so does a null value, because the exception is caught below.
	 */
	public static String getParam(String name, String value, char separator)
	{
		try {
			name = name + '=';
			int i = value.indexOf(name);
			if (i == -1)
				return "";
			
			int start = i + name.length();
			int end = value.indexOf(separator,start);
			if (end == -1)
				end = value.length();
			return value.substring(start,end);
		} catch (Exception ex) {
			return "";
		}
	}
	
	/**
	 * If any step throws, the error is logged and the pairs appended so far are returned. The
	 * method needs AppController.instance and AppController.display to be set.
	 */
	public static String buildInfoString()
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			appendParam(sb, "dist", "E");
			appendParam(sb, "ver", getVersion());
			appendParam(sb, "cat", "E");
			appendParam(sb, "platform", getPlatform());
			appendParam(sb, "width", Integer.toString(AppController.instance.getWidth()));
			appendParam(sb, "height", Integer.toString(AppController.instance.getUsableHeight()));
			appendParam(sb, "cols", Integer.toString(AppController.display.numColors()));
			appendParam(sb, "maxmsg", Integer.toString(150000));			
			appendParam(sb, "features", getFeatures());
			// Starts at 1 and is raised to 3 only when decoding the bundled JPEG succeeds; any
			// Throwable leaves it at 1.
			int imgFormats = 1;
			try { 
				Image.createImage("/mini.jpg"); 
				imgFormats = 3; 
			} catch (Throwable t){}
			appendParam(sb, "ctypes", Integer.toString(imgFormats));
			// Both memory figures are sent in thousands of bytes, so 2,500,000 free bytes becomes
			// 2500.
			appendParam(sb, "dmem", Long.toString(getFreeMemory()/1000));
			appendParam(sb, "fmem", Long.toString(SettingsStore.getFreeSpace()/1000));
		} catch (Exception ex) {
			logError(ex);
		}
		return sb.toString();
	}
	
	/**
	 * Drops the last '-' field. With platform "Nokia6300" this gives "E-3.0.5-E", but a platform
	 * name containing '-' is cut at its own last dash.
	 */
	public static String getBaseUserAgent()
	{
		String ua = buildUserAgent();
		int i = ua.lastIndexOf('-');
		if (i == -1)
			return ua;
		return ua.substring(0,i);
	}
	
	/**
	 * An empty string counts as numeric.
	 */
	public static final boolean isNumeric(String s)
	{
		for (int j=0; j< s.length(); j++) {
			char c = s.charAt(j);
			if ((c < '0') || (c > '9'))
				return false;
		}
		return true;
	}

	/**
	 * Replaces non-overlapping matches while scanning left to right, so ("aaa", "aa", "x") gives
	 * "xa".
	 */
	public static String replaceAll( String s, String f, String r ) {
    	int oldIndex = 0;
    	StringBuffer sb = new StringBuffer();
    	int newIndex = s.indexOf( f, oldIndex );
    	while( newIndex != -1 ) {
        	sb.append( s.substring( oldIndex, newIndex ) );
        	sb.append( r );
        	newIndex = newIndex + f.length();
        	oldIndex = newIndex;
        	newIndex = s.indexOf( f, oldIndex );
    	}
    	sb.append( s.substring( oldIndex ) );
    	return sb.toString();
	}
	
	/**
	 * Must run before any call to log. The time it records is the zero point for all log
	 * timestamps.
	 */
	public static final void init()
	{
		logEntries = new Vector();
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Formats milliseconds as seconds with three decimals: 5007 gives "5.007" and 12345 gives
	 * "12.345".
	 */
	public static String formatSeconds(int time)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(time/1000);
		sb.append(".");
		sb.append( MXit.padLeft( Integer.toString( time % 1000 ), 3, '0' ) );
		return sb.toString();
	}
	
	/**
	 * Entries look like "3: 5.007: text\n". The text is cut to 105 characters, and when ten
	 * entries already exist the oldest is removed first.
	 */
	public static final void log(String line)
	{
		if (line == null) {
			line = "";
		}
		if (logEntries.size() >= 10)
			logEntries.removeElementAt(0);
		logEntries.addElement(new StringBuffer().append(logCounter).append(": ").
				append(formatSeconds((int) (System.currentTimeMillis() - startTime))).append(": ").
				append(line.substring(0, Math.min(105, line.length())))
				.append("\n").toString());
		logCounter++;
	}
	
	public static final void logError(Throwable throwable)
	{
		logErrorWithContext(null, throwable);
	}
	
	public static final void logErrorWithContext(String context, Throwable ex)
	{
		// StringBuffer appends a null context as the text "null".
		MXit.log(new StringBuffer().append(context).append(": ").append(ex.toString()).toString());
	}
	
	/**
	 * Returns the live Vector itself, so later log calls change what the caller sees.
	 */
	public static final Vector getLog()
	{
		return logEntries;
	}
	
	/**
	 * Probes for MMAPI by loading the Player class. If the class is absent, hasMidiPlayer stays
	 * false and the sound names become byte strings for Nokia Sound instead of resource names.
	 */
	public static void initSound()
	{
		soundCache = new Hashtable();
		try {
			Class.forName( "javax.microedition.media.Player" );
			MXit.hasMidiPlayer = true;
		} catch ( Exception ignore ) {			
		}
		MXit.cacheEnabled = true;
		
		if ( !hasMidiPlayer ) {
			soundNames = new String[]
			{
				new String( new byte[] { 2, 74, 58, 64, 4, 0, 7, 0, -125, 84, 0 } ), 
				new String( new byte[] { 2, 74, 58, 64, 4, 0, 13, 36, -125, 20, 57, 68, -109, -96, 0 } ),
				new String( new byte[] { 2, 74, 58, 64, 4, 0, 19, 28, -126, 116, 43, 66, -12, 53, 68, -107, -95, 42, 0, 0 } ),
				new String( new byte[] { 2, 74, 58, 64, 4, 0, 15, 0, -125, 116, 57, 67, 116, 47, 66, 84, 0 } )
			};
		} else {
			soundNames = new String[]{ "s1", "s2", "s3", "s4" }; 
		}
	}

	
	/**
	 * On the Player path, a cache miss first stops every cached Player (when caching is on) or
	 * releases them all with up to 3 s wait each (when it is off), then loads "/<name>.mid". vol
	 * is used only on the Sound path, scaled to 0..255, so 50 gives 127.
	 */
	public static void playSound(String s, int loopCount, int vol)
	{
		// Returns at once while SettingsStore.networkError is set.
		if (SettingsStore.networkError) return;

		
		try {
			if (MXit.hasMidiPlayer) {
				Player plr = null;
				synchronized (soundCache) {
					plr = (Player) soundCache.get(s);
				}
				if (plr == null) {
            		if (MXit.cacheEnabled)
            			stopAllSounds();
            		else
            			MXit.releaseAllSounds(3000);
					plr = Manager.createPlayer(MXit.getInstance().getClass().getResourceAsStream("/" + s + ".mid"), "audio/midi");
					soundCache.put(s,plr);
					plr.realize();
					plr.setLoopCount(loopCount);
				}
				
				// Stops a running Player, so start is always called from a non-started state.
				if (plr.getState() == Player.STARTED)
					plr.stop();
				if (plr.getState() != Player.STARTED)
					plr.start();
				return;
			}
			Sound newSound = (Sound) soundCache.get(s);
			if (newSound == null) {
				newSound = new Sound(s.getBytes(),1);
				soundCache.put(s,newSound);
			}
			newSound.setGain(vol * 255 / 100);
			newSound.play(loopCount);
			return;
		} catch (Throwable t) {
			// If a Player fails while caching is on, caching is switched off, all Players are
			// freed and the call is retried once. The retry cannot recurse again because
			// cacheEnabled is now false.
			if ((MXit.hasMidiPlayer) && (MXit.cacheEnabled))
			{
				MXit.log("Disabling sound cache");
				MXit.cacheEnabled = false;
				MXit.releaseAllSounds(3000);
				MXit.playSound(s,loopCount,vol);
			}
		}
	}

	public static void stopSound(String name)
	{
		try {
			if (MXit.hasMidiPlayer) {
				Player plr = (Player)soundCache.get(name);
				if (plr != null) {
					plr.stop();
				}
			} else {
				Sound currentSound = (Sound) soundCache.get(name);
				if (currentSound != null) {
					currentSound.stop();
				}
			}
		} catch (Throwable t) {
			MXit.logError(t);
		}
	}
	
	/**
	 * Stops the sounds without freeing them; Players stay cached and realized.
	 */
	public static void stopAllSounds()
	{
		Enumeration e = soundCache.keys();
		while (e.hasMoreElements()) {
			try {
				stopSound((String)e.nextElement()); 
			} catch (Throwable t) {				
			}
		}
	}

	/**
	 * Polls every 100 ms while the Player is running, for up to waitTime ms (3000 gives at most 30
	 * checks), then closes it. On the Sound path it only stops the sound. Either way, and after a
	 * logged failure too, the cache entry is removed.
	 */
	public static void releaseSound(String name, int waitTime)
	{
		try {
			if (MXit.hasMidiPlayer) {
				Player plr = null;
				synchronized (soundCache) {
					plr = (Player)soundCache.get(name);
				}
				if (plr != null) {
					int i = 0;
					while ((plr.getState() == Player.STARTED) && (i < waitTime)) {
						Thread.sleep(100);
						i+=100;
					}
					if (plr.getState() != Player.CLOSED)
						plr.close();
				}
				synchronized (soundCache) {
					soundCache.remove(name);
				}
				return;
			}
			stopSound(name);
		} catch (Throwable t) {
			MXit.logErrorWithContext("2.MX.sc",t);
		}
		synchronized (soundCache) {
			soundCache.remove(name);	
		}
	}

	public static void releaseAllSounds(int waitTime)
	{
		Enumeration e = soundCache.keys();
		while (e.hasMoreElements()) {
			try {
				releaseSound((String)e.nextElement(),waitTime); 
			} catch (Throwable t) {				
			}
		}
	}
	
	public static final boolean isNokiaDevice()
	{
		return isNokia;
	}
	
	// Static setup method.
	public static final void setup()
	{
		MXit.init();
 		
 		// Does this platform support video capture?
		supportsVideoCapture = MXit.getSystemProperty("supports.video.capture").equals("true");
		buildUserAgent();
		
		MXit.nokiaPlatform = MXit.isNokiaDevice();
		MXit.initSound();
	}
	
	/**
	 * A string already at least width characters long is returned unchanged.
	 */
	public static final String padLeft( String s, int width, char padChar )
	{
		StringBuffer sb = new StringBuffer( s );
		for ( int i = s.length(); i < width; i++ )
			sb.insert( 0, padChar );
		return sb.toString();
	}
	
	public static int parseIntOr( String s, int i )
	{
		try {
			return Integer.parseInt( s );
		} catch ( Exception e ) {
			return i;
		}
	}

	/**
	 * Rounds half up for positive values: 7/2 gives 3 + (2 >= 2) = 4, 5/3 gives 1 + (4 >= 3) = 2
	 * and 4/3 gives 1 + (2 >= 3) = 1. An n2 of zero throws ArithmeticException.
	 */
	public static int divideRounded( int n1, int n2 )
	{
		return (n1 / n2) + ((n1 % n2) * 2 >= n2 ? 1 : 0);
	}
	
	/*
	 * Generic helper method to parse date-time elements. 
	 * The parseMode parameters determines what is parsed:
	 * Mode 0 - Date and Time
	 * Mode 1 - Date only
	 * Mode 2 - Time only
	 */
	public static final Calendar parseDateTime(String datetime, int parseMode)
	{
		// Reads fixed character positions of "YYYY-MM-DDThh:mm:ss" followed by 'Z' or an offset
		// such as "+02:00", which becomes the zone "GMT+02:00". Time-only mode still reads from
		// position 11, so it expects the full layout. Any parse error returns a fresh Calendar
		// holding the current time.
		Calendar cal = Calendar.getInstance();
		try {
			if (parseMode != 2) {
				cal.set(Calendar.YEAR, Integer.parseInt(datetime.substring(0, 4)));
				// Calendar months are 0-based, so "03" is stored as 2.
				cal.set(Calendar.MONTH, Integer.parseInt(datetime.substring(5, 7)) - 1);
				cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(datetime.substring(8, 10)));
			}
			if (parseMode != 1) {
				cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(datetime.substring(11, 13)));
				cal.set(Calendar.MINUTE, Integer.parseInt(datetime.substring(14, 16)));
				cal.set(Calendar.SECOND, Integer.parseInt(datetime.substring(17, 19)));					
				TimeZone tz;
				if (datetime.charAt(19) == 'Z')
					tz = TimeZone.getTimeZone("UCT");
				else
					tz = TimeZone.getTimeZone("GMT" + datetime.substring(19));
				cal.setTimeZone(tz);
			}			
		} catch(Throwable t) {
			cal = Calendar.getInstance();			
		}
		return cal;
	}

	/*
	 * Generic helper method to format date-time elements. 
	 * The formatMode parameters determines what is formatted:
	 * Mode 0 - Date and Time
	 * Mode 1 - Date only
	 * Mode 2 - Time only
	 * If the extended parameter is true, date and time are joined by 'T'
	 * and the time zone offset is appended; otherwise a space is used.
	 */
	public static final String formatDateTime(Calendar cal, int formatMode, boolean extended) 
	{
		StringBuffer sb = new StringBuffer();
		if (formatMode != 2) {
			sb.append(cal.get(Calendar.YEAR));
			sb.append('-');
			sb.append( MXit.padLeft( "" + (cal.get(Calendar.MONTH) + 1), 2, '0' ) );
			sb.append('-');
			sb.append( MXit.padLeft( "" + cal.get(Calendar.DAY_OF_MONTH), 2, '0' ) );
		}
		if (formatMode != 1) {
			if (formatMode != 2)
				sb.append((extended ? 'T' : ' '));
			sb.append( MXit.padLeft( "" + cal.get(Calendar.HOUR_OF_DAY), 2, '0' ) );
			sb.append(':');
			sb.append( MXit.padLeft( "" + cal.get(Calendar.MINUTE), 2, '0' ) );
			sb.append(':');
			sb.append( MXit.padLeft( "" + cal.get(Calendar.SECOND), 2, '0' ) );
			if (extended) {
				// Uses the raw zone offset in seconds, ignoring daylight saving: 19800 becomes
				// "+05:30", -3600 becomes "-01:00" and 0 becomes "Z".
				int offset = cal.getTimeZone().getRawOffset() / 1000;
				if (offset == 0) {
					sb.append('Z');
				} else {
					if (offset > 0)
						sb.append('+');
					else
						sb.append('-');
					sb.append( MXit.padLeft( "" +  Math.abs(offset)/3600, 2, '0' ) );
					sb.append(":");
					sb.append( MXit.padLeft( "" + (Math.abs(offset) % 3600)/60, 2, '0' ) );
				}
			}
		}
		return sb.toString();
	}
		

	/**
	 * Escapes characters below space, above '~' or listed in except as '%' plus two lowercase hex
	 * digits; a character above 0xFF gets one such escape for each of its UTF-8 bytes. For example,
	 * ';' gives "%3b", a tab gives "%09", and U+20AC gives "%e2%82%ac". A start beyond the length
	 * yields "".
	 */
	public static String encodeExcept(String statement, int start, String except)
	{
		if (statement == null) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = Math.min(start, statement.length()); i < statement.length(); i++)
		{
			if ((statement.charAt(i) < ' ') || (statement.charAt(i) > '~') || (except.indexOf(statement.charAt(i)) != -1))
			{
				byte[] bytes = { (byte) statement.charAt(i) };
				if (statement.charAt(i) > '\u00ff') {
					try {
						bytes = statement.substring(i, i + 1).getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) { }
				}
				for (int j = 0; j < bytes.length; j++)
				{
					buffer.append('%');
					int c = bytes[j] & 0xFF;
					if (c < 0x10)
					{
						buffer.append('0');
					}
					buffer.append(Integer.toHexString(c));
				}
			}
			else
			{
				buffer.append(statement.charAt(i));
			}
		}

		return buffer.toString();
	}	
		
	public static String urlEncode(String statement, int start)
	{
		// Besides non-printables, escapes space and the reserved URL characters listed here, so "a
		// b" becomes "a%20b".
		final String urlEscape = "<>\"#%{}|\\^~[]`; /?:@=&";
		return encodeExcept(statement,start,urlEscape);
	}

	public static void appendUrlParam(String name, String value, StringBuffer url)
	{
		if (url.length() > 0) {
			url.append('&');
		}
		url.append(name);
		url.append('=');
		url.append(urlEncode(value, 0));
	}	
	
	/**
	 * Each '%' followed by two hex digits becomes that character. A '%' without two valid digits
	 * is kept as is, so "100%" stays "100%", while "a%20b" becomes "a b".
	 */
	public static String urlDecode(String value)
	{
		try {
			// returns null for null strings
			if (value == null) return null; 
			String seq = "%";
			int s = 0;
			int e = value.indexOf('%');
			// returns value for strings with no escape sequences 
			if (e== -1) return value;
			StringBuffer buffer = new StringBuffer();
			while (e != -1) {
				if (e > s) {
					buffer.append(value.substring(s,e));
				}
				try {
					buffer.append((char)Integer.parseInt(value.substring(e+1,e+3),16));			
					s = e + 3;
				} catch (Exception e2) {
					buffer.append('%');
					s = e + 1;
				}
				e = value.indexOf(seq,s);
			}
			if (s < value.length()) {
				buffer.append(value.substring(s));
			}
			return buffer.toString();
		} catch (Exception e3) {
			// if there's a problem decoding, return null to indicate failure
			return null;				
		}
	}
	
	public static long getFreeMemory()
	{
	    Runtime r = Runtime.getRuntime();
	    // Forces a garbage collection first, so the figure includes reclaimable memory; this can
	    // pause the application.
	    r.gc();
	    return r.freeMemory();
	}
	
	/*
	 * This method calculates the sum of squared differences between
	 * consecutive digits. A value close to zero indicates low variation.
	 */
	public static int sumSquaredDigitDiffs(String digits) {
	    // Converts characters to digits by subtracting '0'. For "1919" the differences are -8, 8
	    // and -8, giving 192.
	    int sum = 0;
	    for (int i = 0; i < digits.length() - 1; i++) {
	        int diff = digits.charAt(i) - 48 - (digits.charAt(i + 1) - 48);
	        sum += diff * diff;
	    }	   
	    return sum;
	}

	/*
	 * isLowVariation reports whether the input contains 
	 * low variation, as judged by consecutive digit diffs.
	 */
	public static boolean isLowVariation(String input) {
		// The threshold grows with the length: "1111" (0 <= 4) and "1212" (3 <= 4) are low
		// variation, while "1919" (192) is not.
		final int minimumSum = input.length();
		if (sumSquaredDigitDiffs(input) <= minimumSum)
			return true;
		return false;
	}

	/*
	 * getKey() returns the "c" application property, cached after
	 * the first call, or "" if it is not set.
	 */ 
	public static final String getKey() {
		if (cachedCode == null) {
			StringBuffer sb = new StringBuffer();
			sb.append('c');
			cachedCode = MXit.getAppPropertyOr(sb.toString(),"");	
		}
		return cachedCode;
	}
	
	/*
	 * getFeatures returns the supported feature bit mask as a string.
	 */ 
	public static final String getFeatures()
	{
		// Sums to 11, or to 15 when video capture is supported.
		return Integer.toString(3 + (MXit.supportsVideoCapture ? 4 : 0) + 8 + 0 + 0 + 0 + 0);
	}
	/*
	 * getKeyPrefix reads a two-digit hex length from the start of the key
	 * and returns that many following characters. 
	 * Returns "" if no valid prefix exists.
	 */ 
	public static final String getKeyPrefix()
	{
		try {
			String key = MXit.getKey();
			// The first two characters are a hex count. Key "03abcdef" gives 2 + 3 = 5 and returns
			// "abc".
			int l = 2 + Integer.parseInt(key.substring(0,2),16);
			return key.substring(2,l);
		} catch (Exception ex) {
			return "";
		}
	}

	/*
	 * getKeySuffix returns the key without its first two characters. 
	 * Returns "" if no valid suffix exists.
	 */ 
	public static final String getKeySuffix() {
		try {
			String key = MXit.getKey();
			return key.substring(2,key.length());
		} catch (Exception ex) {
			return "";
		}		
	}

	/**
	 * Removes only the first listed prefix that matches, so the order of the list decides which
	 * one is stripped.
	 */
	public static String stripPrefix(String s, String[] prefixList) {
		for (int i=0; i < prefixList.length; i++) {
			if (s.startsWith(prefixList[i]))
				return s.substring(prefixList[i].length(), s.length());
		}
		return s;
	}
	
	public static String getCountryCode() {
		return MXit.getAppPropertyOr("cc", "27");		
	}
	
	/**
	 * Strips an international prefix, then the country code, then a national prefix. It returns
	 * the country code plus the rest only if something was stripped and, when "dig" is set, the
	 * remainder's length is one of its values. With the defaults, "0821234567" and "0027821234567"
	 * both give "27821234567"; an unchanged number gives null.
	 */
	public static String normalizeNumber(String number) {
		String countryCode = getCountryCode();
		String[] intPrefixes = MXit.split(MXit.getAppPropertyOr("ip", "00,09"),',');
		String[] lclPrefixes = MXit.split(MXit.getAppPropertyOr("np", "0"),',');
		String dropDigits = MXit.getAppPropertyOr("dig", null);
		
		String normalisedNumber = number;
		
		normalisedNumber = MXit.stripPrefix(normalisedNumber, intPrefixes);
		if (normalisedNumber.startsWith(countryCode))
			normalisedNumber = normalisedNumber.substring(countryCode.length(), normalisedNumber.length());
		normalisedNumber = MXit.stripPrefix(normalisedNumber, lclPrefixes);
		
		boolean validLocalNumber = false;
		if (dropDigits != null) {
			String [] dd = MXit.split(dropDigits,',');
			for (int i=0; i < dd.length; i++) {
				// Entries that are not numbers count as length 0.
				if (normalisedNumber.length() == MXit.parseIntOr(dd[i],0)) {
					validLocalNumber = true;
					break;
				}
			}
		} else {
			validLocalNumber = true;
		}
		if ((validLocalNumber) && (number.length() != normalisedNumber.length())) {
			return new StringBuffer().append(countryCode).append(normalisedNumber).toString();		
		} else {
			return null;
		}
	}
		
	public static String truncate(String str, int maxLen) {
		return str.substring(0, Math.min(maxLen, str.length())); 
	}
	
	public static int encodedLength (String str) {
		// Adds two to the byte count in the default encoding, so "abc" gives 5.
		return 2 + str.getBytes().length;
	}
	
	
	/**
	 * Fills the byte-wise lookup table for the reflected CRC-32 polynomial 0xEDB88320. Each entry
	 * is its index shifted through eight bit steps.
	 */
	public static void buildCrcTable()
	{
		crcTable = new long[256];
        for (int i=0; i < 256; i++) {
            long acc = i;
            for (int j=8; j > 0; j--) {
                if ((acc & 1) != 0)
                    acc = (0xedb88320L ^ (acc >> 1));
                else
                    acc = acc >> 1;
            }
            crcTable[i] = acc;
        }
	}
	
	
	public static final long getCrcValue()
	{
		// Applies the final inversion. crc32 of the ASCII bytes "123456789" gives the standard
		// check value 0xCBF43926.
		return (crc^0xffffffffL);
	}
	
	public static final void resetCrc()
	{
		crc = 0xffffffffL;
	}
	
	public static final void updateCrc(byte buf[])
	{
		updateCrcRange(buf,0,buf.length);
	}
	
	public static final void updateCrcRange(byte[] buf, int off, int len)
	{
		// Builds the table on first use. Each byte is then folded into crc via the table, eight
		// bytes per loop pass, with the remainder handled after the loop. Results keep
		// accumulating until resetCrc is called.
		if (crcTable == null)
			buildCrcTable();
        int i = off;
        int n = len;
        while (n >= 8) {
	        	crc = crcTable[((int)((crc) ^ (buf[i++] & 0xff)) & 0xff)] ^ (crc) >> 8; 
	        	crc = crcTable[((int)((crc) ^ (buf[i++] & 0xff)) & 0xff)] ^ (crc) >> 8; 
	        	crc = crcTable[((int)((crc) ^ (buf[i++] & 0xff)) & 0xff)] ^ (crc) >> 8; 
	        	crc = crcTable[((int)((crc) ^ (buf[i++] & 0xff)) & 0xff)] ^ (crc) >> 8; 
	        	crc = crcTable[((int)((crc) ^ (buf[i++] & 0xff)) & 0xff)] ^ (crc) >> 8; 
	        	crc = crcTable[((int)((crc) ^ (buf[i++] & 0xff)) & 0xff)] ^ (crc) >> 8; 
	        	crc = crcTable[((int)((crc) ^ (buf[i++] & 0xff)) & 0xff)] ^ (crc) >> 8; 
	        	crc = crcTable[((int)((crc) ^ (buf[i++] & 0xff)) & 0xff)] ^ (crc) >> 8; 
	        	n -= 8;
        }
        for (int j = i; j < i+n; j++) {
			crc = crcTable[((int)((crc) ^ (buf[j] & 0xff)) & 0xff)] ^ (crc) >> 8; 
        }
	}

	public static final long crc32(byte buf[])
	{
        return crc32Range(buf,0,buf.length);
	}
	
	public static final long crc32Range(byte[] buf, int off, int len)
	{
        // Resets, updates and finalises in one call, so earlier register state cannot leak into
        // the result.
        resetCrc();
        updateCrcRange(buf,off,len);
        return getCrcValue();
	}
	
    /**
     * The list's implicit select command is mapped to QueuedCommand.selectCommand; every other
     * command is cast to QueuedCommand. Any Throwable from the cast or from the view is discarded.
     */
    public final void commandAction(Command c, Displayable disp)
    {
    	    QueuedCommand command;
        try {
        	    if (c == List.SELECT_COMMAND) {
        		    command = QueuedCommand.selectCommand;
        	    } else {
        		    command = (QueuedCommand) c;
        	    }
	    		AppController.instance.getCurrentPage().onCommand(command);
	    } catch (Throwable t) {
	    }
    }

}

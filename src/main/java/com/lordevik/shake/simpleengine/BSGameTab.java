/*
 * Parses a binary note chart into a list of timed note groups, each holding its own note records,
 * and can also download the chart file from a URL to disk. loadFile checks a 10-byte identifier,
 * reads a header of little-endian ints and 32-bit floats, then reads totalCount groups with their
 * notes. When the global sync option is set, it shifts their times by a quarter second. The header
 * readers getInt/getDouble print read errors and return 0, while the note readers
 * readInt/readDouble throw, so only a truncated note section makes loading fail.
 */
package com.lordevik.shake.simpleengine;

import com.lordevik.shake.bbshake.value.StaticInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

public class BSGameTab {
	//********************************************************************
    // 변수
    //********************************************************************
    static String _filename;
    public static String TAG = "BSGameTab";
    public double totalSec;
    public int totalCount;
    public int difficulty;
    /**
     * Filled by loadFile in file order and cleared at the start of each load, so after a failed
     * load it holds only the groups read before the failure.
     */
    public Vector<BSGameTabNotes> note;

    public String strSonglink;
    public String strNotelink;

	//********************************************************************
	// 함수
	//********************************************************************
    public boolean loadFile(DataInputStream in) {
    	boolean retValue = true;
    	
    	if( note == null )
			note = new Vector<BSGameTabNotes>();
    	else
    		note.clear();
    	
        // The list is emptied before this check, so a null stream also leaves it empty.
        if( in == null ) {
        	return retValue = false;
        }
        else {
            try {
            	String boomShakeIdent = "BOOMSHAKE";
            	String shakeIdent = "SHAKE\b\t\n\f";
            	String ident = new String();
            	
            	// Reads 10 bytes, one char per byte, but only the first 9 join ident; the 10th is
            	// kept only in identifier[9].
            	for (int i = 0;i < 10;i ++) {
            		identifier[i] = (char)in.readByte();
            		if( i < 9 )
            			ident += identifier[i];
            	}
            	
            	// noteMadeIn records which of the two accepted identifiers matched, 1 for the
            	// first and 2 for the second; any other identifier rejects the file before any
            	// header field is read.
            	if (ident.equals(boomShakeIdent)) {
            		noteMadeIn = 1;
            	}
            	else if (ident.equals(shakeIdent)) {
            		noteMadeIn = 2;
            	}
            	else
            		return retValue = false;
            	
            	// These reads use getInt/getDouble, which return 0 on a short read instead of
            	// failing; a totalCount of 0 then yields an empty chart and the method still
            	// returns true.
            	wtType       = getInt(in);
            	version		 = getInt(in);
            	release		 = getInt(in);
            	totalSec     = getDouble(in);
            	totalCount   = getInt(in);
            	difficulty   = getInt(in);
            	int type;
            	double startTime;
            	double endTime;
            	int count;
            	BSGameTabNotes tabnotes;
            	
            	// With CHANGESYNC on, every group and note start/end time is moved 0.25 s later,
            	// so 1.5 becomes 1.75; durations are not shifted.
            	float syncControl = 0 ;
            	if(StaticInfo.staticInfo.CHANGESYNC)
            		syncControl = 0.25f ;
            	for (int i = 0; i < totalCount; i++) {
            		// readInt and readDouble throw, so a short read inside this loop jumps to the
            		// catch below, and the method returns false for the incomplete chart.
            		type = readInt(in);
            		startTime = readDouble(in);
            		endTime   = readDouble(in);
            		count 	  = readInt(in);
            		
            		// Built with count 0 so mNoteStat starts empty and gets exactly countNotes
            		// entries from the inner loop.
            		tabnotes = new BSGameTabNotes(0);
            		tabnotes.noteType = type;
            		tabnotes.startTime = startTime + syncControl;
            		tabnotes.endTime   = endTime + syncControl;
            		tabnotes.countNotes = count;
            		
            		for (int j = 0; j < count; j++) {
            			int position = readInt(in);
                		startTime 	 = readDouble(in);
                		endTime   	 = readDouble(in);
                		double duration = readDouble(in);
                		BSGameTabNotes.NoteStat notestat = tabnotes.new NoteStat();
                		notestat.startTime = startTime + syncControl;
                		notestat.endTime = endTime + syncControl;
                		notestat.duration = duration;
                		notestat.noteCount = position;
                		tabnotes.mNoteStat.add(notestat);
            		}
            		note.add(tabnotes);
            	}
                // Reached only when every record was read; after an IOException the stream is left
                // open.
                in.close();
            } catch (IOException e) {
                System.out.println("Error - " + e.toString());
                retValue = false;
            }
        }
        return retValue;
    }
	
    public void unloadFile() {
    	
    }
	
    /**
     * Decodes a little-endian int: bytes taken in stream order fill bytes[3], bytes[2], bytes[1],
     * bytes[0], which byteArrayToInt then reads big-endian. Stream bytes 01 00 00 00 give 1.
     */
    private static int readInt(DataInputStream in) throws IOException {
        byte[] bytes = new byte[4];
        for (int i = bytes.length - 1; i >= 0; i--) {
            bytes[i] = in.readByte();
        }
        return BSGameTab.byteArrayToInt(bytes);
    }
    
    /**
     * Reinterprets the little-endian 32-bit pattern as an IEEE float and widens it to double, so
     * precision is that of a float.
     */
    private static double readDouble(DataInputStream in) throws IOException {
        return Float.intBitsToFloat(readInt(in));
    }
    
    /**
     * Same decoding as readInt, but an IOException prints its trace and the method returns 0.
     */
    public static int getInt(DataInputStream in){
       int retVal = 0;
       byte[] bytes = new byte[4];
       try {
           for (int i = bytes.length - 1; i >= 0; i--) {
               bytes[i] = in.readByte();
           }
           retVal = BSGameTab.byteArrayToInt(bytes);
       } catch (IOException e) {
          e.printStackTrace();
       }
       return retVal;
    }
    
    /**
     * Matches readDouble by reversing the bytes and letting DataInputStream read them as a
     * big-endian float; on an IOException it returns 0.
     */
    public static double getDouble(DataInputStream in){
        byte[] bytes = new byte[4];
        float s = 0.0f;
        try {
            for (int i = bytes.length - 1; i >= 0; i--) {
                bytes[i] = in.readByte();
            }
            DataInputStream dis = new DataInputStream( new ByteArrayInputStream( bytes ) );
            s = dis.readFloat();
        } catch (IOException e) {
           e.printStackTrace();
        }
        return s;
     }
    
    /**
     * A single byte goes into the most significant position, so {0x01} becomes 0x01000000, which
     * is 16777216.
     */
    public static int byteArrayToInt(byte[] b) {
        if (b.length == 1) {
        	byte[] c = new byte[4];
        	c[0] = b[0];
        	c[1] = 0;
        	c[2] = 0;
        	c[3] = 0;
        	b = c;
        }
    	return byteArrayToInt(b, 0);
    }

    /**
     * Combines b[offset] through b[offset+3] big-endian, masking each byte to stop sign extension:
     * {0x00,0x00,0x01,0x02} gives 258 and four 0xFF bytes give -1.
     */
    public static int byteArrayToInt(byte[] b, int offset) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int shift = (4 - 1 - i) * 8;
            value += (b[i + offset] & 0x000000FF) << shift;
        }
        return value;
    }
    
    /**
     * Downloads the chart at strNotelink into filename; URL, file and I/O errors are all caught
     * and ignored, so the caller gets no sign of failure.
     */
    public void saveFile(String filename) {
    	try {
    		InputStream inputStream = new URL(strNotelink).openStream();
    		File file = new File(filename);
    		OutputStream out = new FileOutputStream(file);
    		writeFile(inputStream, out);
    		out.close();
    	} catch (MalformedURLException | FileNotFoundException e) {
    	} catch (IOException e) {
    	}
    }
    
    /**
     * Copies one byte at a time until read returns -1, then flushes; neither stream is closed
     * here.
     */
    public void writeFile(InputStream is, OutputStream os) throws IOException {
    	while (true) {
    		int c = is.read();
    		if (c == -1) {
    			os.flush();
    			return;
    		}
    		os.write(c);
    	}
    }
    
//********************************************************************
// 변수
//********************************************************************
    public int wtType;
    public char identifier[] = new char[11];  
    public int version;
    public int release;
    public int noteMadeIn; //This is for checking whether SHAKE or BoomShake
    
    
    //********************************************************************
    // 서브클래스
    //********************************************************************
	public class BSGameTabNotes {
		/**
		 * One note in a group; loadFile fills its times, duration and position, and the other
		 * fields keep their defaults.
		 */
		public class NoteStat {
			public double startTime;
			public double endTime;
			public double duration;
			public int noteCount;
			public int noteStatus;
			public boolean isTouching;
		}

		public double startTime;
		public double endTime;
		public int countNotes;
		public int noteType;
		public int curTouch;
		public int noteStatus;
		public int notePiece;
		public float lastCheckedTime;
		public float lastCheckedTime2;
		public int countingStatus;
		
		public BSGameAnimation noteAni;
		public final NoteStat _emptyStat = new NoteStat();
		public Vector<NoteStat> mNoteStat = new Vector<NoteStat>();  
		/**
		 * count pre-fills mNoteStat with that many blank entries; noteType starts at 1 until
		 * loadFile overwrites it.
		 */
		public BSGameTabNotes(int count) {
			noteType = 1;
			noteStatus = 0;
			notePiece = 0;
			lastCheckedTime = 0;
			lastCheckedTime2 = 0;
			countingStatus = 0;
			for(int i=0; i<count; i++) {
				NoteStat stat = new NoteStat();
				mNoteStat.add(stat);
			}
		}
		
		/**
		 * Once countingStatus is negative it stays unchanged; otherwise each call raises it by
		 * one.
		 */
		public void incrementCountingStatus() {
			if( countingStatus > -1 )
				countingStatus ++;
		}
	}
}

/*
 * Builds and parses binary messages made of an 8-byte header plus a body spread over a linked
 * chain of 1024-byte direct buffers. The buffers come from one static pool that every message
 * shares. Writers call the put methods, which reserve space through PoolDataBuffer.addData and add
 * each written byte to the size field in the header. flip then rewinds the chain so the get
 * methods read it back in the same order, with values that straddle two buffers passing through a
 * shared, locked scratch buffer. fillInBuffers queues the header and body buffers into a caller's
 * circular ByteBuffer array and decBuffer counts them off; duplicate shares another message's body
 * through read-only views, and clear hands buffers back to the pool.
 */
package com.ixrorel.jci;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements both the reading and the writing interface, so one object is filled by the put
 * methods, flipped, and then read by the get methods or queued for sending.
 */
public class Message implements InputMessage, OutputMessage
{
    /**
     * How many writable data buffers and how many read-only view nodes the pool creates up front;
     * BUFFER_GROW_SIZE is how many of each kind it adds whenever a request finds too few free.
     */
    public static final int BUFFER_INITIAL_SIZE = 100;
    public static final int BUFFER_GROW_SIZE = 10;
    /**
     * Capacity of every pooled data buffer. addData splits any larger request over several chained
     * buffers, so a 1500-byte request takes one buffer left at its full 1024 limit and a second
     * limited to 476.
     */
    public static final int BUFFER_SIZE = 1024;
    
    /**
     * Static, so all messages in the process draw from and return to this one pool; the pool
     * guards its two free lists with its own lock objects.
     */
    private static final PoolDataBuffer m_pDataBuffer = new PoolDataBuffer(BUFFER_INITIAL_SIZE, BUFFER_GROW_SIZE);

    public static final int BUFFER_HEADER_SIZE = 8;
    public static final int DATA_HEADER_SIZE = 8;
    /**
     * Header offsets read and written with absolute ByteBuffer calls: byte 1 holds the destination
     * group, bytes 2 to 5 the body size as a big-endian int, and bytes 6 and 7 the type as a
     * big-endian short.
     */
    public static final int DATA_LOCATION_DST_GROUP = 1;
    public static final int DATA_LOCATION_SIZE = 2;
    public static final int DATA_LOCATION_TYPE = 6;
    
    /**
     * Left margin placed before every line of the hex dumps produced by toString.
     */
    public static final String INDENT = "                ";
    /**
     * Pool statistics read straight from the shared pool: total and free counts of writable
     * buffers, then of read-only view nodes.
     */
    public static int getAllocated() { return m_pDataBuffer.m_nAllocated; }
    public static int getAllocatedFree() { return m_pDataBuffer.m_nFreeAllocated; }
    public static int getDuplicated() { return m_pDataBuffer.m_nDuplicated; }
    public static int getDuplicatedFree() { return m_pDataBuffer.m_nFreeDuplicated; }
    
    private ByteBuffer m_Header; 	// Header info.  8 bytes
    private DataBuffer m_pData; 	// Data is a linked list of dataBuffers
    private int m_nBuffer;  		// Buffers currently on a datagram
    /**
     * Next body buffer not yet handed to fillInBuffers; it becomes null once the whole chain is
     * queued, which is what filled reports.
     */
    private DataBuffer m_pBuffer;	// Buffers currently on a datagram
    /**
     * This cursor serves reading and writing alike: get methods consume from it and step along the
     * chain, while put methods write into it and move it onto buffers that addData appends.
     */
    private DataBuffer m_pReadData; 		// Where we are reading our data from.
    private DataBuffer m_pEnDecryptData; 	// Where we are reading our data from.  On encryption.
    
    private boolean m_bHeaderRead;  // Have we already asked for the header on a last datagram
    /**
     * Stays -1 from construction and after duplicate until clear or setAccess stamps it with the
     * current wall-clock time in milliseconds.
     */
    private long m_TimeStamp;	// Last time we were cleared or accessed
    private boolean m_bKeep;	// We don't need to release this
    private boolean m_bSpecial;	// Not a standard message
    
    private Message m_pDuplicated;	// Pointer to what we duplicated
    /**
     * Raised by duplicate each time another message shares this one's body, lowered through
     * decReferenceCount, and reset to zero by clear.
     */
    private int m_nReferenceCount;	// Number of duplications referencing us
    
    private int m_nNumber;
    /**
     * Scratch space for values that straddle two buffers. The array and its wrapper are static, so
     * every use locks on _splitData. The wrapper is big-endian like the data buffers, so bytes
     * copied through it decode to the same value.
     */
    static private byte[] _splitData = new byte[10];
    static private ByteBuffer _splitBuffer = ByteBuffer.wrap(_splitData);
    
    /**
     * Source of the per-message numbers; the constructor reads and increments it while holding the
     * _splitData lock.
     */
    static public int m_nMessageNumber = 0;

    // Debugging stuff
    static public boolean checkAllocated(String sMessage)
    {
        // Debug check that every free writable buffer in the pool is fully reset; the string
        // argument is passed through to the pool method.
        return m_pDataBuffer.checkAllocated(sMessage);
    }

    /******************************************
     * Create a message. Note that a message
     * starts with read indeces at the
     * beginning of the buffer, ready for
     * reading.
     */
    public Message()
    {
        // The increment happens inside this lock so that two threads building messages at the same
        // time receive different numbers.
        synchronized(_splitData) {
            m_nNumber = m_nMessageNumber++;
        }
        m_Header = ByteBuffer.allocateDirect(BUFFER_HEADER_SIZE);
        m_pData = null;
        m_nBuffer = 0;
        m_pBuffer = null;
        m_pReadData = null;
        m_pEnDecryptData = null;

        m_bHeaderRead = false;
        m_TimeStamp = -1;
        m_pDuplicated = null;
        m_nReferenceCount = 0;
        
        // Sets byte 0 to 0xBA and zeros the other seven header bytes, so group, size and type all
        // read as zero until they are set; clear writes the same value.
        m_Header.putLong(0, 0xBA00000000000000L);
    }

    public boolean isSpecial()
    {
        return m_bSpecial;
    }

    public Message clearSpecial()
    {
        m_bSpecial = false;
        return this;
    }

    public Message setSpecial()
    {
        m_bSpecial = true;
        return this;
    }

    public int getUniqueNumber()
    {
        return m_nNumber;
    }

    /**
     * Same number as getUniqueNumber, but as eight zero-padded hex digits; for example, number 26
     * gives "0000001a".
     */
    public String getInternalNumber()
    {
        return hexPad(Integer.toHexString(m_nNumber), 8);
    }

    /**
     * True once fillInBuffers has queued the last body buffer. It is also true before the first
     * call, because m_pBuffer starts as null.
     */
    public boolean filled()
    {
        return m_pBuffer == null;
    }

    /**
     * Lets the message be queued again from the start. A special message keeps its header flag, so
     * the next fillInBuffers call does not queue the header a second time.
     */
    public void resetBuffers()
    {
        m_nBuffer = 0;
        if (isSpecial() == false)
            m_bHeaderRead = false;

    }

    /**
     * Called once for each queued buffer that has finished; it returns true when the count that
     * fillInBuffers built reaches zero, meaning the header and every body buffer are done.
     */
    public boolean decBuffer()
    {
        m_nBuffer--;
        if (m_nBuffer == 0)
            return true;

        return false;
    }

    /**
     * Copies this message's buffers into the circular array pBuf, writing at index nBufferAdd and
     * stopping before it would catch up with nBufferCurrent. It returns the new add index, and
     * later calls resume from m_pBuffer. For example, with size 4, add 2 and current 0, the header
     * takes slot 2, and the loop then stops because (3+1)%4 equals 0.
     */
    public int fillInBuffers(ByteBuffer[] pBuf, int nBufferAdd, int nBufferCurrent, int nBufferSize)
    {
        // A zero count means nothing is in flight yet, so the method counts the body chain and
        // rewinds m_pBuffer to its head before queueing.
        if (m_nBuffer == 0)
        {
            // We've got a fresh message
            m_pBuffer = m_pData;
            while (m_pBuffer != null)
            {
                m_nBuffer++;
                m_pBuffer = m_pBuffer.getNext();
            }

            m_pBuffer = m_pData;
            // The header is queued, and counted toward decBuffer, only while m_bHeaderRead is
            // false; the flag then blocks it on later rounds until resetBuffers or clear lowers
            // it.
            if (m_bHeaderRead == false)
            {
                m_nBuffer++;
                pBuf[nBufferAdd++] = m_Header;
                nBufferAdd %= nBufferSize;
                m_bHeaderRead = true;
            }
        }

        // One slot is always left empty, so an add index equal to the current index means the ring
        // is empty rather than full.
        while (m_pBuffer != null && (nBufferAdd + 1) % nBufferSize != nBufferCurrent)
        {
            pBuf[nBufferAdd++] = m_pBuffer.m_Data;
            nBufferAdd %= nBufferSize;
            m_pBuffer = m_pBuffer.getNext();
        }

        return nBufferAdd;
    }


    /**
     * Maps a message type to a name for logs. A negative value is turned positive and the result
     * gets an "(ERR)" suffix, so -1025 gives "USR_AUTHENTICATE(ERR)". Any value not listed falls
     * back to "Unknown:" followed by the positive number.
     */
    public static String getMessageName(int type)
    {
        boolean isAnError;
        if (type < 0)
        {
            type = -type;
            isAnError = true;
        }
        else
        {
            isAnError = false;
        }

        String returnedValue = "Unknown:" + type;
        switch (type)
        {
            case 1:
                returnedValue = "COMM_HELLO";
                break;
            case 2:
                returnedValue = "COMM_GOODBYE";
                break;
            case 3:
                returnedValue = "COMM_KEEPALIVE";
                break;
            case 5:
                returnedValue = "COMM_SET_HALF_DUPLEX";
                break;
            case 6:
                returnedValue = "COMM_RECONNECTION";
                break;
            case 10:
                returnedValue = "COMM_TIMING";
                break;
            case 12:
                returnedValue = "COMM_HTTP_TUNNEL";
                break;
            case 261:
                returnedValue = "COMM_NOTIFY_HTTP_TUNNEL";
                break;
            case 1024:
                returnedValue = "USR_OBTAIN_JCI_ID";
                break;
            case 1025:
                returnedValue = "USR_AUTHENTICATE";
                break;
            case 1026:
                returnedValue = "USR_AUTHENTICATE_HTTP";
                break;
            case 1027:
                returnedValue = "USR_GET_NICKNAME";
                break;
            case 1028:
                returnedValue = "USR_SET_NICKNAME";
                break;
            case 1029:
                returnedValue = "USR_GET_LOCALE";
                break;
            case 1030:
                returnedValue = "USR_SET_LOCALE";
                break;
            case 1031:
                returnedValue = "USR_GET_USER_DATA";
                break;
            case 1032:
                returnedValue = "USR_SET_USER_DATA";
                break;
            case 1033:
                returnedValue = "USR_DELETE_USER_DATA";
                break;
            case 1034:
                returnedValue = "USR_IS_REGISTERED";
                break;
            case 1035:
                returnedValue = "USR_REGISTER";
                break;
            case 1038:
                returnedValue = "USR_ADD_BUDDY";
                break;
            case 1039:
                returnedValue = "USR_DELETE_BUDDY";
                break;
            case 1040:
                returnedValue = "USR_GET_BUDDIES";
                break;
            case 1044:
                returnedValue = "USR_RATE_THAT_GAME";
                break;
            case 1047:
                returnedValue = "USR_GLOBAL_CHAT";
                break;
            case 1060:
                returnedValue = "USR_RECOMMEND_GAME";
                break;
            case 1049:
                returnedValue = "USR_FILTER";
                break;
            case 1280:
                returnedValue = "USR_NOTIFY_JCI_ID";
                break;
            case 1281:
                returnedValue = "USR_NOTIFY_CLIENT_REJECTED";
                break;
            case 1282:
                returnedValue = "USR_NOTIFY_AUTHENTICATED";
                break;
            case 1283:
                returnedValue = "USR_NOTIFY_UNAUTHENTICATED";
                break;
            case 1284:
                returnedValue = "USR_NOTIFY_NICKNAME";
                break;
            case 1285:
                returnedValue = "USR_NOTIFY_LOCALE";
                break;
            case 1286:
                returnedValue = "USR_NOTIFY_USER_DATA";
                break;
            case 1287:
                returnedValue = "USR_NOTIFY_DELETE_DATA";
                break;
            case 1289:
                returnedValue = "USR_NOTIFY_BUDDIES";
                break;
            case 1291:
                returnedValue = "USR_NOTIFY_RATE_THAT_GAME";
                break;
            case 1293:
                returnedValue = "USR_NOTIFY_GLOBAL_CHAT";
                break;
            case 1298:
                returnedValue = "USR_NOTIFY_RECOMMEND_GAME";
                break;
            case 1294:
                returnedValue = "USR_NOTIFY_GET_SESSION";
                break;
            case 1295:
                returnedValue = "USR_NOTIFY_BUDDY_CHANGE";
                break;
            case 1536:
                returnedValue = "SCR_GET_SCORE";
                break;
            case 1537:
                returnedValue = "SCR_SET_SCORE";
                break;
            case 1538:
                returnedValue = "SCR_ADD_SCORE";
                break;
            case 1539:
                returnedValue = "SCR_GET_RANK";
                break;
            case 1540:
                returnedValue = "SCR_GET_RANK_OTHER";
                break;
            case 1541:
                returnedValue = "SCR_GET_HIGHSCORES";
                break;
            case 1542:
                returnedValue = "SCR_GET_SCORES_AROUND";
                break;
            case 1543:
                returnedValue = "SCR_GET_CUSTOM_LEADERBOARD";
                break;
            case 1544:
                returnedValue = "SCR_GET_DATA";
                break;
            case 1545:
                returnedValue = "SCR_GET_ALL_DATA";
                break;
            case 1546:
                returnedValue = "SCR_SET_DATA";
                break;
            case 1792:
                returnedValue = "SCR_NOTIFY_SCORE";
                break;
            case 1793:
                returnedValue = "SCR_NOTIFY_RANK";
                break;
            case 1794:
                returnedValue = "SCR_NOTIFY_RANK_OTHER";
                break;
            case 1795:
                returnedValue = "SCR_NOTIFY_BOARD";
                break;
            case 1796:
                returnedValue = "SCR_NOTIFY_DATAS";
                break;
            case 1797:
                returnedValue = "SCR_NOTIFY_FULL_BOARD";
                break;
            case 2048:
                returnedValue = "GME_PLAY";
                break;
            case 2049:
                returnedValue = "GME_PLAY_TARGETED";
                break;
            case 2050:
                returnedValue = "GME_START";
                break;
            case 2051:
                returnedValue = "GME_STOP";
                break;
            case 2052:
                returnedValue = "GME_EXIT";
                break;
            case 2053:
                returnedValue = "GME_CHAT";
                break;
            case 2054:
                returnedValue = "GME_CHAT_TARGETED";
                break;
            case 2055:
                returnedValue = "GME_LOBBY_ROOT";
                break;
            case 2056:
                returnedValue = "GME_LOBBY_SELECT";
                break;
            case 2057:
                returnedValue = "GME_LOBBY_UP";
                break;
            case 2058:
                returnedValue = "GME_LOBBY_QUICKPLAY";
                break;
            case 2059:
                returnedValue = "GME_BECOME_PLAYER";
                break;
            case 2060:
                returnedValue = "GME_INVITE_PLAYER";
                break;
            case 2061:
                returnedValue = "GME_ANSWER_INVITATION";
                break;
            case 2062:
                returnedValue = "GME_DWN_GET_LIST";
                break;
            case 2063:
                returnedValue = "GME_DWN_GET_RANDOM";
                break;
            case 2064:
                returnedValue = "GME_DWN_GET_STRING";
                break;
            case 2065:
                returnedValue = "GME_DWN_GET_BINARY";
                break;
            case 2066:
                returnedValue = "GME_DWN_GET_IMAGE";
                break;
            case 2067:
                returnedValue = "GME_WKR_MESSAGE";
                break;
            case 2068:
                returnedValue = "GME_TOURNAMENT_ROOT";
                break;
            case 2071:
                returnedValue = "GME_ENTER_PRIVATE_ROOM";
                break;
            case 2073:
                returnedValue = "GME_JOIN_PLAYER";
                break;
            case 2304:
                returnedValue = "GME_NOTIFY_PLAY";
                break;
            case 2305:
                returnedValue = "GME_NOTIFY_START";
                break;
            case 2306:
                returnedValue = "GME_NOTIFY_STOP";
                break;
            case 2307:
                returnedValue = "GME_NOTIFY_CHAT";
                break;
            case 2308:
                returnedValue = "GME_NOTIFY_CHAT_WATCHER";
                break;
            case 2309:
                returnedValue = "GME_NOTIFY_EJECT";
                break;
            case 2310:
                returnedValue = "GME_NOTIFY_PLAYER_LEFT";
                break;
            case 2311:
                returnedValue = "GME_NOTIFY_PLAYERS_JOIN:";
                break;
            case 2312:
                returnedValue = "GME_NOTIFY_LOBBY_LIST";
                break;
            case 2313:
                returnedValue = "GME_NOTIFY_EXIT";
                break;
            case 2314:
                returnedValue = "GME_NOTIFY_INVITATION";
                break;
            case 2315:
                returnedValue = "GME_NOTIFY_ANSWER_INVITATION";
                break;
            case 2316:
                returnedValue = "GME_DWN_NOTIFY_DOWNLOADS";
                break;
            case 2317:
                returnedValue = "GME_DWN_NOTIFY_STRING";
                break;
            case 2318:
                returnedValue = "GME_DWN_NOTIFY_BINARY";
                break;
            case 2319:
                returnedValue = "GME_DWN_NOTIFY_IMAGE";
                break;
            case 2320:
                returnedValue = "GME_NOTIFY_WKR_MESSAGE";
                break;
            case 2323:
                returnedValue = "GME_NOTIFY_PRIVATE_ROOM";
                break;
            case 2324:
                returnedValue = "GME_NOTIFY_ROOM_INFORMATION";
                break;
            case 8192:
                returnedValue = "CLT_NOTIFY_CRITICAL_ERROR";
                break;
            case 8193:
                returnedValue = "CLT_NOTIFY_MESSAGE";
                break;
            case 8196:
                returnedValue = "CLT_NOTIFY_FORM";
                break;
            case 8197:
                returnedValue = "CLT_NOTIFY_FORM_SUCCESS";
                break;
            case 8198:
                returnedValue = "CLT_NOTIFY_FORM_ERROR";
                break;
            case 0x7fff:
                returnedValue = "Default";
                break;
        }
        return returnedValue + (isAnError ? "(ERR)" : "");
    }
    
    public String toString()
    {
        // Hex digit strings indexed by nibble value, used for the byte-by-byte header dump below.
        String[] pseudo =
        {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C",
         "D", "E", "F"};
        StringBuffer sString = new StringBuffer(512);
        
        // The header is allocated with exactly BUFFER_HEADER_SIZE bytes in the constructor; any
        // other capacity takes the short branch at the end.
        if (m_Header.capacity() == BUFFER_HEADER_SIZE) {
            // The type is read as a signed short, so a type with its top bit set reaches
            // getMessageName as a negative number and is printed with the "(ERR)" suffix.
            sString.append(getMessageName(m_Header.getShort(DATA_LOCATION_TYPE)));
            sString.append("/");
            sString.append("Msg #0x" + hexPad(Integer.toHexString(m_nNumber), 8) + "[" + m_nReferenceCount + "]");
            if (m_pDuplicated != null) {
                sString.append("<-0x" + hexPad(Integer.toHexString(m_pDuplicated.m_nNumber), 8));
            }
            sString.append("bHdr=");
            sString.append(m_bHeaderRead);
            sString.append(" bSpc=");
            sString.append(m_bSpecial);
            sString.append("\n\n");
            // Now go through and add hex bytes/hidden data
            sString.append(INDENT);
            sString.append("Header:      Dst Size     Type\n");
            sString.append(INDENT);
            sString.append("             --  -------- ----\n");
            
            sString.append(INDENT);
            sString.append("          ");  // add an indent
            // Each header byte prints as two hex digits, high nibble first; the mask after the
            // shift drops the sign bits that widening a negative byte would otherwise bring in.
            sString.append(pseudo[(m_Header.get(0) >>> 4) & 0xF]);
            sString.append(pseudo[m_Header.get(0) & 0xF]);
            sString.append(" ");
            sString.append(pseudo[(m_Header.get(1) >>> 4) & 0xF]);
            sString.append(pseudo[m_Header.get(1) & 0xF]);
            sString.append("  ");
            sString.append(pseudo[(m_Header.get(DATA_LOCATION_SIZE) >>> 4) & 0xF]);
            sString.append(pseudo[m_Header.get(DATA_LOCATION_SIZE) & 0xF]);
            sString.append(pseudo[(m_Header.get(DATA_LOCATION_SIZE + 1) >>> 4) & 0xF]);
            sString.append(pseudo[m_Header.get(DATA_LOCATION_SIZE + 1) & 0xF]);
            sString.append(pseudo[(m_Header.get(DATA_LOCATION_SIZE + 2) >>> 4) & 0xF]);
            sString.append(pseudo[m_Header.get(DATA_LOCATION_SIZE + 2) & 0xF]);
            sString.append(pseudo[(m_Header.get(DATA_LOCATION_SIZE + 3) >>> 4) & 0xF]);
            sString.append(pseudo[m_Header.get(DATA_LOCATION_SIZE + 3) & 0xF]);
            sString.append(" ");
            sString.append(pseudo[(m_Header.get(DATA_LOCATION_TYPE) >>> 4) & 0xF]);
            sString.append(pseudo[m_Header.get(DATA_LOCATION_TYPE) & 0xF]);
            sString.append(pseudo[(m_Header.get(DATA_LOCATION_TYPE + 1) >>> 4) & 0xF]);
            sString.append(pseudo[m_Header.get(DATA_LOCATION_TYPE + 1) & 0xF]);
            sString.append("\n");
            
            // The dump walks the data chain but covers only as many bytes as the size field
            // records, even when buffers hold more.
            if (m_pData != null) {
                m_pData.toString(sString, 0, getDataSize());
            }
        } else {
            sString.append("Special non-standard message.");
        }
        return new String(sString.toString());
    }
    
    /**
     * Left-pads with '0' up to length and returns strings that are already long enough unchanged;
     * for example, "1a" with length 8 gives "0000001a".
     */
    private String hexPad(String a, int length) {
        for (int j = a.length(); j < length; j++) {
            a = "0" + a;
        }
        return a;
    }
    
    /**
     * Takes a fresh chain from the pool with limits totalling nSize bytes, and points the
     * read/write cursor at its head.
     */
    public void allocateData(int nSize)
    {
        m_pData = m_pReadData = m_pDataBuffer.addData(nSize, null);
    }

    /**
     * Makes this message share basicDup's body through read-only views over the same bytes. Each
     * view keeps its own position and limit, so reading here does not move basicDup's cursors. The
     * method records basicDup as the source, raises its reference count and copies its eight
     * header bytes.
     */
    public Message duplicate(Message basicDup)
    {
        if (basicDup.m_pData == null)
        {
            m_pData = null;
        }
        else
        {
            m_pData = m_pReadData = m_pDataBuffer.duplicateData(basicDup.m_pData);
        }
        m_bHeaderRead = basicDup.m_bHeaderRead;
        m_TimeStamp = -1;
        m_pDuplicated = basicDup;
        basicDup.m_nReferenceCount++;
        // Need to copy header.
        byte[] header = new byte[BUFFER_HEADER_SIZE];
        // The header copy uses relative get and put after setting both positions to 0, which
        // leaves both headers with position 8. Their remaining() is therefore zero until
        // prepareRead or clear moves the position back.
        basicDup.m_Header.position(0); basicDup.m_Header.limit(BUFFER_HEADER_SIZE);
        basicDup.m_Header.get(header);
        m_Header.position(0); m_Header.limit(BUFFER_HEADER_SIZE);
        m_Header.put(header);
        return this;
    }

    public long getTimeStamp()
    {
        return m_TimeStamp;
    }

    /**
     * Returns the body chain to the pool and restores the state the constructor sets up. It also
     * stamps the time and sets the keep flag, so isReleasable stays false until unkeep is called.
     */
    public void clear()
    {
        m_pReadData = null;
        m_pEnDecryptData = null;

        if (m_pData != null)
        {
            DataBuffer pData = m_pData;
            // The field is emptied before the chain goes back to the pool, so this message holds
            // no link into buffers that the pool may hand to another message.
            m_pData = null;
            m_pDataBuffer.release(pData);
        }

        m_bHeaderRead = false;
        m_TimeStamp = System.currentTimeMillis();
        m_pDuplicated = null;
        m_nReferenceCount = 0;
        m_bKeep = true;
        // Position and limit are restored along with the header bytes, because duplicate and
        // prepareRead move the position and getActualMessageSize depends on it.
        m_Header.position(0); m_Header.limit(BUFFER_HEADER_SIZE);
        m_Header.putLong(0, 0xBA00000000000000L);
        m_nBuffer = 0;
        m_pBuffer = null;
        m_bSpecial = false;
    }

    public Message getDuplicate()
    {
        return m_pDuplicated;
    }

    public int getRefCount()
    {
        return m_nReferenceCount;
    }

    /**
     * Returns true once the count drops to zero or below, meaning no duplicate still refers to
     * this message's body.
     */
    public boolean decReferenceCount()
    {
        m_nReferenceCount--;
        if ( m_nReferenceCount <= 0)
            return true;

        return false;
    }

    public void setAccess()
    {
        m_TimeStamp = System.currentTimeMillis();

    }

    /**
     * Switches every buffer in the chain from writing to reading (limit becomes the written
     * position and position becomes 0), then moves the cursor back to the head so reads start at
     * the first byte written.
     */
    public void flip()
    {
        DataBuffer pData = m_pData;
        while (pData != null)
        {
            pData.flip();
            pData = pData.getNext();
        }
        m_pReadData = m_pData;
    }

    /**
     * Rewinds every buffer's position to 0 but keeps the limits, so a body that has already been
     * flipped can be read again from the start.
     */
    public void reset()
    {
        DataBuffer pData = m_pData;
        while (pData != null)
        {
            pData.position(0);
            pData = pData.getNext();
        }
        m_pReadData = m_pData;
    }

    /**
     * Moves every position up to its limit, marking the whole body as read; the cursor returns to
     * the head, so hasRemaining then reports false.
     */
    public void consume()
    {
        DataBuffer pData = m_pData;
        while (pData != null)
        {
            pData.position(pData.limit());
            pData = pData.getNext();
        }
        m_pReadData = m_pData;
    }

    public boolean isHeaderRead()
    {
        return m_bHeaderRead;
    }

    public void readHeader()
    {
        m_bHeaderRead = true;
    }

    /**
     * Sets where the header starts for reading or sending. getActualMessageSize counts header
     * bytes from this position, so with nHeaderStart 0 and a 20-byte body it reports 28.
     */
    public void prepareRead(int nHeaderStart)
    {
        m_Header.position(nHeaderStart); m_Header.limit(BUFFER_HEADER_SIZE);
        m_bHeaderRead = false;
        m_pReadData = m_pData;
    }

    public int getDstPluginGroup()
    {
        // The group is a single header byte, masked to come back as 0 to 255.
        int nValue = m_Header.get(DATA_LOCATION_DST_GROUP);
        return nValue & 0xff;
    }

    public void setDstPluginGroup(int nGroup)
    {
        m_Header.put(DATA_LOCATION_DST_GROUP,(byte)(nGroup & 0xFF));
    }

    public void release()
    {
        JCI.releaseMsg(this);
    }

    public void keep()
    {
        m_bKeep = true;
    }

    public void unkeep()
    {
        m_bKeep = false;
    }

    public boolean isReleasable()
    {
        if (m_bKeep)
            return false;

        return true;
    }

    public int getActualMessageSize()
    {
        // Body length from the size field plus the header bytes between the header's position and
        // its limit of 8.
        return m_Header.getInt(DATA_LOCATION_SIZE) + m_Header.remaining();
    }

    public int getDataSize()
    {
        return m_Header.getInt(DATA_LOCATION_SIZE);
    }

    public void addDataSize(int size)
    {
        // Called by every put method with the number of bytes it actually wrote, so the size field
        // follows the body as it grows.
        int nSize = getDataSize() + size;
        m_Header.putInt(DATA_LOCATION_SIZE, nSize);
    }

    public void setDataSize(int size)
    {
        m_Header.putInt(DATA_LOCATION_SIZE, size);
    }

    public int getType()
    {
        // The mask returns the type as an unsigned 0 to 65535, unlike toString, which reads the
        // same bytes as a signed short.
        return ((int)m_Header.getShort(DATA_LOCATION_TYPE) & 0xffff);
    }

    public void setType(int nType)
    {
        m_Header.putShort(DATA_LOCATION_TYPE, (short)(nType & 0xFFFF));
    }

    public ByteBuffer getHeader()
    {
        return m_Header;
    }

    /**
     * Returns the buffer the cursor is on while it still has unread bytes. When that buffer is
     * exhausted it steps to the next one, and it returns null once the cursor is null or the chain
     * has no further buffer.
     */
    public ByteBuffer getData()
    {
        if (m_pReadData == null)
        {
            return null;
        }
        else if (m_pReadData.m_Data.remaining() > 0)
        {
            // Still reading.
        }
        else if (m_pReadData.getNext() != null)
        {
            m_pReadData = m_pReadData.getNext();
        }
        else
        {
            return null;
        }
        return m_pReadData.m_Data;
    }

    /**
     * Walks the chain with its own cursor, separate from the read cursor: the first call returns
     * the head buffer, each later call the next one, and null after the last. clear resets the
     * walk.
     */
    public ByteBuffer getDataForEnDecryption()
    {
        if (m_pEnDecryptData == null)
        {
            m_pEnDecryptData = m_pData;
        }
        else
        {
            m_pEnDecryptData = m_pEnDecryptData.getNext();
        }
        return m_pEnDecryptData == null ? null : m_pEnDecryptData.m_Data;
    }

    public int calcDataSize()
    {
        // Sums the unread bytes from the head buffer through the whole chain; right after flip
        // this equals the written body length.
        return m_pData == null ? 0 : m_pData.remaining();
    }

    /**
     * Fills in the destination group and type together and returns this, so the calls can be
     * chained after construction.
     */
    public Message init(int nGroup, int nType)
    {
        setDstPluginGroup(nGroup);
        setType(nType);
        return this;
    }

    public boolean getBoolean()
    {
        boolean value;
        
        // With no body or a finished cursor, the method reads false without moving anything.
        if (m_pData == null || m_pReadData == null) {
            return false;
        }
        
        // When the current buffer is used up, the byte is taken from the next buffer, and the
        // cursor stays there for later reads.
        if (m_pReadData.m_Data.remaining() >= 1) {
            // Only a stored byte of exactly 1 reads as true; any other value, including other
            // non-zero bytes, reads as false.
            value = (m_pReadData.getByte() == 1);
        }
        else {
            m_pReadData = m_pReadData.getNext();
            if (m_pReadData != null) {
                value = m_pReadData.getByte()==1;
            }
            else {
                value = false;
                try {
                    throw new Exception();
                } catch (Exception e) {}
            }
        }
        
        return value;
    }
    
    public void putBoolean(boolean bValue)
    {
        // The first write on an empty message creates the chain with one reserved byte and places
        // the write cursor at its head.
        if (m_pData == null) {
            m_pData = m_pReadData = m_pDataBuffer.addData(1,null);
        }

        // remaining() counts space from the cursor through the rest of the chain; space is
        // reserved only when that total is below one byte.
        if (m_pReadData.remaining() < 1) {
            m_pReadData = m_pDataBuffer.addData(1,m_pReadData);
        }

        m_pReadData.putByte((byte)(bValue == true ? 1 : 0));
        addDataSize(1);
    }
    
    /**
     * Returns the next body byte as 0 to 255, or 0 when there is no body or the chain runs out.
     */
    public int getByte()
    {
        int value;
        
        if (m_pData == null || m_pReadData == null) {
            return 0;
        }
        
        if (m_pReadData.m_Data.remaining() >= 1) {
            value = m_pReadData.getByte();
        }
        else {
            m_pReadData = m_pReadData.getNext();
            if (m_pReadData !=  null) {
                value = m_pReadData.getByte();
            }
            else {
                value = 0;
                try {
                    throw new Exception();
                } catch (Exception e) {}
            }
        }
        
        return value;
    }

    /**
     * Only the low 8 bits of nValue are stored; reading the byte back through getByte yields 0 to
     * 255.
     */
    public void putByte(int nValue)
    {
        if (m_pData == null) {
            m_pData = m_pReadData = m_pDataBuffer.addData(1,null);
        }

        if (m_pReadData.remaining() < 1) {
            m_pReadData = m_pDataBuffer.addData(1,m_pReadData);
        }

        m_pReadData.putByte((byte)nValue);
        addDataSize(1);
    }

    /**
     * Reads two big-endian bytes as 0 to 65535. If the current buffer is empty, the cursor moves
     * to the next buffer first. If exactly one byte is left, the two bytes are gathered through
     * the scratch buffer.
     */
    public int getShort()
    {
        int value;
        
        if (m_pData == null || m_pReadData == null) {
            return 0;
        }
        
        switch(m_pReadData.m_Data.remaining()) {
            case 0:
                m_pReadData = m_pReadData.getNext();
                value = (m_pReadData == null) ? 0 : m_pReadData.getShort();
                break;
            case 1:
                // With one byte left here, getBytes takes that byte and the first byte of the next
                // buffer into the scratch array, and the scratch buffer decodes them in the same
                // big-endian order.
                synchronized(_splitData) {
                    _splitBuffer.position(0);
                    getBytes(_splitData, 0, 2);
                    value = _splitBuffer.getShort() & 0xffff;
                }
                break;
            default:
                value = m_pReadData.getShort();
                break;
        }
        
        return value;
    }
    
    /**
     * Writes two bytes, reserving only the shortfall. For example, with the last buffer at
     * position 1023 of 1024, addData chains a new buffer limited to 1 byte and returns the current
     * one. The value is then split: one byte goes here and one goes into the new buffer.
     */
    public void putShort(int nValue)
    {
        if (m_pData == null) {
            m_pData = m_pReadData = m_pDataBuffer.addData(2,null);
        }

        int nRemaining = m_pReadData.remaining();
        if (nRemaining < 2) {
            m_pReadData = m_pDataBuffer.addData(2-nRemaining, m_pReadData);
        }

        // When the value does not fit in the current buffer alone, it is encoded into the scratch
        // buffer and written through putBytes. putBytes adds to the size field itself, so the
        // early return keeps the two bytes from being counted twice.
        if (m_pReadData.m_Data.remaining() < 2) {
            synchronized(_splitData) {
                _splitBuffer.position(0);
                _splitBuffer.putShort((short)(nValue & 0xFFFF));
                putBytes(_splitData, 0, 2);
            }
            return;
        }
        m_pReadData.putShort((short)(nValue & 0xFFFF));
        addDataSize(2);
    }
    
    /**
     * Reads four big-endian bytes as a signed int. If one to three bytes are left in the current
     * buffer, all four are gathered across the buffer boundary through the scratch buffer.
     */
    public int getInt()
    {
        int value;
        
        if (m_pData == null || m_pReadData == null) {
            return 0;
        }
        
        switch(m_pReadData.m_Data.remaining()) {
            case 0:
                m_pReadData = m_pReadData.getNext();
                value = (m_pReadData == null) ? 0 : m_pReadData.getInt();
                break;
            case 1: case 2: case 3:
                synchronized(_splitData) {
                    _splitBuffer.position(0);
                    getBytes(_splitData, 0, 4);
                    value = _splitBuffer.getInt();
                }
                break;
            default:
                value = m_pReadData.getInt();
                break;
        }
        
        return value;
    }
    /**
     * Follows the same steps as putShort with four bytes: reserve the shortfall, then either write
     * directly or split through the scratch buffer and putBytes.
     */
    public void putInt(int nValue)
    {
        if (m_pData == null) {
            m_pData = m_pReadData = m_pDataBuffer.addData(4,null);
        }

        int nRemaining = m_pReadData.remaining();
        if (nRemaining < 4) {
            m_pReadData = m_pDataBuffer.addData(4-nRemaining, m_pReadData);
        }

        if (m_pReadData.m_Data.remaining() < 4) {
            synchronized(_splitData) {
                _splitBuffer.position(0);
                _splitBuffer.putInt(nValue);
                putBytes(_splitData, 0, 4);
            }
            return;
        }
        m_pReadData.putInt(nValue);
        addDataSize(4);
    }

    
    /**
     * Reads eight big-endian bytes. Any partial remainder of one to seven bytes is gathered across
     * the buffer boundary through the scratch buffer before decoding.
     */
    public long getLong()
    {
        long value;
        
        if (m_pData == null || m_pReadData == null) {
            return 0;
        }
        
        switch(m_pReadData.m_Data.remaining()) {
            case 0:
                m_pReadData = m_pReadData.getNext();
                value = (m_pReadData == null) ? 0 : m_pReadData.getLong();
                break;
            case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                synchronized(_splitData) {
                    _splitBuffer.position(0);
                    getBytes(_splitData, 0, 8);
                    value = _splitBuffer.getLong();
                }
                break;
            default:
                value = m_pReadData.getLong();
                break;
        }
        
        return value;
    }
    /**
     * Follows the same steps as putShort with eight bytes; a value that straddles buffers goes
     * through putBytes, which counts its size.
     */
    public void putLong(long nValue)
    {
        if (m_pData == null) {
            m_pData = m_pReadData = m_pDataBuffer.addData(8,null);
        }

        int nRemaining = m_pReadData.remaining();
        if (nRemaining < 8) {
            m_pReadData = m_pDataBuffer.addData(8-nRemaining, m_pReadData);
        }

        if (m_pReadData.m_Data.remaining() < 8) {
            synchronized(_splitData) {
                _splitBuffer.position(0);
                _splitBuffer.putLong(nValue);
                putBytes(_splitData, 0, 8);
            }
            return;
        }
        m_pReadData.putLong(nValue);
        addDataSize(8);
    }
    
    /**
     * Copies nSize bytes into dst starting at nStart. It takes what the current buffer holds,
     * steps to the next buffer when one is exhausted, and returns as soon as the rest fits in one
     * buffer.
     */
    public void getBytes(byte[] dst, int nStart, int nSize)
    {
        int nRemSize;
        
        if (m_pData == null || m_pReadData == null) {
            return;
        }

        while (nSize > 0) {
            nRemSize = m_pReadData.m_Data.remaining();
            
            // The rest fits in this buffer, so one copy finishes the request and the cursor stays
            // on this buffer.
            if (nRemSize >= nSize) {
                m_pReadData.getBytes(dst, nStart, nSize);
                return;
            }

            // An exhausted buffer is skipped, and this pass copies at most what the next buffer
            // holds or what is still needed, whichever is less.
            if (nRemSize == 0) {
                m_pReadData = m_pReadData.getNext();
                if (m_pReadData != null) {
                    nRemSize = m_pReadData.m_Data.remaining();
                }
                if (nSize < nRemSize) {
                    nRemSize = nSize;
                }
            }

            if (m_pReadData == null) {
                nSize = 0;
                try {
                    throw new Exception();
                } catch (Exception e) {}
            } else {
                m_pReadData.getBytes(dst, nStart, nRemSize);
                nStart += nRemSize;
                nSize -= nRemSize;
            }
        }
    }
    
    /**
     * Appends nSize bytes from src starting at nStart. It fills the current buffer, moves on to a
     * buffer already reserved after it or reserves a new one, and grows the size field by each
     * chunk written.
     */
    public void putBytes(byte[] src, int nStart, int nSize) {
        int nRemSize;
        
        if (m_pData == null) {
            m_pData = m_pReadData = m_pDataBuffer.addData(nSize,null);
        }

        while (nSize > 0) {

            nRemSize = m_pReadData.m_Data.remaining();
            // Not everything fits here, so this pass writes only part of the request and the loop
            // continues with the rest.
            if (nRemSize < nSize) {
                if (nRemSize == 0) {
                    // A buffer already linked after this one, such as space reserved by putShort,
                    // is reused; only at the end of the chain is a fresh reservation of the
                    // remaining byte count made.
                    if (m_pReadData.getNext()==null) {
                        m_pReadData = m_pDataBuffer.addData(nSize,m_pReadData);
                    }
                    else {
                        m_pReadData = m_pReadData.getNext();
                    }
                    nRemSize = m_pReadData.m_Data.remaining();
                    if (nSize < nRemSize) {
                        nRemSize = nSize;
                    }
                }

                m_pReadData.putBytes(src, nStart, nRemSize);
                nStart += nRemSize;
                nSize -= nRemSize;
                // The size is updated per chunk, so each byte written is counted exactly once
                // however many buffers it spans.
                addDataSize(nRemSize);
            }
            else {
                m_pReadData.putBytes(src, nStart, nSize);
                addDataSize(nSize);
                nSize = 0;
            }
        }
    }
    
    /**
     * Reads a string stored as an unsigned 16-bit length followed by that many UTF-8 bytes; for
     * example, the bytes 00 02 68 69 read as "hi". It returns "" when there is no body.
     */
    public String getString() {
        if (m_pData == null) {
            return "";
        }

        int size = getShort();

        byte[] data = new byte[size];

        getBytes(data, 0, size);

        String returnedValue = "";
        try
        {
            returnedValue = new String(data, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {}
        catch (Throwable t)
        {
            Log.d("JCI", "Message getString throwable: " + t);
        }
        
        return returnedValue;
    }

    /**
     * Writes the layout that getString reads: a 16-bit length from putShort followed by the UTF-8
     * bytes. A null string is written as length 0 and reads back as "".
     */
    public void putString(String str) {
        if (m_pData == null) {
            m_pData = m_pReadData = m_pDataBuffer.addData(1,null);
        }

        int size = 0;

        byte[] data = (byte[])null;

        if (str != null) {
            try
            {
                data = str.getBytes("UTF-8");
                size = data.length;
            }
            catch (UnsupportedEncodingException e) {}
        }

        putShort(size);
        if (size > 0) {
            putBytes(data, 0, size);
        }
    }

    /**
     * Clears aMap, then reads one count byte followed by that many key/value string pairs. A
     * repeated key keeps the value read last, because Map.put replaces the earlier one.
     */
    public void getStringMap(Map aMap) {
        if (m_pData == null) {
            return;
        }
        aMap.clear();
        int size = getByte();

        for (int i = 0; i < size; i++) {
            String currentKey = getString();
            String currentData = getString();
            aMap.put(currentKey, currentData);
        }
    }

    /**
     * Writes the map's size as a single byte, then each key followed by its value, in the order of
     * the key set's iterator; a null map is written as a count of 0.
     */
    public void putStringMap(Map aMap) {
        if (m_pData == null) {
            m_pData = m_pReadData = m_pDataBuffer.addData(1,null);
        }

        if (aMap == null){
            putByte(0);
        }
        else {
            putByte(aMap.size());

            Iterator iter = aMap.keySet().iterator();
            while (iter.hasNext()) {
                // Keys and values are cast to String, so a map holding other types throws
                // ClassCastException partway through writing.
                String currentKey = (String) iter.next();
                String currentData = (String) aMap.get(currentKey);
                putString(currentKey);
                putString(currentData);
            }
        }
    }
    
    public boolean hasRemaining() {
        // Unread bytes are counted from the cursor's buffer through the rest of the chain, not
        // just in the buffer the cursor is on.
        return ((m_pReadData == null) ? false : m_pReadData.remaining()>0);
    }
    
    public int remaining() {
        return (m_pReadData == null) ? 0 : m_pReadData.remaining();
    }
    
    /**
     * The mask treats the byte as unsigned, so -1 prints as "ff" rather than with sign digits.
     */
    static String toHexString(byte i) {
        return toHexString(((int)i)&0xff, 1);
    }

    /**
     * Walks the array from its last element backward and stops after the given number of bytes;
     * for example, {1, 2, 3} with bytes 2 gives "0302".
     */
    public static String toHexString(byte[] byteArray, int bytes) {
        StringBuffer buffer = new StringBuffer();
        
        for (int iter = byteArray.length - 1; iter >= 0; iter--) {
            buffer.append(toHexString(byteArray[iter]));
            if ((byteArray.length - iter) == bytes) {
                break;
            }
        }
        return buffer.toString();
    }
    
    /**
     * Fills a zero-padded field of two hex digits per byte from the right and stops when the value
     * runs out or the field is full. For example, 10 with bytes 2 gives "000a"; with bytes 1,
     * 0x1f2 gives "f2", dropping the higher digits.
     */
    public static String toHexString(long i, int bytes) {
        char[] buf = new char[bytes * 2];

        Arrays.fill(buf, '0');

        int charPos = (bytes * 2);
        int radix = 1 << shift;
        long mask = radix - 1;
        do
        {
            buf[--charPos] = digits[(int) (i & mask)];
            i >>>= shift;
        } while (i != 0 && charPos != 0);

        return new String(buf);
    }

    /**
     * Works the same way as the long version; the shift is unsigned, so a negative int yields its
     * full two's-complement digits when bytes is 4.
     */
    public static String toHexString(int i, int bytes) {
        char[] buf = new char[bytes * 2];

        Arrays.fill(buf, '0');

        int charPos = (bytes * 2);
        int radix = 1 << shift;
        int radixMask = radix - 1;
        do
        {
            buf[--charPos] = digits[i & radixMask];
            i >>>= shift;
        } while (i != 0 && charPos != 0);

        return new String(buf);
    }
    
    /**
     * A 4-bit shift makes the radix 16 and the mask 15, so only the first sixteen entries of
     * digits are ever used.
     */
    final static int shift = 4;
    final static char[] digits =
    {
        '0' , '1' , '2' , '3' , '4' , '5' ,
        '6' , '7' , '8' , '9' , 'a' , 'b' ,
        'c' , 'd' , 'e' , 'f' , 'g' , 'h' ,
        'i' , 'j' , 'k' , 'l' , 'm' , 'n' ,
        'o' , 'p' , 'q' , 'r' , 's' , 't' ,
        'u' , 'v' , 'w' , 'x' , 'y' , 'z'
    };
    
    
    /**********************************************************************************************
     * Below is PoolDataBuffer.
     */
    
    private static class PoolDataBuffer
    {
        /**
         * One lock guards the writable free list and its counters; the other guards the read-only
         * view list, so allocating and duplicating do not block each other.
         */
        private Object lockAllocated = new Object();        
        private Object lockDuplicated = new Object();
        /**
         * Free lists: addData and duplicateData take nodes from the head, and release appends
         * returned chains at the tail.
         */
        private DataBuffer m_pHeadAllocated;
        private DataBuffer m_pTailAllocated;
        
        private DataBuffer m_pHeadDuplicated;
        private DataBuffer m_pTailDuplicated;
        private int m_nInitialPool;
        private int m_nGrowBy;
        private int m_nFreeDuplicated;
        private int m_nDuplicated;
        private int m_nFreeAllocated;
        private int m_nAllocated;
        
        /**
         * Extra buffers that must be free beyond nSize/BUFFER_SIZE before carving starts; a
         * 1500-byte request needs 1 + 2 = 3 free buffers, or the pool grows first.
         */
        final private int FUDGE_FACTOR = 2;
        
        public PoolDataBuffer(int nInitialPoolCount, int nGrowBy) {
            m_pHeadAllocated = null;
            m_pTailAllocated = null;
            
            m_pHeadDuplicated = null;
            m_pTailDuplicated = null;
            
            m_nInitialPool = nInitialPoolCount;
            m_nGrowBy = nGrowBy;
            
            int nInit;
            
            // Each list starts with one node, and the loop below appends nInitialPoolCount more
            // nodes to each list.
            m_pHeadAllocated = m_pTailAllocated = new DataBuffer(false);
            m_pHeadDuplicated = m_pTailDuplicated = new DataBuffer(true);
            
            //------------------------------------------------------------------
            // Initialize our pools
            
            m_nFreeDuplicated = m_nDuplicated = m_nFreeAllocated = m_nAllocated = m_nInitialPool;
            
            for (nInit = 0; nInit < m_nInitialPool; nInit++) {
                m_pTailAllocated = m_pTailAllocated.setNext(new DataBuffer(false));
                m_pTailDuplicated = m_pTailDuplicated.setNext(new DataBuffer(true));
            }
        }
        
        /**
         * Returns a whole chain, starting at pNext, to the free list that matches the kind of its
         * first buffer. It counts the nodes as it walks to the tail, then splices the chain on
         * under that list's lock.
         */
        public void release(DataBuffer pNext) {
            DataBuffer pTail = pNext;
            int nCount = 1;
            
            if (pNext.isDuplicate()) {
                synchronized (lockDuplicated) {
                    while (pTail.getNext() != null) {
                        // A view node drops its read-only buffer, so it no longer keeps the source
                        // message's bytes reachable once returned.
                        pTail.m_Data = null;
                        pTail = pTail.getNext();
                        nCount++;
                    }
                    pTail.m_Data = null;
                    m_pTailDuplicated.setNext(pNext);
                    m_pTailDuplicated = pTail;
                    m_nFreeDuplicated += nCount;
                }
            } else {
                synchronized (lockAllocated) {
                    while (pTail.getNext() != null) {
                        // clear() puts each writable buffer back at position 0 with its limit at
                        // capacity, which both checkAllocated and the carving in addData rely on.
                        pTail.m_Data.clear();
                        pTail = pTail.getNext();
                        nCount++;
                    }
                    pTail.m_Data.clear();
                    m_pTailAllocated.setNext(pNext);
                    m_pTailAllocated = pTail;
                    m_nFreeAllocated += nCount;
                }
            }
        }
        
        /**
         * Reserves nSize more bytes after pData, or creates a fresh chain when pData is null.
         * Space left beyond pData's limit is used first, and any rest is taken from the pool.
         */
        public DataBuffer addData(int nSize, DataBuffer pData) {
            DataBuffer pHead = null;
            
            int nCount;
            
            // Is there room on the buffer?
            if (pData != null) {
                // extraBytes is capacity minus limit. If it covers the request, raising the limit
                // is enough and no pool buffer is taken.
                int nExtra = pData.extraBytes();
                if (nExtra >= nSize) {
                    pData.addLimit(nSize);
                    return pData;
                } else if (nExtra > 0) {
                    // Use up what's left on the current buffer.
                    pData.maxLimit();
                    nSize -= nExtra;
                }
            }
            
            //------------------------------------------------------------------
            // Get from our pool of buffers!
            int nAdd;
            synchronized (lockAllocated) {
                nCount = (nSize/BUFFER_SIZE) + FUDGE_FACTOR;
                // The pool grows by m_nGrowBy buffers at a time until enough are free.
                while (nCount > m_nFreeAllocated) {
                    // Request an enlargement!
                    for (nAdd = 0; nAdd < m_nGrowBy; nAdd++) {
                        m_pTailAllocated=m_pTailAllocated.setNext(new DataBuffer(false));
                    }
                    m_nAllocated+= m_nGrowBy;
                    m_nFreeAllocated+= m_nGrowBy;
                }
                
                pHead = m_pHeadAllocated;
                DataBuffer pNext = m_pHeadAllocated;
                
                // Buffers are taken from the head: each full buffer keeps the 1024 limit set by
                // release, and the last is limited to what is left and cut off from the free list.
                do {
                    m_nFreeAllocated--;
                    if (nSize > BUFFER_SIZE) {
                        pNext = pNext.getNext();
                        nSize -= BUFFER_SIZE;
                    } else {
                        pNext.limit(nSize);
                        nSize = 0;
                        m_pHeadAllocated = pNext.getNext();
                        pNext.setNext(null);  // We've reached the end!
                    }
                } while (nSize > 0);
                // The new buffers are linked after pData. The new head is returned when pData has
                // no unwritten room left, so the cursor moves there; otherwise pData is returned
                // so writing continues in the space just opened at its end.
                if (pData != null) {
                    pData.setNext(pHead);
                    if (pData.m_Data.remaining() == 0) {
                        return pHead;
                    }
                    pHead = pData;
                }
            }
            return pHead;
        }
        
        /**
         * Builds a chain of read-only view nodes, one for each buffer in pData's chain, and
         * returns its head, or null when pData is null.
         */
        public DataBuffer duplicateData(DataBuffer pData) {
            DataBuffer pHead = null;
            
            if (pData == null) {
                return pHead;
            }
            
            synchronized (lockDuplicated) {
                pHead = m_pHeadDuplicated;
                DataBuffer pNext = m_pHeadDuplicated;
                
                while (pData != null) {
                    // asReadOnlyBuffer shares the bytes but copies position and limit at this
                    // moment, so the view sees exactly what the source had written and readable at
                    // the time of duplication.
                    pNext.setData(pData.m_Data.asReadOnlyBuffer());
                    // The pool grows before the last free view node is used, so the list head
                    // always has a node to move to after the new chain is cut off.
                    if (pNext.getNext() == null) {
                        for (int nAdd = 0; nAdd < m_nGrowBy; nAdd++) {
                            m_pTailDuplicated = m_pTailDuplicated.setNext(new DataBuffer(true));
                        }
                        m_nDuplicated += m_nGrowBy;
                        m_nFreeDuplicated += m_nGrowBy;
                    }
                    m_nFreeDuplicated--;
                    pData = pData.getNext();
                    if (pData == null) {
                        // We're done.
                        m_pHeadDuplicated = pNext.getNext();
                        pNext.setNext(null);
                    } else {
                        pNext = pNext.getNext();
                    }
                }
            }
            
            return pHead;
        }
        
        
        /**
         * Returns false if any free writable buffer has a position other than 0 or a limit other
         * than BUFFER_SIZE, that is, if it was not reset when it was returned.
         */
        public boolean checkAllocated(String sMessage) {
            boolean bRet = true;
            // Go through and see if our allocation is clean.
            synchronized (lockAllocated) {
                DataBuffer dBryan = m_pHeadAllocated;
                while (dBryan != null) {
                    if (dBryan.m_Data.position() != 0 || dBryan.m_Data.limit() != BUFFER_SIZE) {
                        bRet = false;
                    }
                    dBryan = dBryan.m_pNext;
                }
            }
            return bRet;
        }
    }
    
    
    /*******************************************************************************************
     * Below is DataBuffer class.
     */
    
    private static class DataBuffer
    {
        /**
         * Separate ID counters for writable buffers and view nodes; a view's ID has its top bit
         * set, which isDuplicate tests.
         */
        private static int m_nBufferCount = 1;
        private static int m_nDuplicateBufferCount = 1;
        
        private DataBuffer m_pNext;
        private ByteBuffer m_Data;
        private int m_nBufferID;
        
        /**
         * A view node starts without a buffer, because duplicateData later gives it a read-only
         * view; a writable buffer gets its own 1024-byte direct buffer.
         */
        public DataBuffer(boolean bDuplicate) {
            if (bDuplicate) {
                m_nBufferID = (m_nDuplicateBufferCount++) | 0x80000000;
                m_pNext = null;
                m_Data = null;
            } else {
                m_nBufferID = m_nBufferCount++;
                m_pNext = null;
                m_Data = ByteBuffer.allocateDirect(BUFFER_SIZE);
            }
        }
        
        /**
         * Returns the node it links to, so callers can extend a tail with tail =
         * tail.setNext(node).
         */
        protected DataBuffer setNext(DataBuffer pNext) {
            m_pNext = pNext;
            return pNext;
        }
        
        public DataBuffer getNext() {
            return m_pNext;
        }
        
        public Buffer flip() {
            return m_Data.flip();
        }
        
        public int limit() {
            return m_Data.limit();
        }
        
        public Buffer limit(int nLimit) {
            return m_Data.limit(nLimit);
        }
        
        public int position() {
            return m_Data.position();
        }
        
        public Buffer position(int nPos) {
            return m_Data.position(nPos);
        }
        
        public ByteBuffer get(byte[] dst, int off, int len) {
            return m_Data.get(dst, off, len);
        }
        
        public ByteBuffer put(byte[] dst, int off, int len) {
            return m_Data.put(dst, off, len);
        }
        
        public void setData(ByteBuffer pData) {
            m_Data = pData;
        }
        
        /**
         * Masks the byte to 0 to 255; getShort below likewise returns 0 to 65535.
         */
        public int getByte() {
            return (((int)m_Data.get())&0xff);
        }
        
        public void putByte(byte nValue) {
            m_Data.put(nValue);
        }
        
        public int getShort() {
            return (((int)m_Data.getShort())&0xFFFF);
        }
        
        public void putShort(short nValue) {
            m_Data.putShort(nValue);
        }
        
        public int getInt() {
            return m_Data.getInt();
        }
        
        public void putInt(int nValue) {
            m_Data.putInt(nValue);
        }

        public long getLong() {
            return m_Data.getLong();
        }
        
        public void putLong(long nValue) {
            m_Data.putLong(nValue);
        }
        
        /**
         * A single copy moves at most BUFFER_SIZE bytes, since no buffer holds more; callers loop
         * for the rest.
         */
        public void getBytes(byte[] dst, int nStart, int nSize) {
            if (nSize > BUFFER_SIZE) {
                m_Data.get(dst, nStart, BUFFER_SIZE);
            }
            else {
                m_Data.get(dst, nStart, nSize);
            }
        }
        
        public void putBytes(byte[] src, int nStart, int nSize) {
            if (nSize > BUFFER_SIZE) {
                m_Data.put(src, nStart, BUFFER_SIZE);
            }
            else {
                m_Data.put(src, nStart, nSize);
            }
        }
        
        /**
         * Counts unread bytes in this buffer and every buffer after it; for example, 10 left here
         * and 1024 in the next gives 1034.
         */
        public int remaining() {
            int nRet = m_Data.remaining();
            DataBuffer pNext = m_pNext;
            while (pNext != null) {
                nRet += pNext.m_Data.remaining();
                pNext = pNext.getNext();
            }
            
            return nRet;
        }
        
        public boolean isDuplicate() {
            return ((m_nBufferID & 0x80000000) == 0x80000000);
        }
        
        /**
         * Capacity beyond the current limit, meaning space in this buffer not yet reserved for
         * writing.
         */
        public int extraBytes() {
            return m_Data.capacity() - m_Data.limit();
        }
        
        public void addLimit(int nLimit) {
            m_Data.limit(m_Data.limit() + nLimit);
        }
        
        public void maxLimit() {
            m_Data.limit(m_Data.capacity());
        }
        
        /**
         * Dumps the buffer's whole capacity 16 bytes per line, with hex on the left and printable
         * characters on the right, ignoring position and limit; the header line shows
         * position/limit/capacity and the ID.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            int nByteCounter = 0;
            int nPos;
            int nSize;
            int[] location = new int[16];
                        
            // Maps each byte's place in a 16-byte line to a column slot, skipping every fifth slot
            // to leave a gap after each group of four. Byte 4 goes to slot 5: its hex digits land
            // at hb[10] and hb[11] after the blanks at 8 and 9, and its character lands at tb[5].
            location[1] = 1;
            location[2] = 2;
            location[3] = 3;
            location[4] = 5;
            location[5] = 6;
            location[6] =  7;
            location[7] = 8;
            location[8] = 10;
            location[9] = 11;
            location[10] = 12;
            location[11] = 13;
            location[12] =  15;
            location[13] = 16;
            location[14] = 17;
            location[15] =  18;
            
            char[] hb = {'0', '0', '0', '0', '0', '0', '0', '0', ' ', ' ', '0', '0', '0', '0', '0', '0', '0', '0', ' ', ' ', '0', '0', '0', '0', '0', '0', '0', '0', ' ', ' ', '0', '0', '0', '0', '0', '0', '0', '0'};
            char[] tb = {'.', '.', '.', '.', ' ', '.', '.', '.', '.', ' ', '.', '.', '.', '.', ' ', '.', '.', '.', '.'};
            String sHex;
            int nLinePos = 0;
            int value;
            nSize = m_Data.capacity();
            
            sb.append(INDENT); sb.append("             --------------------------------------    ------------------- "); sb.append(m_Data.position()); sb.append("/"); sb.append(m_Data.limit()); sb.append("/"); sb.append(m_Data.capacity()); sb.append(" #"); sb.append(toHexString(m_nBufferID, 4)); sb.append("\n");
            for (nPos = 0; nPos < nSize; nPos++) {
                value = ((int)m_Data.get(nPos))&0xff;
                sHex = toHexString(value,1);
                
                // Only values 32 to 126 are shown as characters; anything else appears as '.'.
                if (value < 32 || value > 126) {
                    tb[location[nLinePos]] = '.';
                }
                else {
                    tb[location[nLinePos]] = (char)value;
                }
                
                if (sHex.length() == 1) {
                    hb[(location[nLinePos] * 2) + 0] = '0';
                    hb[(location[nLinePos] * 2) + 1] = sHex.charAt(0);
                }
                else {
                    hb[(location[nLinePos] * 2) + 0] = sHex.charAt(0);
                    hb[(location[nLinePos] * 2) + 1] = sHex.charAt(1);
                }
                
                // After the sixteenth byte, the line is written with its starting offset, and the
                // offset moves on by 16.
                if (nLinePos == 15) {
                    sb.append(INDENT); sb.append("0x");                    
                    sb.append(toHexString(nByteCounter, 4));
                    sb.append(":  ");
                    sb.append(hb);
                    sb.append("    ");
                    sb.append(tb);
                    sb.append("\n");
                    nLinePos = 0;
                    nByteCounter += 16;
                }
                else {
                    nLinePos ++;
                }
            }
            
            // Slots after the last byte of a partial final line are blanked, so the previous
            // line's bytes do not reappear.
            if (nLinePos != 0) {
                for (nPos = nLinePos; nPos < 16; nPos++) {
                    tb[location[nPos]] = ' ';
                    hb[(location[nPos] * 2) + 0] = ' ';
                    hb[(location[nPos] * 2) + 1] = ' ';
                }
                
                sb.append(INDENT); sb.append("0x");                    
                sb.append(toHexString(nByteCounter, 4));
                sb.append(":  ");
                sb.append(hb);
                sb.append("    ");
                sb.append(tb);
                sb.append("\n");
            }
            
            return sb.toString();
        }
        
        
        /**
         * Dumps up to nCount bytes, continuing from offset nByteCounter, then passes the count
         * left over to the next buffer. This way the offsets run on across the chain.
         */
        public void toString(StringBuffer sb, int nByteCounter, int nCount) {
            int nPos;
            int[] location = new int[16];
            
            location[1] = 1;
            location[2] = 2;
            location[3] = 3;
            location[4] = 5;
            location[5] = 6;
            location[6] =  7;
            location[7] = 8;
            location[8] = 10;
            location[9] = 11;
            location[10] = 12;
            location[11] = 13;
            location[12] =  15;
            location[13] = 16;
            location[14] = 17;
            location[15] =  18;
            
            char[] hb = {'0', '0', '0', '0', '0', '0', '0', '0', ' ', ' ', '0', '0', '0', '0', '0', '0', '0', '0', ' ', ' ', '0', '0', '0', '0', '0', '0', '0', '0', ' ', ' ', '0', '0', '0', '0', '0', '0', '0', '0'};
            char[] tb = {'.', '.', '.', '.', ' ', '.', '.', '.', '.', ' ', '.', '.', '.', '.', ' ', '.', '.', '.', '.'};
            int nLinePos = 0;

            int value;
            String sHex;
            // Stops at this buffer's limit or at the bytes still due, whichever is smaller.
            int nSize = Math.min(m_Data.limit(), nCount);
            
            sb.append(INDENT); sb.append("             --------------------------------------    ------------------- "); sb.append(m_Data.position()); sb.append("/"); sb.append(m_Data.limit()); sb.append("/"); sb.append(m_Data.capacity()); sb.append(" #"); sb.append(toHexString(m_nBufferID, 4)); sb.append("\n");
            for (nPos = 0; nPos < nSize; nPos++) {
                value = ((int)m_Data.get(nPos))&0xff;
                sHex = toHexString(value,1);
                
                if (value < 32 || value > 126) {
                    tb[location[nLinePos]] = '.';
                }
                else {
                    tb[location[nLinePos]] = (char)value;
                }
                
                if (sHex.length() == 1) {
                    hb[(location[nLinePos] * 2) + 0] = '0';
                    hb[(location[nLinePos] * 2) + 1] = sHex.charAt(0);
                }
                else {
                    hb[(location[nLinePos] * 2) + 0] = sHex.charAt(0);
                    hb[(location[nLinePos] * 2) + 1] = sHex.charAt(1);
                }
                
                if (nLinePos == 15) {
                    sb.append(INDENT); sb.append("0x");                    
                    sb.append(toHexString(nByteCounter, 4));
                    sb.append(":  ");
                    sb.append(hb);
                    sb.append("    ");
                    sb.append(tb);
                    sb.append("\n");
                    nLinePos = 0;
                    nByteCounter += 16;
                }
                else {
                    nLinePos ++;
                }
            }
            
            if (nLinePos != 0) {
                for (nPos = nLinePos; nPos < 16; nPos++) {
                    tb[location[nPos]] = ' ';
                    hb[(location[nPos] * 2) + 0] = ' ';
                    hb[(location[nPos] * 2) + 1] = ' ';
                }
                
                sb.append(INDENT); sb.append("0x");                    
                sb.append(toHexString(nByteCounter, 4));
                sb.append(":  ");
                sb.append(hb);
                sb.append("    ");
                sb.append(tb);
                sb.append("\n");
            }
            
            if (m_Data == null) {
                sb.append("m_Data is null");
            }
            else {
                // The count left for the rest of the chain is reduced by this buffer's limit; a
                // 1100-byte count over a first buffer with limit 1024 leaves 76 for the next.
                int remainingCount = nCount - m_Data.limit();
                if (m_pNext != null) {
                    m_pNext.toString(sb, nByteCounter, remainingCount);
                }
            }
            
            
        }
        
    }
}

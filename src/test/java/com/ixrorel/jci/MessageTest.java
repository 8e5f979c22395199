/*
 * Checks that Message reads back each value type as written, including values that straddle an
 * internal buffer boundary, and that reads past the end give zero or empty values. It also checks
 * that JCI hands an error reply to the application as processError. Each Message is filled with
 * put calls, switched to reading with flip, then read in the same order.
 */
package com.ixrorel.jci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    @Test
    public void everyValueTypeReadsBackAsWritten() {
        Message message = new Message().init(JCI.MSG_GROUP_SCORE_MANAGER, JCI.MSG_TYPE_SCR_SET_SCORE);
        Map<String, String> map = new LinkedHashMap<>();
        map.put("C", "android");
        map.put("subid", "device");
        message.putBoolean(true);
        message.putByte(300);
        message.putShort(0xFFFE);
        message.putInt(-123456789);
        message.putLong(0x123456789ABCDEFL);
        message.putString("K\u00e4tzchen");
        message.putString(null);
        message.putStringMap(map);
        message.putBytes(new byte[] {7, 8, 9}, 0, 3);
        // Expected size, traced: 1+1+2+4+8 for the numbers; 2+9 for the string (its length plus 9
        // UTF-8 bytes, ä taking two); 2 for the null string; 1 for the map count plus 2+1, 2+7,
        // 2+5 and 2+6 for its keys and values; 3 for the raw bytes; 60 in all.
        assertEquals(1 + 1 + 2 + 4 + 8 + 2 + 9 + 2 + 1 + 2 + 1 + 2 + 7 + 2 + 5 + 2 + 6 + 3, message.getDataSize());
        assertEquals(JCI.MSG_TYPE_SCR_SET_SCORE, message.getType());
        message.flip();
        assertTrue(message.getBoolean());
        // Only the low 8 bits of 300 are kept: 300 - 256 = 44.
        assertEquals(44, message.getByte());
        // 0xFFFE reads back as 65534, not -2, so getShort returns the short as unsigned.
        assertEquals(0xFFFE, message.getShort());
        assertEquals(-123456789, message.getInt());
        assertEquals(0x123456789ABCDEFL, message.getLong());
        assertEquals("K\u00e4tzchen", message.getString());
        // The null string was written with length 0 and reads back as "".
        assertEquals("", message.getString());
        Map<String, String> read = new HashMap<>();
        message.getStringMap(read);
        assertEquals(map, read);
        byte[] bytes = new byte[3];
        message.getBytes(bytes, 0, 3);
        assertEquals(9, bytes[2]);
        assertFalse(message.hasRemaining());
    }

    @Test
    public void valuesThatCrossABufferBoundaryReadBackWhole() {
        // With 1017 to 1023 filler bytes, the long starts at offsets 1017 to 1023 and ends past
        // 1024, so each of its splits across that offset is tried.
        for (int filler = 1017; filler <= 1023; filler++) {
            Message message = new Message();
            message.putBytes(new byte[filler], 0, filler);
            message.putLong(-2L);
            message.putInt(0x01020304);
            message.putShort(0xBEEF);
            message.putString("across");
            // The string "across" counts 2 length bytes plus 6.
            assertEquals(filler + 8 + 4 + 2 + 8, message.getDataSize());
            message.flip();
            message.getBytes(new byte[filler], 0, filler);
            assertEquals(-2L, message.getLong());
            assertEquals(0x01020304, message.getInt());
            assertEquals(0xBEEF, message.getShort());
            assertEquals("across", message.getString());
        }
    }

    @Test
    public void valuesReadPastTheEndOfTheDataAreZeroOrEmpty() {
        Message message = new Message();
        message.putByte(7);
        message.flip();
        assertEquals(7, message.getByte());
        // Only one byte was written, so each read after it returns 0, false or "" instead of
        // throwing.
        assertEquals(0, message.getShort());
        assertEquals(0, message.getByte());
        assertFalse(message.getBoolean());
        assertEquals(0, message.getInt());
        assertEquals(0L, message.getLong());
        assertEquals("", message.getString());
    }

    @Test
    public void anErrorReplyReachesTheApplicationAsAnErrorOfItsRequestType() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        String[] error = new String[1];
        JCINotification notification = new JCINotification() {
            public void processCommand(int command, InputMessage message) {
                error[0] = "command " + command;
            }

            public void processError(int type, int code, String text) {
                error[0] = type + "/" + code + "/" + text;
            }
        };
        // The settings lookup answers "3000" for the keep-alive key and "android" for every other
        // key.
        JCI jci = new JCI(activity, notification, null, key -> key.equals(JCI.JCI_KEEP_ALIVE) ? "3000" : "android");
        // The reply carries the request type with 0x8000 set; processError must receive the type
        // without that bit, with the error byte as code and the string as text.
        Message reply = new Message().init(JCI.MSG_GROUP_USER_MANAGER, JCI.MSG_TYPE_USR_SET_NICKNAME | 0x8000);
        reply.putByte(JCI.ERR_NICKNAME_DUPLICATE);
        reply.putString("taken");
        reply.flip();
        // Fed straight in, so no connection or server is needed.
        jci.internalProcessCommand(reply);
        assertEquals(JCI.MSG_TYPE_USR_SET_NICKNAME + "/" + JCI.ERR_NICKNAME_DUPLICATE + "/taken", error[0]);
    }
}

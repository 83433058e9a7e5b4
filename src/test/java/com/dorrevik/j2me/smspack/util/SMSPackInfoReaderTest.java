/*
 * These tests load SMSPackInfoReader through MicroEmulator's MIDlet class loader, so the reader's
 * read of /dcn.bin goes through that loader. They call its static getSMSPackInfo by reflection.
 * The result's getters are also called by name, because its class comes from that loader and not
 * the test's own. One test checks the values read and spliced in, and the other checks that each
 * bad argument is rejected.
 */
package com.dorrevik.j2me.smspack.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.Injected;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * The reader opens /dcn.bin through Object's class, which a MIDP host reads from the MIDlet's jar.
 * MicroEmulator's MIDlet class loader does the same, so the reader runs here under that loader.
 */
public class SMSPackInfoReaderTest {

    static Object getSMSPackInfo(String cpId, String gameId, String actionId, String terminalId, String fee) throws Exception {
        // The test's own loader is the parent. The reader's class is added to the MIDlet loader,
        // and MIDletResourceLoader is pointed at it for resource lookups.
        MIDletClassLoader loader = new MIDletClassLoader(SMSPackInfoReaderTest.class.getClassLoader());
        loader.addClassURL(SMSPackInfoReader.class.getName());
        loader.disableClassPreporcessing(Injected.class);
        MIDletResourceLoader.classLoader = loader;
        // This class is loaded apart from the SMSPackInfoReader compiled with the test, so its
        // method can only be reached reflectively.
        Class reader = loader.loadClass(SMSPackInfoReader.class.getName());
        Method call = reader.getMethod("getSMSPackInfo", new Class[] {String.class, String.class, String.class, String.class, String.class});
        try {
            return call.invoke(null, new Object[] {cpId, gameId, actionId, terminalId, fee});
        } catch (InvocationTargetException e) {
            // Unwraps the reader's exception so callers can catch IllegalArgumentException
            // directly. A cause that is not a RuntimeException would make this cast throw
            // ClassCastException instead.
            throw (RuntimeException) e.getCause();
        }
    }

    static Object get(Object info, String getter) throws Exception {
        return info.getClass().getMethod(getter, new Class[0]).invoke(info, new Object[0]);
    }

    @Test
    public void readsTheShippedDcnBinAndSplicesTheIdsIn() throws Exception {
        // The content is "AB" followed by the ids in order: 001, 002, 03, 004. Fee 10 comes back
        // as count 10 at unit price 1, and no free number is read.
        Object info = getSMSPackInfo("001", "002", "03", "004", "10");
        assertEquals("12345678", get(info, "getFeeSMSNum"));
        assertEquals("AB001002030047", get(info, "getFeeSMSContent"));
        assertEquals(new Integer(1), get(info, "getFeeSMSUnitPrice"));
        assertEquals(new Integer(10), get(info, "getFeeSMSCnt"));
        assertEquals("Unlock the full game", get(info, "getFeeSMSTitle"));
        assertNull(get(info, "getFreeSMSNum"));
        // Missing action and terminal ids become "00" and "000".
        assertEquals("AB001002000007", get(getSMSPackInfo("001", "002", null, null, "2"), "getFeeSMSContent"));
    }

    @Test
    public void rejectsBadIdsAndFees() throws Exception {
        // Each row breaks one rule: null cp id, two-digit cp id, non-digit game id, one-digit
        // action id, non-digit action id, two-digit terminal id, null fee, fee 100 and fee 9.
        String[][] calls = {
            {null, "002", "03", "004", "10"},
            {"01", "002", "03", "004", "10"},
            {"001", "0x2", "03", "004", "10"},
            {"001", "002", "3", "004", "10"},
            {"001", "002", "0a", "004", "10"},
            {"001", "002", "03", "04", "10"},
            {"001", "002", "03", "004", null},
            {"001", "002", "03", "004", "100"},
            {"001", "002", "03", "004", "9"},
        };
        for (int i = 0; i < calls.length; i++) {
            String[] c = calls[i];
            try {
                getSMSPackInfo(c[0], c[1], c[2], c[3], c[4]);
                fail("call " + i + " was accepted");
            } catch (IllegalArgumentException expected) {
                // Every rejection must carry a non-empty message.
                assertTrue(expected.getMessage().length() > 0);
            }
        }
    }
}

package add.Native.com.admodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MCryptTest {
    @Test
    public void encryptThenDecryptGivesTheTextBack() throws Exception {
        MCrypt mcrypt = new MCrypt();
        for (String text : new String[]{"device_type=android||udid=42", "exactly16bytes!!", "a\u0000b", "device_name=Sony\u00e9"}) {
            String hex = MCrypt.bytesToHex(mcrypt.encrypt(text));
            assertEquals(0, hex.length() % 32);
            assertEquals(text, new String(mcrypt.decrypt(hex)));
        }
        try {
            mcrypt.encrypt("");
            fail("an empty text is refused");
        } catch (Exception ex) {
            assertEquals("Empty string", ex.getMessage());
        }
    }

    @Test
    public void hexHelpersAreInverse() {
        byte[] bytes = {0, 15, 16, (byte) 0x9a, (byte) 0xff};
        assertEquals("000f109aff", MCrypt.bytesToHex(bytes));
        assertArrayEquals(bytes, MCrypt.hexToBytes("000f109aff"));
        assertNull(MCrypt.hexToBytes("f"));
    }
}

package net.cysadex.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** The 3DES layer that every push command and the RTP key exchange go through. */
public class EncryptorTripleDesTest {

    @Test
    public void roundTripRestoresTheCommandAndHidesIt() throws Exception {
        EncryptorTripleDes des = new EncryptorTripleDes();
        String command = "conversation gettimelinefeeds dev1 5145550100@123";
        byte[] sealed = des.encrypt(command);
        assertFalse(Arrays.equals(command.getBytes("UTF-8"), Arrays.copyOf(sealed, command.length())));
        assertEquals(command, des.decryptAsString(sealed));
        assertArrayEquals(new byte[0], des.decrypt(des.encrypt(new byte[0])));
    }
}

/*
 * Checks UserSession's remembered logins. Saving a name again replaces its record and puts it
 * first. The stored password differs from the plain text yet decrypts back, and the login name
 * alone does not serve as the key.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import app.device.config.UserSession;

import util.AesCipher;
import util.StringCodec;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginRecordTest {
    @Test
    public void savedPasswordIsStoredEncryptedAndComesBack() {
        UserSession.saveLoginRecord("alice", "old secret");
        UserSession.saveLoginRecord("bob", "hunter2");
        UserSession.saveLoginRecord("alice", "new secret");

        List<LoginRecord> records = UserSession.getLoginRecords();
        // Three saves of two names leave two records: the repeated name's second save replaced its
        // first.
        assertEquals(2, records.size());
        LoginRecord last = records.get(0);
        assertEquals("alice", last.getLoginName());
        assertFalse(last.getPassword().contains("secret"));
        assertEquals("new secret", last.getDecryptedPassword());
        assertEquals("hunter2", records.get(1).getDecryptedPassword());
        // The login name alone opens no stored password.
        byte[] byName = AesCipher.decrypt(StringCodec.toBytes(last.getPassword()),
                last.getKeyBytes("alice"), "AES/ECB/PKCS5Padding", null);
        assertNotEquals("new secret", StringCodec.toText(byName, "UTF-8"));
    }
}

package cn.soltera.app.android.marshmallow_home.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.device.config.UserSession;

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
        assertEquals(2, records.size());
        LoginRecord last = records.get(0);
        assertEquals("alice", last.getLoginName());
        assertFalse(last.getPassword().contains("secret"));
        assertEquals("new secret", last.getDecryptedPassword());
        assertEquals("hunter2", records.get(1).getDecryptedPassword());
    }
}

/*
 * Checks the sn lookups over a list whose first entry is built from three numbers. findBySn must
 * pass over that entry and return the A1 one, and getNameBySn gives back the sn itself when
 * nothing matches.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceBeanTest {
    @Test
    public void aDeviceIsFoundBySnPastAGroupDevice() {
        List<DeviceBean> devices = Arrays.asList(new DeviceBean(1, 2, 3), new DeviceBean("A1"));
        assertEquals("A1", DeviceBean.findBySn(devices, "A1").getSn());
        assertEquals("B2", DeviceBean.getNameBySn(devices, "B2"));
    }
}

/*
 * Holds a single static, mutable list of device items shared across the process.
 */
package unnamed;

import com.elvinex.attendance.ucheckplusstud_gyotong.VO_Devices.DeviceItem;

import java.util.ArrayList;

public class DeviceCache {
    public static ArrayList<DeviceItem> devices = new ArrayList<DeviceItem>();
}

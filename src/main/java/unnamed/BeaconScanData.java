package unnamed;

/**
 * What one Bluetooth scan result tells about a device: kept by BluetoothScanner per name and
 * address, and passed to BeaconScanFragment for its list.
 */
public class BeaconScanData {
    public String name;
    public String address;
    /** Signal strength in dBm, as a decimal string (e.g. "-67"). */
    public String rssi;
    /** Distance estimated from the signal strength, formatted for display. */
    public String distance;
    public String uuid;
    public String serviceData;
    public String extraInfo;
    /** iBeacon major and minor; -1 when the scan record gives none. */
    public int major;
    public int minor;
    /** Advertised transmit power (new BLE scans only). */
    public int txPower;
}

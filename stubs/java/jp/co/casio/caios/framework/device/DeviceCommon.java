// Stand-in for the Casio VR100 driver class jp.co.casio.caios.framework.device.DeviceCommon
// (a device library loaded by reflection through ExternalClass): the open mode and host values.
package jp.co.casio.caios.framework.device;

public class DeviceCommon {
    public static final int DEVICE_MODE_COMMON = 0;
    public static final String DEVICE_HOST_LOCALHOST = "localhost";
}

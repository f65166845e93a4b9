package si.garratia.tumivut.beans;

import android.content.Context;

/**
 * The header of every report: protocol version, device and application.
 */
public class ReportHeader {
    private static final String PROTOCOL_VERSION = "1.0";

    private final Context context;

    public ReportHeader(Context context) {
        this.context = context;
    }

    public DeviceInfo getDeviceInfo() {
        return new DeviceInfo(context);
    }

    public String getProtocolVersion() {
        return PROTOCOL_VERSION;
    }

    /**
     * JsonSupport holds the app's version name.
     */
    public JsonSupport getAppInfo() {
        return new JsonSupport(context);
    }
}

package upgrade;

import android.content.Context;

import androidx.annotation.NonNull;

import app.wahoo.fcpr.ReadDeviceInfoPacket;

import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncStringDownload;

import java.util.List;
import java.util.Locale;

import logging.Logger2;

/**
 * Checks whether a sensor runs the current firmware. It downloads the firmware list of the
 * sensor's product (FirmwareVersion.fromJson) and, when the version marked current differs from
 * the one the sensor reports, tells the listener the sensor's version and the current one.
 */
public class UpgradeHelper {

    private static final Logger2 LOG = new Logger2("UpgradeHelper");

    /** Firmware lists live beside the firmware files (see FirmwareVersion's URLs). */
    private static final String FIRMWARE_LIST_URL = "https://update.example/%s/firmware.json";

    public interface UpgradeListener {
        void onUpgradeRequired(String firmwareVersion, String latestVersion);
    }

    private final Context context;

    private final UpgradeListener listener;

    public UpgradeHelper(@NonNull Context context, @NonNull UpgradeListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Looks the product up by the product id and vendor the sensor reported.
     *
     * @return true if the check was started
     */
    public boolean checkByDeviceInfo(@NonNull ReadDeviceInfoPacket deviceInfo, @NonNull String deviceVersion) {
        String directory = String.format(Locale.US, "%02x%02x%02x", deviceInfo.getProductId(0),
                deviceInfo.getProductId(1), deviceInfo.getVendorId());
        return check(directory, deviceVersion);
    }

    /**
     * Looks the product up by its type, for sensors whose device info is not valid. Only
     * products with firmware checks enabled are checked.
     *
     * @return true if the check was started
     */
    public boolean checkByDeviceName(ProductType productType, @NonNull String deviceVersion) {
        if (productType == null || !Features.isCheckEnabled(productType)) {
            LOG.info("checkByDeviceName firmware check not enabled", productType);
            return false;
        }
        return check(productType.name().toLowerCase(Locale.US), deviceVersion);
    }

    private boolean check(String directory, final String deviceVersion) {
        String url = String.format(Locale.US, FIRMWARE_LIST_URL, directory);
        LOG.info("check", url, deviceVersion);
        AsyncStringDownload download = new AsyncStringDownload(url, context, new AsyncStringDownload.StringDownloadListener() {
            @Override
            public void onProgressChanged(AsyncStringDownload asyncStringDownload, int progress) {
            }

            @Override
            public void onFailed(AsyncStringDownload asyncStringDownload, AsyncDownload.AsyncDownloadError error) {
                LOG.warn("check download failed", error);
            }

            @Override
            public void onComplete(AsyncStringDownload asyncStringDownload, String json) {
                List<FirmwareVersion> firmware = FirmwareVersion.fromJson(json);
                FirmwareVersion current = firmware != null ? FirmwareVersion.findCurrent(firmware) : null;
                if (current != null && !current.getVersion().equals(deviceVersion)) {
                    LOG.info("check upgrade required", deviceVersion, current.getVersion());
                    listener.onUpgradeRequired(deviceVersion, current.getVersion());
                }
            }
        });
        return download.start().success();
    }
}

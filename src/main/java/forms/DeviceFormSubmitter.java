/*
 * Builds a device record from model, serial number, speed, ascent, minutes and IMEI, and posts it
 * in the background through submitForm with no result callback.
 */
package forms;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DeviceFormSubmitter extends GoogleDocsFormSubmitter {

    public void submitDeviceRecord(String modelName, String serialNumber, float maxSpeed, float totalAscent, int minutes, String imeiNumber) {
        String url = "https://docs.google.com/forms/d/YOUR_DEVICE_FORM_ID/formResponse";
        Map<String, String> formItems = new HashMap<String, String>();

        formItems.put("entry.1884593475", modelName);
        formItems.put("entry.2022381667", serialNumber);
        // Formatted with Locale.US so the decimal separator is always a dot, e.g. "1.500".
        formItems.put("entry.211727028", String.format(Locale.US, "%.3f", maxSpeed));
        // Ascent uses two decimals in US format, so 123.456f becomes "123.46".
        formItems.put("entry.737705569", String.format(Locale.US, "%.2f", totalAscent));
        formItems.put("entry.1274977570", String.format("%d", minutes));
        formItems.put("entry.2049522", imeiNumber);

        formItems.put("entry.348739877", "android");

        // With a null SubmitCallback, SubmitTask.deliverResult skips the callback, so the caller
        // never learns whether the post succeeded.
        submitForm(url, formItems, null);
    }

}

/*
 * Sends KICKR requests: a GET that asks a script endpoint whether a serial number is valid, and a
 * form POST of a record with the serial number, date, cumulative distance and elevation, and
 * duration.
 */
package forms;

import java.util.HashMap;
import java.util.Map;

public class KickrFormSubmitter extends GoogleDocsFormSubmitter {

    /**
     * The callback gets true, false or null, as decided by QueryTask.
     */
    public void checkSerialNumber(String serialNumber, QueryCallback callback) {
        String url = "https://script.google.com/macros/s/YOUR_SCRIPT_ID/exec";
        Map<String, String> formItems = new HashMap<String, String>();
        formItems.put("serialNumber", serialNumber);

        executeQuery(url, formItems, callback);
    }

    public void submitKickrRecord(String serialNumber, long date, double cumulativeDistance, double cumulativeElevation, int durationS, SubmitCallback callback) {
        String url = "https://docs.google.com/a/sensorco.example/forms/d/YOUR_RECORD_FORM_ID/formResponse";
        Map<String, String> formItems = new HashMap<String, String>();

        formItems.put("entry.1128208027", "1");
        formItems.put("entry.730256351", "KICKR");

        // The same serial number goes into three separate entries: here, on the next line, and
        // further down.
        formItems.put("entry.977887563", serialNumber);
        formItems.put("entry.2112411844", serialNumber);

        // Numbers become text by string concatenation, so a double such as 12.5 is sent as "12.5"
        // and the date as its raw long value.
        formItems.put("entry.1266506830", date + "");
        formItems.put("entry.409517289", cumulativeDistance + "");
        formItems.put("entry.1832162659", cumulativeElevation + "");
        formItems.put("entry.1512750984", durationS + "");

        // These two entries are sent with empty values.
        formItems.put("entry.1909251138", "");
        formItems.put("entry.1582478047", "");

        formItems.put("entry.1296404266", serialNumber);

        submitForm(url, formItems, callback);
    }

}

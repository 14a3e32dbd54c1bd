/*
 * Connects to the Phenotype service of Google Play services through GmsClient. It supplies the
 * interface descriptor, the intent action that starts the service, the minimum APK version
 * reported to the base class, and the conversion of the bound IBinder into a typed interface.
 */
package phenotype;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.GmsClient;

import h5.ClientSettings;

public final class PhenotypeServiceClient extends GmsClient {
    public PhenotypeServiceClient(
            Context context,
            Looper looper,
            ClientSettings clientSettings,
            GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 51, clientSettings, connectionCallbacks, connectionFailedListener);
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.phenotype.internal.IPhenotypeService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.phenotype.service.START";
    }

    @Override
    public final int getMinApkVersion() {
        return 11925000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder service) {
        if (service == null) {
            return null;
        }
        // The lookup uses the same descriptor as getServiceDescriptor; a local object of the right
        // type is returned directly, and otherwise the binder is wrapped in PhenotypeServiceProxy.
        IInterface queryLocalInterface = service.queryLocalInterface("com.google.android.gms.phenotype.internal.IPhenotypeService");
        if (queryLocalInterface instanceof IPhenotypeService) {
            return (IPhenotypeService) queryLocalInterface;
        }
        return new PhenotypeServiceProxy(service);
    }
}

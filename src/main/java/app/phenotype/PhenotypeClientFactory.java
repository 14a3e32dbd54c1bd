/*
 * Supplies the Google API framework with a client builder that creates a PhenotypeServiceClient
 * from the given context, looper, settings and connection callbacks.
 */
package app.phenotype;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import phenotype.PhenotypeServiceClient;

final class PhenotypeClientFactory extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options,
            GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener failedListener) {
        // The options argument is not passed on to the client.
        return new PhenotypeServiceClient(context, looper, settings, connectionCallbacks, failedListener);
    }
}

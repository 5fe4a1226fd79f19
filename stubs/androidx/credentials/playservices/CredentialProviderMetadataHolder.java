// Stand-in for the holder service of the Google Play services credential provider
// (androidx.credentials:credentials-play-services-auth): the manifest declares it with the meta-data
// androidx.credentials.CREDENTIAL_PROVIDER_KEY = androidx.credentials.playservices.CredentialProviderPlayServicesImpl.
// It is never bound.
package androidx.credentials.playservices;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CredentialProviderMetadataHolder extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * The host's part of a run, for the tests and the start command: the device parts Robolectric
 * lacks (key store, MediaStore, Google's credential provider), the manifest's providers and the club's
 * server stand-in on a data file of the given state.
 */
package ru.teltaren.club.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

public final class Host {
    public static void start(JSONObject state) throws Exception {
        DeviceKeyStore.install();
        Robolectric.setupContentProvider(GalleryProvider.class, "media");
        Application app = RuntimeEnvironment.getApplication();
        // A device without the platform's credential service, where the credentials library
        // takes the provider that a package names in its manifest.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        ServiceInfo google = new ServiceInfo();
        google.packageName = app.getPackageName();
        google.name = GoogleAccounts.class.getName();
        google.applicationInfo = app.getApplicationInfo();
        google.metaData = new Bundle();
        google.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleAccounts.class.getName());
        shadowOf(app.getPackageManager()).addOrUpdateService(google);
        GoogleAccounts.picked = "rider@example.com";
        GoogleAccounts.cleared = 0;
        // The device plays any sound it is given, and it is online.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        // Each run is a fresh process: the libraries' process-wide instances start over, and the
        // system creates the manifest's providers, highest initOrder first, before the app runs.
        FirebaseApp.clearInstancesForTest();
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
        for (ProviderInfo provider : providers) app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        File data = File.createTempFile("club-data", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
        ClubServer.start(data);
    }
}

package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.obrinor.android.v2.VerveApplication;

/** The app on a device where the user has granted location before the app starts. */
public class LocationGrantedApplication extends VerveApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        super.onCreate();
    }
}

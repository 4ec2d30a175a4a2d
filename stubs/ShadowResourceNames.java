/*
 * Part of the host: Android looks up a resource name such as "@drawable/trackicon3" with its
 * leading '@' dropped, and Robolectric's port of its resource tables does not drop it, so it finds
 * nothing. This shadow drops it first. robolectric.properties names it.
 */
package stubs;

import android.content.res.AssetManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

@Implements(value = AssetManager.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowResourceNames extends ShadowArscAssetManager14 {
    @Implementation
    protected static int nativeGetResourceIdentifier(long ptr, String name, String defType, String defPackage) {
        return ShadowArscAssetManager14.nativeGetResourceIdentifier(
                ptr, name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
    }
}

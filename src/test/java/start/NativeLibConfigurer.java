package start;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Robolectric plugin (META-INF/services): fdk.jni (JNI classes of the project) is loaded once by the
 * test JVM's own class loader, not by each Robolectric sandbox, since a JVM binds a native library
 * to one class loader only.
 */
public class NativeLibConfigurer extends AndroidConfigurer {
    public NativeLibConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("fdk.jni.");
    }
}

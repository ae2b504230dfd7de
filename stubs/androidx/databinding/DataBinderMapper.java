package androidx.databinding;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for databinding-runtime's DataBinderMapper (not on Maven Central), with only the member
 * the app's DataBinderMapperImpl overrides: the mappers of the libraries this one depends on.
 */
public abstract class DataBinderMapper {
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}

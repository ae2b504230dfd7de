package androidx.databinding.library.baseAdapters;

import androidx.databinding.DataBinderMapper;

/**
 * Stand-in for databinding-adapters' generated DataBinderMapperImpl (not on Maven Central): the
 * adapters library binds no layouts of its own and depends on no other mapper.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
}

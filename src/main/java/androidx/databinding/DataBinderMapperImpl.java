package androidx.databinding;

/**
 * The mapper that DataBindingUtil creates: it joins the app's mapper (and, through it, the mappers
 * of the libraries that the app's mapper names).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.belribex.DataBinderMapperImpl());
  }
}

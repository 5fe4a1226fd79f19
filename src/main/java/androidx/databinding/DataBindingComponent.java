package androidx.databinding;

/**
 * The data-binding compiler's per-app component: it would give the instances of non-static binding
 * adapters. The app's only binding adapter (binding:typeface) is static, so it has no members.
 */
public interface DataBindingComponent {
}

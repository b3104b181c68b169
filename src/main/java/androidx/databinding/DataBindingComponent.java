package androidx.databinding;

/**
 * The app's binding component, which the data-binding compiler would generate. No binding adapter
 * here needs an instance, so it has no members; the bindings are created with null.
 */
public interface DataBindingComponent {
}

// Stand-in for the sorm ORM (eu.livotov.labs.android.sorm), which no registry serves: an index of
// the given name on the field's column.
package eu.livotov.labs.android.sorm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Index {
    String name();
}

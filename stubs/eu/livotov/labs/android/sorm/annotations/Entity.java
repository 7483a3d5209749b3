// Stand-in for the sorm ORM (eu.livotov.labs.android.sorm), which no registry serves: marks a class
// stored in the table it names.
package eu.livotov.labs.android.sorm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Entity {
    String table();
}

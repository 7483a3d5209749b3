// Stand-in for the sorm ORM (eu.livotov.labs.android.sorm), which no registry serves: the long key
// column; 0 means "not stored yet" and SQLite assigns the key on create.
package eu.livotov.labs.android.sorm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
}

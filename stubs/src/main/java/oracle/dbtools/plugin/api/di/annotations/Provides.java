/*
 Stand-in for the plugin host's API, which its maker does not publish: marks a class that the
 host registers, optionally as the given types.
 */
package oracle.dbtools.plugin.api.di.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Provides {
    Class<?>[] value() default {};
}

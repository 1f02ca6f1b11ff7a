/*
 Stand-in for the plugin host's API: one path that a servlet serves, with its name and methods.
 */
package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface PathTemplate {
    String name() default "";

    String value();

    PaginationStrategy pagination() default PaginationStrategy.NOT_PAGINATED;

    String[] methods() default {"GET"};
}

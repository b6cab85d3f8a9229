// Stand-in for the Weex SDK (org.apache.weex), not served by any registry.
package org.apache.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a module method that pages may call; uiThread tells where the engine runs it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    /**
     * Lacks the alias element Weex's JSMethod has.
     */
    boolean uiThread() default true;
}

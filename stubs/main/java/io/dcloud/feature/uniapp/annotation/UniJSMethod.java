package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the uni-app SDK's annotation (the host program, served by no registry): marks a
 * module method that JavaScript may call. Kept at run time so the host can find the methods.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    /** Whether the host runs the method on the UI thread. */
    boolean uiThread() default true;
}

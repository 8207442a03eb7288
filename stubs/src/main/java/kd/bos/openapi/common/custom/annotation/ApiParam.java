// Stand-in for the host platform's ApiParam annotation of custom open APIs: kept at run time; nothing in this process reads it.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiParam {
	String value() default "";
}

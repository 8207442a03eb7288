// Stand-in for the host platform's ApiParam (signatures only until its issue gives it behaviour).
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiParam {
	String value() default "";
}

// Stand-in for the host platform's ApiController (signatures only until its issue gives it behaviour).
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiController {
	String desc() default "";
	String value() default "";
}

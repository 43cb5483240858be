/*
 * Names the topic an annotated method receives; runtime retention lets reflection find it during
 * dispatch.
 */
package s2h.util.jms.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * OnTopic annotation to identify a topic
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnTopic {
	public String value() default "__null__";
}

// Stand-in for the cronapi runtime's block metadata annotation: only the members BriletixElastic uses.
package cronapi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CronapiMetaData {

    enum ObjectType { UNKNOWN, LIST, LONG }

    String categoryName() default "";

    String[] categoryTags() default {};

    ObjectType returnType() default ObjectType.UNKNOWN;
}

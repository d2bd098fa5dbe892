// Stand-in for the cronapi runtime's block parameter annotation: only the members BriletixElastic uses.
package cronapi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ParamMetaData {

    String blockType() default "";

    String defaultValue() default "";

    CronapiMetaData.ObjectType type() default CronapiMetaData.ObjectType.UNKNOWN;
}
